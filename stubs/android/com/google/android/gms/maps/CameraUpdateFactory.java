// Stand-in for Google Maps (not available here): builds camera moves. Bounds are fitted into the
// notional view of Projection.VIEW_WIDTH x Projection.VIEW_HEIGHT pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Centres the bounds and picks the largest zoom (at most 21) at which they fit in the view
     * with the padding left free on every side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);

        double width = Math.max(1, Projection.VIEW_WIDTH - 2 * padding);
        double height = Math.max(1, Projection.VIEW_HEIGHT - 2 * padding);
        double zoomX = east > west ? log2(width / (east - west)) : MAX_ZOOM;
        double zoomY = south > north ? log2(height / (south - north)) : MAX_ZOOM;
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));

        LatLng target = new LatLng(Projection.latitudeOf((north + south) / 2),
                Projection.longitudeOf((west + east) / 2));
        return new CameraUpdate(target, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
