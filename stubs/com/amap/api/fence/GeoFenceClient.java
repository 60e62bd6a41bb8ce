package com.amap.api.fence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AMap SDK's fence client. Once createPendingIntent names the action, it follows
 * the device's GPS positions from Android's LocationManager; on the first position and whenever a
 * fence's side changes it broadcasts that action with the extras event (1 in, 2 out), customId,
 * fenceid and fence, for the events the activate action asks for (1 in, 2 out, 3 both).
 */
public class GeoFenceClient {
    public static final int GEOFENCE_IN = 1;
    public static final int GEOFENCE_OUT = 2;

    private final Context context;
    private final List<GeoFence> fences = new ArrayList<>();
    private final Map<String, Boolean> inside = new HashMap<>();
    private final LocationListener locationListener = this::onLocation;
    private int activateAction = GEOFENCE_IN;
    private String action;

    public GeoFenceClient(Context context) {
        this.context = context;
    }

    public void setActivateAction(int activateAction) {
        this.activateAction = activateAction;
    }

    public void addGeoFence(List<DPoint> points, String customId) {
        fences.add(new GeoFence(String.valueOf(fences.size() + 1), customId, new ArrayList<>(points)));
    }

    public void createPendingIntent(String action) {
        this.action = action;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void removeGeoFence() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        fences.clear();
        inside.clear();
    }

    private void onLocation(Location location) {
        for (GeoFence fence : fences) {
            boolean in = fence.contains(location.getLatitude(), location.getLongitude());
            Boolean before = inside.put(fence.getFenceId(), in);
            int event = in ? GEOFENCE_IN : GEOFENCE_OUT;
            if ((before == null || before != in) && (activateAction & event) != 0) {
                Intent intent = new Intent(action).setPackage(context.getPackageName());
                intent.putExtra("event", event);
                intent.putExtra("customId", fence.getCustomId());
                intent.putExtra("fenceid", fence.getFenceId());
                intent.putExtra("fence", fence);
                context.sendBroadcast(intent);
            }
        }
    }
}
