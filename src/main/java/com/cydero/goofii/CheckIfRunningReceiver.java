package com.cydero.goofii;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydero.goofii.HelperClasses.WifiHelper;

import java.util.List;

/**
 * Receiver that drops the saved Wi-Fi network once no task of this package is left running, so the
 * network does not outlive the app.
 */
public class CheckIfRunningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean isRunning = false;

        // We try to see if any task of the app is running
        // If it is not, we forget the stored network
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = actManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // Matched by exact package name; renaming the package would stop the check from ever
            // finding the app.
            if (task.baseActivity.getPackageName().equals("com.cydero.goofii")) {
                isRunning = true;
            }
        }

        // Forget the stored network & reset the stored id
        if (!isRunning) {
            WifiHelper wifi = new WifiHelper(context);
            SharedPreferences sharedPrefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // The 9999 default is passed on when nothing is stored.
            wifi.forgetNetwork(sharedPrefs.getInt("wifiToForget", 9999));
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Writing 9999 back marks that no network is waiting to be forgotten.
            editor.putInt("wifiToForget", 9999);
            editor.commit();
        }



    }
}
