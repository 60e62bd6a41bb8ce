/*
 * Draws AMap geofences onto a map and moves its camera to fit sets of coordinates. drawFence picks
 * the shape from the fence's type code and hands off to drawCircle or the GeoFence form of
 * drawPolygon, which read the fence geometry, convert DPoint values into LatLng and add overlays
 * with the same fill colour, stroke colour and stroke width 4. The zoom helpers build a
 * LatLngBounds from a point list and move the camera with 50 pixels of padding; the centred
 * variant falls back to zoom level 14 when there is nothing to frame.
 */
package com.ixvelin.lwglbase.util;

import android.content.Context;

import com.amap.api.fence.GeoFence;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.ixvelin.lwgl.R;

import java.util.ArrayList;
import java.util.List;

public class MapUtil {

    public static void drawPolygon(GeoFence geoFence, Context context, AMap mAMap) {
        List<List<DPoint>> dPointList = geoFence.getPointList();
        // A fence with no point list draws nothing and returns before any overlay is added.
        if (dPointList == null || dPointList.isEmpty()) {
            return;
        }

        List<Polygon> mPolygon = new ArrayList<Polygon>();

        // Each inner list is one ring and becomes its own polygon, so a fence with three rings
        // adds three overlays; null rings are skipped.
        for (List<DPoint> dPoints : dPointList) {
            if (dPoints == null) {
                continue;
            }


            List<LatLng> points = new ArrayList<LatLng>();
            PolygonOptions polygonOption = new PolygonOptions();
            for (DPoint dPoint : dPoints) {
                // Both types carry latitude then longitude, so the conversion copies the two
                // values in that order.
                points.add(new LatLng(dPoint.getLatitude(), dPoint.getLongitude()));
            }

            polygonOption.addAll(points);
            polygonOption.fillColor(context.getResources().getColor(R.color.map_fence_fill));
            polygonOption.strokeColor(context.getResources().getColor(R.color.map_fence_stroke));
            polygonOption.strokeWidth(4.0F);
            mPolygon.add(mAMap.addPolygon(polygonOption));
        }

    }

    public static void drawPolygon(List<DPoint> points, Context context, AMap mAMap) {
        // Null or empty input adds nothing; otherwise the list is drawn as a single ring in the
        // given order.
        if (points != null && !points.isEmpty()) {
            List<LatLng> latLngs = new ArrayList<>();
            PolygonOptions polygonOption = new PolygonOptions();
            for (DPoint dPoint : points) {
                latLngs.add(new LatLng(dPoint.getLatitude(), dPoint
                        .getLongitude()));
            }

            polygonOption.addAll(latLngs);
            polygonOption.fillColor(context.getResources().getColor(
                    R.color.map_fence_fill));
            polygonOption.strokeColor(context.getResources().getColor(
                    R.color.map_fence_stroke));
            polygonOption.strokeWidth(4.0F);

            Polygon mPolygon = mAMap.addPolygon(polygonOption);
        }
    }


    public static void drawCircle(GeoFence geoFence, Context context, AMap mAMap) {
        CircleOptions mCircleOptions = new CircleOptions();
        mCircleOptions.fillColor(context.getResources().getColor(R.color.map_fence_fill));
        mCircleOptions.strokeColor(context.getResources().getColor(R.color.map_fence_stroke));
        mCircleOptions.strokeWidth(4.0F);
        // The radius is taken from the fence as is, and the centre is converted from DPoint to
        // LatLng.
        mCircleOptions.radius(geoFence.getRadius());
        DPoint center = geoFence.getCenter();
        mCircleOptions.center(new LatLng(center.getLatitude(), center.getLongitude()));
        mAMap.addCircle(mCircleOptions);
    }

    public static void drawFence(GeoFence geoFence, Context context, AMap mAMap) {
        // 0 and 2 are drawn as circles, 1 and 3 as polygons
        switch (geoFence.getType()) {
            case 0:
            case 2:
                drawCircle(geoFence, context, mAMap);
                break;
            case 1:
            case 3: {
                drawPolygon(geoFence, context, mAMap);
                break;
            }
            // Any other type code draws nothing.
            default:
                break;
        }

    }

    /**
     * Frames the centre and every point; with no points it zooms to level 14.
     */
    public static void zoomToSpanWithCenter(AMap mAMap, LatLng center,
                                            List<LatLng> bounds) {
        // The span is used only when there is at least one point; null or empty lists fall to the
        // fixed zoom.
        if (bounds != null && bounds.size() > 0) {
            mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLngBounds(center, bounds), 50));
        } else {
            mAMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        }
    }

    private static LatLngBounds getLatLngBounds(LatLng center, List<LatLng> bounds) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        // With a null centre no point is included at all, so the builder is built with nothing in
        // it.
        if (center != null) {
            for (int i = 0; i < bounds.size(); i++) {
                LatLng p = bounds.get(i);
                // Mirrors p through the centre so the bounds stay symmetric and the centre lands
                // in the middle of the view; for example, centre (30, 120) and point (31, 121)
                // also add (29, 119).
                LatLng newP = new LatLng(center.latitude * 2 - p.latitude, center.longitude * 2 - p.longitude);
                b.include(p);
                b.include(newP);
            }
        }
        return b.build();
    }

    public static void zoomToSpan(AMap mAMap, List<LatLng> bounds) {
        if (bounds != null && bounds.size() > 0) {
            // The map is checked only after the list, so a null map with an empty list also
            // returns quietly.
            if (mAMap == null) {
                return;
            }
            LatLngBounds bound = getLatLngBounds(bounds);
            mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 50));
        }
    }

    private static LatLngBounds getLatLngBounds(List<LatLng> bounds) {
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (int i = 0; i < bounds.size(); i++) {
            LatLng p = bounds.get(i);
            // The bounds grow to the smallest box that contains every point in the list.
            b.include(p);
        }
        return b.build();
    }
}
