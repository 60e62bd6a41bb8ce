/*
 * A polygon fence whose id, custom id and single ring of points survive a Parcel as two strings, a
 * count and then latitude-longitude pairs, read back in that order. In this stub the centre is the
 * plain mean of the vertices, and the radius is fixed at 0.
 */
package com.amap.api.fence;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK: a polygon fence, sent with each fence broadcast.
 */
public class GeoFence implements Parcelable {
    public static final int TYPE_POLYGON = 1;

    private final String fenceId;
    private final String customId;
    private final List<DPoint> points;

    GeoFence(String fenceId, String customId, List<DPoint> points) {
        this.fenceId = fenceId;
        this.customId = customId;
        this.points = points;
    }

    public String getFenceId() {
        return fenceId;
    }

    public String getCustomId() {
        return customId;
    }

    public int getType() {
        return TYPE_POLYGON;
    }

    public List<List<DPoint>> getPointList() {
        List<List<DPoint>> rings = new ArrayList<>();
        rings.add(points);
        return rings;
    }

    /**
     * The centre of the fence's points.
     */
    public DPoint getCenter() {
        double latitude = 0, longitude = 0;
        for (DPoint point : points) {
            latitude += point.getLatitude() / points.size();
            longitude += point.getLongitude() / points.size();
        }
        return new DPoint(latitude, longitude);
    }

    /**
     * A polygon fence has no radius.
     */
    public float getRadius() {
        return 0;
    }

    /**
     * Whether the position lies inside the polygon: a ray from it crosses the edges an odd number
     * of times.
     */
    boolean contains(double latitude, double longitude) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            DPoint a = points.get(i), b = points.get(j);
            if ((a.getLatitude() > latitude) != (b.getLatitude() > latitude)
                    && longitude < (b.getLongitude() - a.getLongitude()) * (latitude - a.getLatitude())
                    / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fenceId);
        dest.writeString(customId);
        dest.writeInt(points.size());
        for (DPoint point : points) {
            dest.writeDouble(point.getLatitude());
            dest.writeDouble(point.getLongitude());
        }
    }

    public static final Creator<GeoFence> CREATOR = new Creator<GeoFence>() {
        @Override
        public GeoFence createFromParcel(Parcel source) {
            String fenceId = source.readString();
            String customId = source.readString();
            List<DPoint> points = new ArrayList<>();
            for (int i = source.readInt(); i > 0; i--) {
                points.add(new DPoint(source.readDouble(), source.readDouble()));
            }
            return new GeoFence(fenceId, customId, points);
        }

        @Override
        public GeoFence[] newArray(int size) {
            return new GeoFence[size];
        }
    };
}
