// Stand-in for Google Maps (not available here): converts between LatLng and screen pixels with
// Web Mercator (a world of 256 * 2^zoom pixels), the camera target at the centre of a notional
// VIEW_WIDTH x VIEW_HEIGHT view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    public static final int VIEW_WIDTH = 1080;
    public static final int VIEW_HEIGHT = 1920;

    private static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double centreX;
    private final double centreY;
    private final double scale;

    Projection(CameraPosition camera) {
        scale = Math.pow(2, camera.zoom);
        centreX = worldX(camera.target.longitude) * scale;
        centreY = worldY(camera.target.latitude) * scale;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) * scale - centreX + VIEW_WIDTH / 2.0;
        double y = worldY(location.latitude) * scale - centreY + VIEW_HEIGHT / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centreX + point.x - VIEW_WIDTH / 2.0) / scale;
        double y = (centreY + point.y - VIEW_HEIGHT / 2.0) / scale;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    /** World x at zoom 0, from 0 to 256. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    /** World y at zoom 0, from 0 (north) to 256 (south). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE,
                Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static double longitudeOf(double worldX) {
        return worldX / TILE_SIZE * 360 - 180;
    }

    static double latitudeOf(double worldY) {
        double n = Math.PI - 2 * Math.PI * worldY / TILE_SIZE;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
