package com.cydero.goofii.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Receives info window clicks, together with the cluster point of the marker.
 */
public interface OnInfoWindowClickDownstreamListener {
    /**
     * The boolean result is what the caller receives back for this click.
     */
    public boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
