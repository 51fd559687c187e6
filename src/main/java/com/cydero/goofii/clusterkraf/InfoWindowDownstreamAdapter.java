package com.cydero.goofii.clusterkraf;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Supplies info window views for a marker, together with the cluster point it stands for.
 */
public interface InfoWindowDownstreamAdapter {
    /**
     * The clusterPoint argument gives the cluster behind the marker along with the map marker
     * itself.
     */
    View getInfoWindow(Marker marker, ClusterPoint clusterPoint);

    View getInfoContents(Marker marker, ClusterPoint clusterPoint);

}
