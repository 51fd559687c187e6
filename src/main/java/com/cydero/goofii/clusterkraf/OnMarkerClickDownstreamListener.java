package com.cydero.goofii.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Receives marker clicks, together with the cluster point of the marker.
 */
public interface OnMarkerClickDownstreamListener {
    /**
     * The boolean result is what the caller receives back for this click.
     */
    public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
