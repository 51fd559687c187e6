/*
 * Drives the Available and Map tabs of TabActivity against networks registered on the BackendStub
 * and Robolectric's scan list. It then checks what a connect attempt leaves behind: the progress
 * dialog, the local connect records and success count, the network added to WifiManager, the
 * "wifiToForget" and "doneForDate" preferences, and any alarm. Most tests sign in, register one
 * network per user, start the tab screen and tap Connect. They then simulate the wifi joining or
 * not by calling connectWifi and advancing the looper clock. The last three tests set those
 * preferences directly and fire the alarm, the boot broadcast and the connectivity broadcast, to
 * check how each one forgets the stored network.
 */
package com.cydero.goofii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.goofii.HelperClasses.EncryptionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connecting to shared networks, the daily quota and the three receivers. */
public class ConnectTest extends AppTest {

    /**
     * Each value serves both as a backend network's MAC and as a scan result's BSSID, so one
     * string ties a server record to what the device sees.
     */
    static final String MINE = "aa:00:00:00:00:01";
    static final String SHARED = "aa:00:00:00:00:02";
    static final String OPEN = "aa:00:00:00:00:03";

    /** Signs in a user sharing MINE, with SHARED (someone else's) and an open network in range. */
    private TabActivity availableTab(boolean premium) throws Exception {
        // Signs in first so the login preferences exist before the tab screen opens; the scan list
        // is set before start so the first list load sees all three networks.
        int me = signIn("me@example.com", premium);
        backend.addWifi(me, MINE, EncryptionHelper.encrypt("mine"), "WPA/WPA2", "59.33", "18.06", "Mine");
        int other = backend.addUser("other@example.com", "secret1", null, false);
        backend.addWifi(other, SHARED, EncryptionHelper.encrypt("pw"), "WPA/WPA2", "59.36", "18.06", "Shared");
        scan(network("Mine", MINE, "[WPA2-PSK-CCMP][ESS]", -60), network("Shared", SHARED, "[WPA2-PSK-CCMP][ESS]", -50),
                network("Free", OPEN, "[ESS]", -70));
        TabActivity tabs = start(TabActivity.class);
        tap(tabs.findViewById(R.id.tab_available));
        // Lets work posted with up to a one-second delay run before the test reads rows.
        waitSeconds(1);
        return tabs;
    }

    private static View row(TabActivity tabs, String ssid) {
        return row(tabs.availableFragment.wifiListView, R.id.available_listviewTitle, ssid);
    }

