/*
 * Turns Android GPS fixes, taken at the option's interval, into AMapLocation reports, adding the
 * Geocoder's first address line when asked. The error code is never set here, so it stays 0. The
 * AMap SDK reports failures with non-zero codes.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the AMap SDK's location client. It takes GPS positions from Android's
 * LocationManager at the option's interval and reports each as an AMapLocation with error code 0
 * and, when the option asks for it, the address Android's Geocoder gives.
 */
public class AMapLocationClient {
    private final Context context;
    private final Geocoder geocoder;
    private final LocationListener locationListener = this::onLocation;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context;
        geocoder = new Geocoder(context);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0,
                locationListener, Looper.getMainLooper());
    }

    public void stopLocation() {
        manager().removeUpdates(locationListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void onLocation(Location location) {
        AMapLocation aMapLocation = new AMapLocation(location);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    aMapLocation.setAddress(addresses.get(0).getAddressLine(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onLocationChanged(aMapLocation);
        }
    }
}
