package com.cydero.goofii.clusterkraf;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The input points shown by one marker. A single point is a cluster of size 1.
 */
public class ClusterPoint {

    private final List<InputPoint> points = new ArrayList<InputPoint>();

    /**
     * The constructor takes a point, so a cluster is never empty and getBounds always has one to
     * build from.
     */
    ClusterPoint(InputPoint first) {
        points.add(first);
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int offset) {
        return points.get(offset);
    }

    void add(InputPoint point) {
        points.add(point);
    }

    LatLngBounds getBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (InputPoint point : points) {
            builder.include(point.getMapPosition());
        }
        return builder.build();
    }

    /** The centre of the bounds of its points. */
    LatLng getMapPosition() {
        // This is the middle of the box, not the mean: latitudes 0, 0 and 10 give 5, not about
        // 3.3.
        return getBounds().getCenter();
    }
}
