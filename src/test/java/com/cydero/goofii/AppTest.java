/*
 * Base class for the app's Robolectric tests. Before each test it resets the shared device and
 * server state. It starts screens through ActivityController so they can be torn down afterwards,
 * and it offers helpers that type, tap, read list rows and set up wifi, scan, location and local
 * database state. A static BackendStub on port 80 serves every test of a class, and a Geocoder
 * shadow answers from a static list. Helpers that change UI state call idle() afterwards, so
 * queued main-looper work, including AsyncTask results, has been delivered before a test asserts.
 * Being abstract, it runs only through its subclasses, which inherit the @Config shadow.
 */
package com.cydero.goofii;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.goofii.Entities.Connect;
import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.Sqlite.ConnectDAO;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.facebook.Session;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app against the backend stand-in on port 80 (the internet checks' hosts resolve to this
 * machine, see stubs/hosts) and Robolectric's wifi, connectivity and location shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PlacesGeocoder.class)
public abstract class AppTest {

    /** The device's geocoder: it answers the places a test lists. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static and shared by every test. setUpDevice replaces it with an empty list, so a test
         * must fill it after setup and before the app's lookup runs.
         */
        static List<Address> places = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Returns the whole list whatever the name and ignores maxResults, so a test that
            // lists three places gets all three even when one is asked for.
            return places;
        }
    }

    /**
     * Shared by all tests of the class: it is started once before them and stopped once after
     * them, and setUpDevice calls clear on it before each test.
     */
    static BackendStub backend;
    Application app;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = BackendStub.start(80);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        backend.clear();
        PlacesGeocoder.places = new ArrayList<Address>();
        // Runs AsyncTask background work at once on the calling thread, so its result is posted to
        // the main looper and the next idle() delivers it, with no worker thread to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The active Facebook session is static, so it is cleared here to keep one test's session
        // out of the next.
        Session.setActiveSession(null);
        // Written with commit() so the value is stored before any screen of the test reads the
        // same "preferences" file.
        prefs().edit().putBoolean("showTutorial", false).commit();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Turns the GPS provider on in the shadow LocationManager, so the app sees it as enabled
        // and fix() can simulate locations from it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every test starts with wifi disconnected and an empty scan list; tests add their own
        // networks through connectWifi and scan.
        connectWifi(null);
        scan();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main-looper tasks that are due now without moving the clock, so delayed posts stay
     * queued.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Moves the paused looper's clock forward and runs each delayed task that falls due on the
     * way: waitSeconds(5) runs a post delayed by 5 s but not one delayed by 6 s.
     */
    static void waitSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible. The
     * controller is kept in started so that closeScreens or leave can destroy it, and idle()
     * delivers what those callbacks posted.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Static, so it holds only the running test's screens because closeScreens empties it after
     * each test.
     */
    static List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** Closes the test's screens, so none of them hears the next test's Facebook session. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Leaves a started screen for good, as the system does when it destroys it. */
    static void leave(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                // Removed before it is destroyed, so closeScreens does not destroy it a second
                // time; the return right after stops the loop from going on over the changed list.
                // A screen that is not in the list is left alone.
                started.remove(controller);
                controller.pause().stop().destroy();
                idle();
                return;
            }
        }
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lays the list out and returns its rows as shown, header view of the pull list included. */
    static List<View> rows(ListView list) {
        // Exact specs of 480 by 4000 px make the list create child views for as many rows as fit;
        // rows below that height get no child and are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The shown row whose title view holds this text, or null. */
    static View row(ListView list, int titleId, String title) {
        for (View row : rows(list)) {
            // Rows without the title view, such as section headers, are skipped before text()
            // would cast a null view.
            if (row.findViewById(titleId) != null && text(row, titleId).equals(title)) {
                return row;
            }
        }
        return null;
    }

    Wifi localWifi(String mac) {
        WifiDAO wifis = new WifiDAO(app);
        wifis.open();
        Wifi wifi = wifis.getSpecificWifi(mac);
        wifis.close();
        return wifi;
    }

    void recordConnect(String mac, String type) {
        Connect connect = new Connect();
        connect.setMac(mac);
        connect.setType(type);
        ConnectDAO connects = new ConnectDAO(app);
        connects.open();
        connects.createConnect(connect);
        connects.close();
    }

    List<Connect> connects() {
        ConnectDAO dao = new ConnectDAO(app);
        dao.open();
        List<Connect> all = dao.getAllConnects();
        dao.close();
        return all;
    }

    static void tapRow(ListView list, View row) {
        // Goes through the list's item-click handling with the row's adapter position, as a user
        // tap does; the id argument is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    static ScanResult network(String ssid, String bssid, String capabilities, int level) {
        // The last argument is the frequency, 2412 MHz.
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
    }

    WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    void scan(ScanResult... results) {
        // Replaces the shadow's scan list; called with no arguments, it empties the list.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }

    /** Connects the device's wifi to this access point, or disconnects it for null. */
    void connectWifi(String bssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // For null, the wifi NetworkInfo is DISCONNECTED and not connected; for a BSSID, it is
        // CONNECTED and connected. In both cases it stays available.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                bssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, bssid != null));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info carries the same BSSID, so code reading
        // WifiManager.getConnectionInfo() sees the same access point as the connectivity state.
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the location listeners the app registered, and idle()
        // then runs what those listeners posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Signs a new user in through the sign-in screen and returns the user's id. */
    int signIn(String email, boolean premium) {
        // The backend user always gets the password "secret1", and the screen is then given that
        // same password, so the sign-in matches.
        int id = backend.addUser(email, "secret1", null, premium);
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, "secret1");
        // Because AsyncTasks run inline, the sign-in request and its result have finished when tap
        // returns; the LoginActivity stays in started until closeScreens.
        tap(login.findViewById(R.id.loginscreen_login_button));
        return id;
    }

}
