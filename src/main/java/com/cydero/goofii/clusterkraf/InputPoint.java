package com.cydero.goofii.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

/**
 * One point to put on the map, with a tag for the caller's own use.
 */
public class InputPoint {

    private final LatLng mapPosition;
    /**
     * Only the tag can change; the position is fixed at construction.
     */
    private Object tag;

    public InputPoint(LatLng mapPosition) {
        this.mapPosition = mapPosition;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    LatLng getMapPosition() {
        return mapPosition;
    }
}
