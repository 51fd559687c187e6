/*
 * Groups map points into clusters by their on-screen pixel distance, adds one marker per cluster
 * and routes marker clicks. The constructor does all three in order: cluster reads the map's
 * projection, addMarker lets the Options chooser style each marker and records it in
 * clusterPointsByMarker, and the click listener looks clusters up by marker. A click goes first to
 * the downstream listener, then either shows a single point's info window or zooms to a cluster's
 * bounds.
 */
package com.cydero.goofii.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clusters the points once, for the map's zoom at construction, puts one marker per cluster on
 * the map and handles clicks on those markers. There is no re-clustering when the camera moves.
 */
public class Clusterkraf {

    private final GoogleMap map;
    private final Options options;
    /**
     * Maps each added marker back to its cluster; markers added elsewhere are absent, so their
     * clicks return false.
     */
    private final Map<Marker, ClusterPoint> clusterPointsByMarker =
            new HashMap<Marker, ClusterPoint>();

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        for (ClusterPoint clusterPoint : cluster(points)) {
            addMarker(clusterPoint);
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return handleMarkerClick(marker);
            }
        });
    }

    /**
     * One greedy pass in input order: a point joins the first cluster whose first point is within
     * the pixel distance on screen, otherwise it starts a new cluster.
     */
    private List<ClusterPoint> cluster(List<InputPoint> points) {
        // Read once, so the screen positions reflect the camera at the moment the constructor
        // runs.
        Projection projection = map.getProjection();
        double maxDistance = options.getPixelDistanceToJoinCluster();
        List<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
        List<Point> anchors = new ArrayList<Point>();
        for (InputPoint point : points) {
            Point screen = projection.toScreenLocation(point.getMapPosition());
            boolean joined = false;
            // Anchors are the screen positions of each cluster's first point, kept at the same
            // index as clusters. With the default 25, A at (0,0) starts a cluster, B at (15,20) is
            // exactly 25 away and joins it, and C at (30,0) is 30 from A's anchor and starts a
            // second cluster.
            for (int i = 0; i < clusters.size() && !joined; i++) {
                Point anchor = anchors.get(i);
                if (Math.hypot(screen.x - anchor.x, screen.y - anchor.y) <= maxDistance) {
                    clusters.get(i).add(point);
                    joined = true;
                }
            }
            if (!joined) {
                clusters.add(new ClusterPoint(point));
                anchors.add(screen);
            }
        }
        return clusters;
    }

    private void addMarker(ClusterPoint clusterPoint) {
        // The marker sits at the centre of the cluster's bounds, not at the anchor used for
        // joining.
        MarkerOptions markerOptions = new MarkerOptions().position(clusterPoint.getMapPosition());
        MarkerOptionsChooser chooser = options.getMarkerOptionsChooser();
        if (chooser != null) {
            chooser.choose(markerOptions, clusterPoint);
        }
        clusterPointsByMarker.put(map.addMarker(markerOptions), clusterPoint);
    }

    private boolean handleMarkerClick(Marker marker) {
        ClusterPoint clusterPoint = clusterPointsByMarker.get(marker);
        // False leaves the click to the map's default handling.
        if (clusterPoint == null) {
            return false;
        }
        OnMarkerClickDownstreamListener downstream = options.getOnMarkerClickDownstreamListener();
        // A downstream listener returning true consumes the click, so nothing below runs.
        if (downstream != null && downstream.onMarkerClick(marker, clusterPoint)) {
            return true;
        }
        // A single point never zooms, and returning true blocks the map's default handling even
        // when no info window is shown.
        if (clusterPoint.size() == 1) {
            if (options.getSinglePointClickBehavior()
                    == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
                marker.showInfoWindow();
            }
            return true;
        }
        // For two or more points the camera fits all of them, with the configured padding in
        // pixels.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(clusterPoint.getBounds(),
                options.getZoomToBoundsPadding()));
        return true;
    }
}
