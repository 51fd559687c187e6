/*
 * Checks what TabActivity does with shared networks: on start after sign-in it uploads the connect
 * attempts recorded on the phone, pulls every shared network page by page into the local WifiDAO
 * database, and shows them on the map as markers. share registers one network per new owner on the
 * backend, and the tests read the outcome back from the backend, the local database and the map.
 * Leaving the screen, free and premium limits, clustering, the info window, directions and place
 * search are checked the same way.
 */
package com.cydero.goofii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;

import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.EncryptionHelper;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The tab screen's sync and the map. */
public class SyncMapTest extends AppTest {

    /**
     * Opens and closes its own WifiDAO around the read, so it can be called between syncs.
     */
    private List<Wifi> localWifis() {
        WifiDAO wifis = new WifiDAO(app);
        wifis.open();
        List<Wifi> all = wifis.getAllWifis();
        wifis.close();
        return all;
    }

    /**
     * Makes a new owner per MAC and stores the password encrypted; returns that owner's id.
     */
    private int share(String mac, double latitude, double longitude) throws Exception {
        int owner = backend.addUser(mac + "@example.com", "secret1", null, false);
        backend.addWifi(owner, mac, EncryptionHelper.encrypt("pw"), "WPA/WPA2", Double.toString(latitude), Double.toString(longitude), "Net " + mac);
        return owner;
    }

    private TabActivity tabScreen() {
        return start(TabActivity.class, new Intent(app, TabActivity.class).putExtra("justLoggedIn", true));
    }

    @Test
    public void syncAfterSignInUploadsConnectsAndDownloadsTheSharedNetworks() throws Exception {
        share("aa:00:00:00:00:01", 59.33, 18.06);
        share("aa:00:00:00:00:02", 59.34, 18.07);
        signIn("me@example.com", true);
        recordConnect("aa:00:00:00:00:01", "successful");
        recordConnect("aa:00:00:00:00:02", "failed");

        TabActivity tabs = tabScreen();
        // The progress dialog was shown during the sync and is closed once the sync ends.
        assertTrue(ShadowDialog.getShownDialogs().contains(tabs.pDialog));
        assertFalse(tabs.pDialog.isShowing());
        assertEquals("1", backend.wifi("aa:00:00:00:00:01").get("successful_connections"));
        assertEquals("1", backend.wifi("aa:00:00:00:00:02").get("failed_connections"));
        // Both recorded connects reach the backend as one successful and one failed count, and the
        // local record of them is emptied.
        assertEquals(0, connects().size());

        List<Wifi> local = localWifis();
        assertEquals(2, local.size());
        assertEquals("1", local.get(0).getSuccessful_connections());
        assertEquals("1", local.get(1).getFailed_connections());
        assertEquals(1, tabs.mapFragment.mMap.getMarkers().size());
    }

    @Test
    public void syncPagesThroughEveryNetwork() throws Exception {
        int owner = signIn("me@example.com", true);
        // Two full pages plus 5 needs a third, part-filled page; each MAC stays unique by
        // splitting i into high and low bytes, so i = 261 gives bb:00:00:00:01:05.
        for (int i = 0; i < 2 * TabActivity.WIFIS_PAGE_SIZE + 5; i++) {
            backend.addWifi(owner, String.format(Locale.US, "bb:00:00:00:%02x:%02x", i / 256, i % 256), "open", "Open", "59.3", "18.0", "Net" + i);
        }
        tabScreen();
        assertEquals(2 * TabActivity.WIFIS_PAGE_SIZE + 5, localWifis().size());
    }

