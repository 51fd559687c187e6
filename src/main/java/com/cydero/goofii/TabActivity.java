/*
 * Hosts the three tab fragments and keeps the local database in step with the server through the
 * Sync task. onCreate adds the fragments, shows the Map tab and starts a first Sync, and onStop
 * starts another while doBackgroundSync is set. Sync runs off the main thread: it checks the
 * session token, uploads recorded connects, pages through all shared wifis and swaps them into the
 * local table. onPostExecute then either signs out or stamps lastSync and asks each fragment to
 * reload. The progress dialog and doBackgroundSync are the state shared by the task and the
 * lifecycle.
 */
package com.cydero.goofii;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydero.goofii.Entities.Connect;
import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.DatabaseHelper;
import com.cydero.goofii.Sqlite.ConnectDAO;
import com.cydero.goofii.Sqlite.WifiDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen after sign-in: the Map, Available and Account tabs. It syncs with the server when it
 * starts and each time it goes to the background while doBackgroundSync is true.
 */
public class TabActivity extends ActionBarActivity {

    /**
     * Rows asked for per getWifis call; a page shorter than this ends the download loop.
     */
    static final int WIFIS_PAGE_SIZE = 50;

    /**
     * Cleared by AccountFragment while AddWifiActivity is open, so leaving for it does not sync.
     */
    public boolean doBackgroundSync = true;
    public MapFragment mapFragment;
    AvailableFragment availableFragment;
    AccountFragment accountFragment;
    /**
     * Sibling containers: showTab keeps exactly one of them visible.
     */
    View mapContainer, tabContent;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        mapContainer = findViewById(R.id.map_container);
        tabContent = findViewById(R.id.tab_content);

        mapFragment = new MapFragment();
        availableFragment = new AvailableFragment();
        accountFragment = new AccountFragment();
        // The Available and Account fragments share tab_content, so both stay added and showTab
        // shows one and hides the other instead of replacing them.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.map_tab_content, mapFragment)
                .add(R.id.tab_content, availableFragment)
                .add(R.id.tab_content, accountFragment)
                .commit();

