// Stand-in for Google Maps (not available here): a marker on a map. As on Google's map, at most
// one marker of a map shows its info window at a time.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final List<Marker> markersOnMap;
    private boolean infoWindowShown;

    /**
     * Made by the stand-in GoogleMap, which passes the list of markers it holds; remove() takes
     * the marker out of that list.
     */
    public Marker(MarkerOptions options, List<Marker> markersOnMap) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.markersOnMap = markersOnMap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        if (!markersOnMap.contains(this)) {
            return;
        }
        for (Marker other : markersOnMap) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        markersOnMap.remove(this);
    }
}
