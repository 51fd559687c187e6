/*
 * Handles the session alarm that AvailableFragment sets. For a non-premium user it forgets the
 * network id stored as wifiToForget, resets that key to 9999 and saves the alarm's day of month as
 * doneForDate.
 */
package com.cydero.goofii;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydero.goofii.HelperClasses.WifiHelper;

public class AlarmReceiver extends BroadcastReceiver {

    WifiHelper wifiHelper;
    SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        wifiHelper = new WifiHelper(context);
        sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        boolean isPremium = sharedPreferences.getBoolean("isPremium", false);

        // Premium users stay connected, and both keys are left as they were.
        if(!isPremium) {
            wifiHelper.forgetNetwork(sharedPreferences.getInt("wifiToForget", 9999));

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("wifiToForget", 9999);
            editor.putInt("doneForDate", intent.getIntExtra("date", 0));
            editor.commit();
        }
    }

}
