/*
 * Holds an Application subclass that only calls the base onCreate, plus getTimeAgo, which turns a
 * past timestamp into the short phrase shown on the list rows.
 */
package com.cydero.goofii;

import android.app.Application;

public class AppStatics extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Values below 10^12 are read as seconds and scaled to milliseconds. Future or non-positive
     * times give null, and integer division rounds down. Example: 150,000 ms ago is past the
     * two-minute bound, so 150000 / 60000 gives "2 minutes ago.", while 30 hours ago falls under
     * 48 hours and gives "yesterday.".
     */
    public static String getTimeAgo(long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "< a minute ago.";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago.";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago.";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago.";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago.";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday.";
        } else {
            return diff / DAY_MILLIS + " days ago.";
        }
    }

}
