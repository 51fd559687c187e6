package com.cydero.goofii.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Fills in a cluster marker's options. The position is already set when choose is called.
 */
public interface MarkerOptionsChooser {
    /**
     * Called once per cluster, before the marker is added to the map.
     */
    void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
