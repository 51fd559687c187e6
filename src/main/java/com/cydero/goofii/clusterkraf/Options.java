package com.cydero.goofii.clusterkraf;

/**
 * Settings for a Clusterkraf. Defaults: clusters join within 25 pixels, no zoom padding, a
 * single point's click shows its info window, no chooser and no downstream listener.
 */
public class Options {

    /** What a click on a marker of a single point does, when downstream did not consume it. */
    public enum SinglePointClickBehavior {
        /**
         * The only value; setting null makes a single-point click do nothing but consume it.
         */
        SHOW_INFO_WINDOW
    }

    private MarkerOptionsChooser markerOptionsChooser;
    private OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
    private SinglePointClickBehavior singlePointClickBehavior =
            SinglePointClickBehavior.SHOW_INFO_WINDOW;
    /**
     * Compared inclusively with the screen distance: 0 joins only points on the same pixel, and a
     * negative value never joins.
     */
    private int pixelDistanceToJoinCluster = 25;
    /**
     * Pixels around the bounds when a multi-point cluster is zoomed to.
     */
    private int zoomToBoundsPadding = 0;

    /**
     * Null, the default, leaves each marker with only its position.
     */
    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public void setOnMarkerClickDownstreamListener(
            OnMarkerClickDownstreamListener onMarkerClickDownstreamListener) {
        this.onMarkerClickDownstreamListener = onMarkerClickDownstreamListener;
    }

    public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
        this.singlePointClickBehavior = singlePointClickBehavior;
    }

    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
        this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
    }

    public void setZoomToBoundsPadding(int zoomToBoundsPadding) {
        this.zoomToBoundsPadding = zoomToBoundsPadding;
    }

    /**
     * The getters are package-private, so only clusterkraf code reads the settings; the setters
     * accept any value unchecked.
     */
    MarkerOptionsChooser getMarkerOptionsChooser() {
        return markerOptionsChooser;
    }

    OnMarkerClickDownstreamListener getOnMarkerClickDownstreamListener() {
        return onMarkerClickDownstreamListener;
    }

    SinglePointClickBehavior getSinglePointClickBehavior() {
        return singlePointClickBehavior;
    }

    int getPixelDistanceToJoinCluster() {
        return pixelDistanceToJoinCluster;
    }

    int getZoomToBoundsPadding() {
        return zoomToBoundsPadding;
    }
}