        findViewById(R.id.tab_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(mapFragment);
            }
        });
        findViewById(R.id.tab_available).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(availableFragment);
            }
        });
        findViewById(R.id.tab_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(accountFragment);
            }
        });
        showTab(mapFragment);

        // Not cancelable, so the user waits for the first sync after login; it is shown only when
        // the starting intent has justLoggedIn.
        pDialog = new ProgressDialog(this);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        if (getIntent().getBooleanExtra("justLoggedIn", false)) {
            pDialog.setMessage("Syncing Goofii networks...");
            pDialog.show();
        }
        // Runs on every create, whether or not the dialog is showing.
        new Sync().execute();
    }

    /**
     * The map sits beside the other tabs' container, so only the Map tab shows it.
     */
    void showTab(Fragment fragment) {
        // Example for the Account tab: map container GONE, tab content VISIBLE, account shown and
        // available hidden. For the Map tab the transaction still shows availableFragment inside
        // the hidden tab_content, so returning to Available needs no extra step.
        mapContainer.setVisibility(fragment == mapFragment ? View.VISIBLE : View.GONE);
        tabContent.setVisibility(fragment == mapFragment ? View.GONE : View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .show(fragment == accountFragment ? accountFragment : availableFragment)
                .hide(fragment == accountFragment ? availableFragment : accountFragment)
                .commit();
    }

    // The search button's onClick in fragment_map lands on the activity.
    public void search(View v) {
        mapFragment.search();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tutorial) {
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("fromTab", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Going to the background starts a sync, except while AddWifiActivity is open and the flag
        // is false.
        if (doBackgroundSync) {
            new Sync().execute();
        }
    }

    private void signOut() {
        // Cleared first so the onStop that follows finish() does not start a Sync for a signed-out
        // user.
        doBackgroundSync = false;
        // Removes every session key including lastSync, while loggedIn is written as false rather
        // than removed.
        getSharedPreferences("preferences", MODE_PRIVATE).edit()
                .putBoolean("loggedIn", false)
                .remove("userId").remove("token").remove("email").remove("isPremium")
                .remove("isFbUser").remove("isSuperUser").remove("lastSync")
                .commit();
        startActivity(new Intent(this, LoginOrCreateActivity.class));
        finish();
    }

    /**
     * Checks the session token, uploads the recorded connects and replaces the local wifis table
     * with every shared network. Returns false when the server no longer accepts the token.
     */
    private class Sync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            new DatabaseHelper(getBaseContext());
            try {
                // An error key in the reply means the token was refused; returning false makes
                // onPostExecute sign out, and the recorded connects stay in the local table.
                if (new JSONObject(DatabaseHelper.compareUserToken()).has("error")) {
                    return false;
                }

                ConnectDAO connectDAO = new ConnectDAO(getBaseContext());
                connectDAO.open();
                List<Connect> connects = connectDAO.getAllConnects();
                // With no recorded connects the upload request is skipped.
                if (connects.size() > 0) {
                    JSONArray wifiData = new JSONArray();
                    for (Connect connect : connects) {
                        wifiData.put(new JSONObject().put("mac", connect.getMac()).put("type", connect.getType()));
                    }
                    String result = DatabaseHelper.updateWifiData(wifiData);
                    // Local connects are deleted only when the reply's message is success, so a
                    // failed upload keeps them for the next sync; optString yields an empty string
                    // when message is absent.
                    if ("success".equals(new JSONObject(result).optString("message"))) {
                        connectDAO.deleteAll();
                    }
                }
                connectDAO.close();

                List<Wifi> wifis = new ArrayList<Wifi>();
                // lowestId holds the largest id read so far and is passed with each request. With
                // 120 shared rows, pages of 50, 50 and 20 come back and the short third one ends
                // the loop; with exactly 100, a third call returning 0 rows ends it.
                int lowestId = 0;
                JSONArray page;
                do {
                    page = new JSONArray(DatabaseHelper.getWifis(lowestId, WIFIS_PAGE_SIZE));
                    for (int i = 0; i < page.length(); i++) {
                        JSONObject row = page.getJSONObject(i);
                        lowestId = Math.max(lowestId, row.getInt("id"));
                        wifis.add(toWifi(row));
                    }
                } while (page.length() == WIFIS_PAGE_SIZE);

                WifiDAO wifiDAO = new WifiDAO(getBaseContext());
                wifiDAO.open();
                // The wipe and the inserts share one transaction that is marked successful only
                // after every insert, and finally ends it and closes the DAO whichever way the
                // block exits.
                wifiDAO.beginTransaction();
                try {
                    wifiDAO.deleteAll();
                    for (Wifi wifi : wifis) {
                        wifiDAO.createWifi(wifi);
                    }
                    wifiDAO.successfulTransaction();
                } finally {
                    wifiDAO.endTransaction();
                    wifiDAO.close();
                }
            } catch (Exception e) {
                // No server or an unreadable reply: the local data stays as it is.
            }
            // Also reached after any exception, so an unreachable server or unreadable reply never
            // signs the user out; only the error reply above does.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean tokenAccepted) {
            // The dialog was shown only after a login, so it is dismissed only if showing.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (!tokenAccepted) {
                signOut();
            } else if (!isFinishing()) {
                // Stamped whenever doInBackground returned true, which includes runs that stopped
                // on an exception.
                getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("lastSync", System.currentTimeMillis()).commit();
                mapFragment.setUpMap();
                availableFragment.callResfresh();
                accountFragment.refreshUserWifiList();
            }
        }
    }

    /**
     * optString turns a missing key into an empty string instead of throwing; signalStrength is
     * not set here and stays 0.
     */
    private static Wifi toWifi(JSONObject row) {
        Wifi wifi = new Wifi();
        wifi.setMac(row.optString("mac"));
        wifi.setUser_id(row.optString("user_id"));
        wifi.setPassword(row.optString("password"));
        wifi.setPassword_type(row.optString("password_type"));
        wifi.setLongitude(row.optString("longitude"));
        wifi.setLatitude(row.optString("latitude"));
        wifi.setSuccessful_connections(row.optString("successful_connections"));
        wifi.setFailed_connections(row.optString("failed_connections"));
        wifi.setLast_connect(row.optString("last_connect"));
        wifi.setName(row.optString("name"));
        return wifi;
    }

}