    @Test
    public void aTokenThatIsNoLongerTheLatestSignsOut() {
        int id = signIn("me@example.com", true);
        int staleToken = prefs().getInt("token", 0);
        signIn("other@example.com", false);
        // The stored id goes back to the first user with a token one above its old one; the sync
        // then signs out, removing loggedIn and token, and returns to the start screen.
        prefs().edit().putInt("userId", id).putInt("token", staleToken + 1).commit();

        TabActivity tabs = tabScreen();
        assertEquals(LoginOrCreateActivity.class.getName(), next(tabs).getComponent().getClassName());
        assertTrue(tabs.isFinishing());
        assertFalse(prefs().getBoolean("loggedIn", true));
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void leavingTheScreenSyncsOnlyWhileBackgroundSyncIsOn() throws Exception {
        signIn("me@example.com", true);
        // The network is shared only after the start-up sync, so only a sync on leaving can bring
        // it into the local database.
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        idle();
        share("aa:00:00:00:00:01", 59.33, 18.06);
        controller.get().doBackgroundSync = false;
        controller.pause().stop();
        idle();
        assertEquals(0, localWifis().size());

        controller.restart().resume();
        // The flag is set after resume and read on leaving, where the second pause brings the one
        // network in.
        controller.get().doBackgroundSync = true;
        controller.pause().stop();
        idle();
        assertEquals(1, localWifis().size());
    }

    @Test
    public void freeUsersSeeOnlyNetworksWithin3km() throws Exception {
        // The networks are 0.05 degrees of latitude apart, about 5.6 km; each fix lies 0.005
        // degrees, about 0.56 km, from one and about 5 km from the other, so one marker shows each
        // time.
        share("aa:00:00:00:00:01", 59.330, 18.060);
        share("aa:00:00:00:00:02", 59.380, 18.060);
        signIn("me@example.com", false);
        TabActivity tabs = tabScreen();
        fix(59.335, 18.060, 10);
        List<Marker> markers = tabs.mapFragment.mMap.getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Net aa:00:00:00:00:01", markers.get(0).getTitle());

        // The second fix comes after a 120 second wait, and the markers follow it.
        waitSeconds(120);
        fix(59.385, 18.060, 10);
        markers = tabs.mapFragment.mMap.getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Net aa:00:00:00:00:02", markers.get(0).getTitle());
    }

    @Test
    public void closeNetworksJoinOneClusterAndFarOnesDoNot() throws Exception {
        share("aa:00:00:00:00:01", 59.33000, 18.06000);
        share("aa:00:00:00:00:02", 59.33009, 18.06000);
        // 0.00009 degrees of latitude is about 10 m, so the first two join one marker; 59.8 is
        // about 52 km north and gets its own. Clicking the joined marker zooms past 11 and centres
        // on their mean latitude, 59.330045.
        share("aa:00:00:00:00:03", 59.80000, 18.06000);
        signIn("me@example.com", true);
        TabActivity tabs = tabScreen();
        List<Marker> markers = tabs.mapFragment.mMap.getMarkers();
        assertEquals(2, markers.size());

        tabs.mapFragment.mMap.clickMarker(markers.get(0));
        assertTrue(tabs.mapFragment.mMap.getCameraPosition().zoom > 11);
        assertEquals(59.330045, tabs.mapFragment.mMap.getCameraPosition().target.latitude, 0.0001);
    }

    @Test
    public void aNetworksMarkerOpensItsWindowAndDirectionsAsksFirst() throws Exception {
        share("aa:00:00:00:00:01", 59.33, 18.06);
        scan(network("Net aa:00:00:00:00:01", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50));
        signIn("me@example.com", true);
        TabActivity tabs = tabScreen();
        MapFragment map = tabs.mapFragment;
        map.mMap.clickMarker(map.mMap.getMarkers().get(0));
        waitSeconds(1);

        // The title is cut to 17 characters, so "Net aa:00:00:00:00:01" shows as "Net
        // aa:00:00:00:0"; the signal comes from the scan result with the same MAC at -50.
        assertEquals("Net aa:00:00:00:0", text(map.infoWindow, R.id.dialog_map_title));
        assertEquals("Signal: Excellent", text(map.infoWindow, R.id.window_signal_strength));
        assertTrue(text(map.infoWindow, R.id.dialog_map_lastconnect).startsWith("Last connect: "));
        assertEquals("Successful connections: 0", text(map.infoWindow, R.id.dialog_map_number_successful));

        tap(map.infoWindow.findViewById(R.id.window_directions_button));
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
        // Only after the positive answer does the screen open a maps URL with the start address
        // and the network's position as destination.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent directions = next(tabs);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().startsWith("http://maps.google.com/maps?saddr="));
        assertTrue(directions.getDataString().contains("&daddr=59.33"));
    }

    @Test
    public void premiumSearchCentresOnTheFirstPlaceAndFreeUsersCannotSearch() {
        signIn("me@example.com", true);
        TabActivity tabs = tabScreen();
        MapFragment map = tabs.mapFragment;
        // "Nowhere" finds no place; once an Address is added to PlacesGeocoder.places, the search
        // centres on it at zoom 13.
        map.searchField.setText("Nowhere");
        tap(tabs.findViewById(R.id.mapFragmentSearchButton));
        assertEquals("Location not found.", toast());

        Address place = new Address(Locale.US);
        place.setLatitude(48.85);
        place.setLongitude(2.35);
        PlacesGeocoder.places.add(place);
        map.searchField.setText("Paris");
        tap(tabs.findViewById(R.id.mapFragmentSearchButton));
        assertEquals(48.85, map.mMap.getCameraPosition().target.latitude, 0.001);
        assertEquals(13, map.mMap.getCameraPosition().zoom, 0.001);

        // A free account gets a disabled search field holding the prompt text and a disabled
        // search button.
        signIn("free@example.com", false);
        MapFragment freeMap = tabScreen().mapFragment;
        assertFalse(freeMap.searchField.isEnabled());
        assertEquals("Go premium to search!", freeMap.searchField.getText().toString());
        assertFalse(freeMap.searchButton.isEnabled());
    }

}