    private static Button connect(TabActivity tabs, String ssid) {
        View row = row(tabs, ssid);
        // The row is tapped as a list item before its button, the order a user follows; the button
        // is returned so callers can read its label.
        tapRow(tabs.availableFragment.wifiListView, row);
        Button connect = (Button) row.findViewById(R.id.available_connect_button);
        tap(connect);
        return connect;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static int today() {
        // Calendar.DATE is the day of the month, 1 to 31, which is the form the tests store in
        // doneForDate.
        return Calendar.getInstance().get(Calendar.DATE);
    }

    @Test
    public void listsSharedNetworksInRangeThenTheOtherOpenOnes() throws Exception {
        // Connected to MINE before the screen opens, so its row shows "Connected" with a disabled
        // button.
        connectWifi(MINE);
        TabActivity tabs = availableTab(false);
        View shared = row(tabs, "Shared");
        assertEquals("Successful connections: 0", text(shared, R.id.available_listviewSuccessful));
        assertTrue(text(shared, R.id.available_listviewLastConnect).startsWith("Last connect: "));
        assertEquals("Connect to Goofii Spot", text(shared, R.id.available_connect_button));
        assertEquals("Connected", text(row(tabs, "Mine"), R.id.available_connect_button));
        assertFalse(row(tabs, "Mine").findViewById(R.id.available_connect_button).isEnabled());

        List<View> rows = rows(tabs.availableFragment.wifiListView);
        View free = row(tabs, "Free");
        // The row just above Free is a section header, so open networks follow their own heading
        // after the shared ones.
        assertEquals("OTHER NETWORKS", text(rows.get(rows.indexOf(free) - 1), R.id.listview_header_text));
        assertEquals("Connect", connect(tabs, "Free").getText().toString());
        connectWifi(OPEN);
        waitSeconds(5);
        assertFalse(tabs.availableFragment.pDialog.isShowing());
        // WifiConfiguration keeps SSIDs in double quotes, so Free is stored with quotes around it.
        assertEquals("\"Free\"", wifiManager().getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void recycledRowsShowTheirOwnState() throws Exception {
        connectWifi(MINE);
        TabActivity tabs = availableTab(false);
        ListView list = tabs.availableFragment.wifiListView;
        // Adds Zero, whose level is 0, before the reload, giving the list one more row to recycle.
        scan(network("Mine", MINE, "[WPA2-PSK-CCMP][ESS]", -60), network("Shared", SHARED, "[WPA2-PSK-CCMP][ESS]", -50),
                network("Free", OPEN, "[ESS]", -70), network("Zero", "aa:00:00:00:00:04", "[ESS]", 0));
        // Child 0 is the pull list's header view, so child 1 is the first section header, the one
        // holding the reload button.
        tap(rows(list).get(1).findViewById(R.id.header_reload_button));
        waitSeconds(1);
        List<View> rows = rows(list);
        View otherHeader = rows.get(rows.indexOf(row(tabs, "Free")) - 1);
        int sharedAt = list.getPositionForView(row(tabs, "Shared"));

        // Each getView call hands in another row's view as convertView: the other-networks header
        // for the top header, then Mine's disabled row and Zero's row for Shared's position. The
        // asserts check that the adapter resets visibility, colour and enabled state instead of
        // keeping what the recycled view had.
        View top = list.getAdapter().getView(list.getPositionForView(rows.get(1)), otherHeader, list);
        assertEquals(View.VISIBLE, top.findViewById(R.id.header_reload_button).getVisibility());
        assertEquals(app.getResources().getColor(R.color.Black), ((TextView) top.findViewById(R.id.listview_header_text)).getCurrentTextColor());
        View fromMine = list.getAdapter().getView(sharedAt, row(tabs, "Mine"), list);
        assertTrue(fromMine.findViewById(R.id.available_connect_button).isEnabled());
        View fromZero = list.getAdapter().getView(sharedAt, row(tabs, "Zero"), list);
        assertEquals(View.VISIBLE, fromZero.findViewById(R.id.available_listviewMacAddress).getVisibility());
        assertEquals(View.VISIBLE, fromZero.findViewById(R.id.available_connect_button).getVisibility());
    }

    @Test
    public void connectRecordsItCountsItAndSetsTheFreeUsersAlarm() throws Exception {
        TabActivity tabs = availableTab(false);
        connect(tabs, "Shared");
        // The progress dialog is up while the device is still disconnected; connectWifi(SHARED)
        // then simulates the network joining.
        assertTrue(tabs.availableFragment.pDialog.isShowing());
        connectWifi(SHARED);
        waitSeconds(5);

        assertFalse(tabs.availableFragment.pDialog.isShowing());
        assertEquals("successful", connects().get(0).getType());
        assertEquals("1", localWifi(SHARED).getSuccessful_connections());
        // wifiToForget must hold the id of the network that the connect added to WifiManager.
        int netId = prefs().getInt("wifiToForget", 9999);
        WifiConfiguration added = wifiManager().getConfiguredNetworks().get(0);
        assertEquals(added.networkId, netId);
        // The backend holds the password encrypted, so the quoted plain "pw" shows the app
        // decrypted it before adding the network.
        assertEquals("\"pw\"", added.preSharedKey);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm's PendingIntent must target AlarmReceiver; getNextScheduledAlarm also removes
        // the alarm from the shadow's list.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void premiumUsersGetNoAlarm() throws Exception {
        TabActivity tabs = availableTab(true);
        connect(tabs, "Shared");
        connectWifi(SHARED);
        waitSeconds(5);
        assertEquals("1", localWifi(SHARED).getSuccessful_connections());
        // A null alarm means nothing was scheduled at all for a premium user.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void aUsedUpDayAnswersSorry() throws Exception {
        TabActivity tabs = availableTab(false);
        // Storing today's day of the month as doneForDate marks the daily quota as used before
        // Connect is tapped.
        prefs().edit().putInt("doneForDate", today()).commit();
        connect(tabs, "Shared");
        assertEquals("Sorry!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, wifiManager().getConfiguredNetworks().size());
    }

    @Test
    public void aUserSharingNoWorkingNetworkCannotConnect() throws Exception {
        TabActivity tabs = availableTab(false);
        // Set after sign-in and before the tap; this is the only difference from a normal connect.
        prefs().edit().putBoolean("userIsDisabled", true).commit();
        connect(tabs, "Shared");
        assertEquals("You need to share at least one wifi to be able to connect to Goofii hotspots!", toast());
    }

    @Test
    public void aNetworkOutOfRangeIsNotTried() throws Exception {
        TabActivity tabs = availableTab(false);
        // The scan now holds only Mine, and performConnectAction is called directly rather than
        // through a row.
        scan(network("Mine", MINE, "[WPA2-PSK-CCMP][ESS]", -60));
        tabs.availableFragment.performConnectAction(SHARED, "Shared", false);
        assertEquals("Wifi does not appear to be in range!", toast());
        assertEquals(0, wifiManager().getConfiguredNetworks().size());
    }

    @Test
    public void aFailedConnectIsRecordedForgottenAndOfferedAgain() throws Exception {
        TabActivity tabs = availableTab(false);
        connect(tabs, "Shared");
        // The wifi is never connected, so 19 seconds of looper time carry the attempt through to
        // its failure handling.
        waitSeconds(19);
        assertEquals("failed", connects().get(0).getType());
        assertEquals(0, wifiManager().getConfiguredNetworks().size());
        android.app.AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Goofii is unable to connect to this network!", shadowOf(failed).getTitle().toString());

        // The positive button starts a second attempt, which fails the same way, this time with a
        // toast, and adds a second connect record.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitSeconds(19);
        assertEquals("Unable to connect to wifi!", toast());
        assertEquals(2, connects().size());
    }

    /** Opens the Map tab near Shared, taps its marker and the info window's Connect. */
    private TabActivity connectFromTheMap() throws Exception {
        TabActivity tabs = availableTab(false);
        tap(tabs.findViewById(R.id.tab_map));
        // The fix carries Shared's backend coordinates, 59.36 and 18.06, with 10 m accuracy.
        fix(59.36, 18.06, 10);
        MapFragment map = tabs.mapFragment;
        map.mMap.clickMarker(map.mMap.getMarkers().get(0));
        waitSeconds(1);
        tap(map.infoWindow.findViewById(R.id.window_connect_button));
        return tabs;
    }

    @Test
    public void theMapsConnectJoinsTheNetwork() throws Exception {
        connectFromTheMap();
        connectWifi(SHARED);
        waitSeconds(5);
        assertEquals("successful", connects().get(0).getType());
        assertEquals("1", localWifi(SHARED).getSuccessful_connections());
        assertEquals(wifiManager().getConfiguredNetworks().get(0).networkId, prefs().getInt("wifiToForget", 9999));
    }

    @Test
    public void theMapsConnectCountsALaterCheckAfterTheScreenIsLeft() throws Exception {
        // The tab screen is destroyed right after Connect, and the device stays disconnected for 5
        // s. Joining afterwards must still be recorded, counted and followed by an alarm, so the
        // check outlives the screen.
        leave(connectFromTheMap());
        waitSeconds(5);
        connectWifi(SHARED);
        waitSeconds(5);
        assertEquals("successful", connects().get(0).getType());
        assertEquals("1", localWifi(SHARED).getSuccessful_connections());
        assertTrue(alarms().getNextScheduledAlarm() != null);
    }

    @Test
    public void theAlarmForgetsTheNetworkAndEndsTheDay() throws Exception {
        TabActivity tabs = availableTab(false);
        connect(tabs, "Shared");
        connectWifi(SHARED);
        waitSeconds(5);
        // peek leaves the alarm scheduled, and fireAlarm then sends its PendingIntent as the
        // system would.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        idle();
        assertEquals(0, wifiManager().getConfiguredNetworks().size());
        // The default here is 0, so the assert passes only if 9999 was actually written once the
        // network was removed.
        assertEquals(9999, prefs().getInt("wifiToForget", 0));
        // The two defaults differ, -1 for the extra and 0 for the preference, so if either value
        // is missing the assert fails.
        assertEquals(shadowOf(alarm.operation).getSavedIntent().getIntExtra("date", -1), prefs().getInt("doneForDate", 0));
    }

    @Test
    public void bootForgetsTheNetworkAndClearsTheDay() {
        // An empty WifiConfiguration is enough, since only its id is stored as the network to
        // forget.
        int netId = wifiManager().addNetwork(new WifiConfiguration());
        prefs().edit().putInt("wifiToForget", netId).putInt("doneForDate", today()).commit();
        // idle() delivers the broadcast to whichever receivers handle it and runs what they post.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, wifiManager().getConfiguredNetworks().size());
        assertEquals(9999, prefs().getInt("wifiToForget", 0));
        assertEquals(0, prefs().getInt("doneForDate", -1));
    }

    @Test
    public void aConnectivityChangeForgetsTheNetworkOnlyWhenTheAppIsNotRunning() {
        int netId = wifiManager().addNetwork(new WifiConfiguration());
        prefs().edit().putInt("wifiToForget", netId).commit();
        // A running task whose base activity is TabActivity makes the app look as if it is
        // running, and the broadcast must then leave wifiToForget untouched.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, TabActivity.class);
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setTasks(Collections.singletonList(task));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(netId, prefs().getInt("wifiToForget", 0));

        // With an empty task list, the same broadcast removes the network and writes 9999.
        shadowOf(activities).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0, wifiManager().getConfiguredNetworks().size());
        assertEquals(9999, prefs().getInt("wifiToForget", 0));
    }

}
