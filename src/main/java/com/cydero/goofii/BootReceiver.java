/*
 * Performs the same cleanup as AlarmReceiver, without the premium check.
 */
package com.cydero.goofii;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydero.goofii.HelperClasses.WifiHelper;

public class BootReceiver extends BroadcastReceiver {
    WifiHelper wifiHelper;
    SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        wifiHelper = new WifiHelper(context);
        sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // An intent without a date extra stores 0, which never equals a day of month, so the
            // daily limit is lifted.
            wifiHelper.forgetNetwork(sharedPreferences.getInt("wifiToForget", 9999));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("wifiToForget", 9999);
            editor.putInt("doneForDate", intent.getIntExtra("date", 0));
            editor.commit();
    }
}
