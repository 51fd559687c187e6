/*
 * Drives sign-up in Robolectric: CreateAccountActivity lists the scanned networks and connects to
 * one, CreateAccountStepTwoActivity takes an e-mail and password or a Facebook e-mail, and the
 * answer given on TermsActivity decides whether an account is made. The private helpers are meant
 * to run in a chain: signUpScreen opens the list with two networks, connectHome fills HomeNet's
 * password dialog, stepTwo adds a location fix, the connection and a 5 second wait, then starts
 * step two from the intent the list launched, and answerTerms hands the terms result back to the
 * calling screen. Results are read from shared preferences, the backend and the local database.
 */
package com.cydero.goofii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.EncryptionHelper;
import com.facebook.Session;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Registration with a shared wifi, by e-mail or Facebook. */
public class RegisterTest extends AppTest {

    /**
     * HomeNet's MAC, which is also the key for the backend and local lookups of the registered
     * wifi.
     */
    static final String HOME_MAC = "aa:bb:cc:00:00:01";

    private CreateAccountActivity signUpScreen() {
        // HomeNet is secured at -50 and Cafe open at -70; listsTheScannedWifis expects these to
        // show as WPA/WPA2 with Excellent signal and as Open.
        scan(network("HomeNet", HOME_MAC, "[WPA2-PSK-CCMP][ESS]", -50), network("Cafe", "aa:bb:cc:00:00:02", "[ESS]", -70));
        return start(CreateAccountActivity.class);
    }

    /**
     * Rows are found by the text of their title view, so a name the list cuts short must be looked
     * up by its shown prefix, as aLongNameConnectsUnderItsWholeName does with the first 20
     * characters.
     */
    private static View row(ListView list, String ssid) {
        return row(list, R.id.create_listviewTitle, ssid);
    }

    /** Taps HomeNet's row and its button, and connects with the password. */
    private void connectHome(CreateAccountActivity create) {
        View row = row(create.wifiListView, "HomeNet");
        tapRow(create.wifiListView, row);
        tap(row.findViewById(R.id.create_listview_select_button));
        // The password dialog is taken as the latest dialog shown, so no other dialog may open
        // between the select button and this line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.createdialog_wifi_password)).setText("wifipass");
        tap(dialog.findViewById(R.id.create_wifi_pass_connect_button));
    }

    /**
     * The fix comes before the connect and the wifi comes up before the wait; with 5 seconds the
     * list moves on, while aConnectThatNeverComesUpShowsTheListAgain shows that after 15 seconds
     * without a connection it gives up.
     */
    private CreateAccountStepTwoActivity stepTwo() {
        CreateAccountActivity create = signUpScreen();
        fix(59.33, 18.06, 20);
        connectHome(create);
        connectWifi(HOME_MAC);
        waitSeconds(5);
        Intent intent = next(create);
        assertEquals(CreateAccountStepTwoActivity.class.getName(), intent.getComponent().getClassName());
        return start(CreateAccountStepTwoActivity.class, intent);
    }

    /**
     * Fills all three fields and presses register; each form case in
     * stepTwoChecksTheFormThenTheServersErrors changes one field to reach one check.
     */
    private void fill(CreateAccountStepTwoActivity two, String email, String password, String repeated) {
        type(two, R.id.create_account_email_field, email);
        type(two, R.id.create_account_password_field, password);
        type(two, R.id.create_account_repeat_password_field, repeated);
        tap(two.registerButton);
    }

    /**
     * Returns the activity the screen starts after the terms answer, or null when it starts none,
     * as after a refusal.
     */
    private Intent answerTerms(Activity screen, int button) {
        Intent termsIntent = next(screen);
        assertEquals(TermsActivity.class.getName(), termsIntent.getComponent().getClassName());
        TermsActivity terms = start(TermsActivity.class, termsIntent);
        tap(terms.findViewById(button));
        // Robolectric does not pass results between activities by itself, so the terms screen's
        // result intent is delivered to the caller by hand, and idle lets the screen act on it.
        shadowOf(screen).receiveResult(termsIntent, Activity.RESULT_OK, shadowOf(terms).getResultIntent());
        idle();
        return next(screen);
    }

    @Test
    public void listsTheScannedWifis() {
        // With no scan results the list holds a message row at index 2.
        scan();
        CreateAccountActivity empty = start(CreateAccountActivity.class);
        assertEquals("No wifi's found! Pull list down to refresh.", text(rows(empty.wifiListView).get(2), R.id.listview_message_text));

        CreateAccountActivity create = signUpScreen();
        View row = row(create.wifiListView, "HomeNet");
        assertEquals("Signal strength: Excellent", text(row, R.id.create_listview_subtitle));
        assertEquals("WPA/WPA2", text(row, R.id.create_listSecurity));
        assertEquals("Open", text(row(create.wifiListView, "Cafe"), R.id.create_listSecurity));
    }

    @Test
    public void registersWithTheConnectedWifiAndSignsIn() throws Exception {
        CreateAccountStepTwoActivity two = stepTwo();
        assertEquals("HomeNet", two.selectedWifiName);
        // The latitude is the one given to fix in stepTwo.
        assertEquals(59.33, two.latitude, 0.0001);

        fill(two, "new@example.com", "secret1", "secret1");
        Intent tabs = answerTerms(two, R.id.agree_button);
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals("new@example.com", prefs().getString("email", null));
        // The backend holds the wifi password encrypted; decrypting it must give back "wifipass"
        // typed in connectHome.
        assertEquals("wifipass", new EncryptionHelper().decrypt(backend.wifi(HOME_MAC).get("password")));
        Wifi local = localWifi(HOME_MAC);
        assertEquals("HomeNet", local.getName());
        // The local wifi stores its owner as the string form of the signed-in user's id.
        assertEquals(Integer.toString(prefs().getInt("userId", 0)), local.getUser_id());
    }

    @Test
    public void stepTwoChecksTheFormThenTheServersErrors() {
        CreateAccountStepTwoActivity two = stepTwo();
        // The form checks in the order shown: empty e-mail, invalid e-mail, empty password, a
        // 4-character password, then repeats that differ; none of them starts the terms screen.
        fill(two, "", "secret1", "secret1");
        assertEquals("No e-mail entered!", toast());
        fill(two, "not-an-email", "secret1", "secret1");
        assertEquals("E-mail address is not valid!", toast());
        fill(two, "new@example.com", "", "");
        assertEquals("No password entered!", toast());
        fill(two, "new@example.com", "abcd", "abcd");
        assertEquals("Password is too short!", toast());
        fill(two, "new@example.com", "secret1", "secret2");
        assertEquals("Passwords do not match!", toast());
        assertNull(next(two));

        // A taken e-mail is only refused after the terms are agreed, with the server's message as
        // the toast.
        int other = backend.addUser("taken@example.com", "secret1", null, false);
        fill(two, "taken@example.com", "secret1", "secret1");
        answerTerms(two, R.id.agree_button);
        assertEquals("User with this e-mail already exists!", toast());

        // Once HomeNet belongs to the other user, a fresh e-mail is refused for the wifi instead,
        // and no sign-in follows either refusal.
        backend.addWifi(other, HOME_MAC, "x", "WPA/WPA2", "1", "1", "HomeNet");
        fill(two, "new@example.com", "secret1", "secret1");
        answerTerms(two, R.id.agree_button);
        assertEquals("This wifi is already registered by another user!", toast());
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void refusingTheTermsCreatesNoAccount() {
        CreateAccountStepTwoActivity two = stepTwo();
        fill(two, "new@example.com", "secret1", "secret1");
        // Disagreeing starts nothing, stores no wifi on the backend and leaves the user signed
        // out.
        assertNull(answerTerms(two, R.id.disagree_button));
        assertNull(backend.wifi(HOME_MAC));
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void aConnectThatNeverComesUpShowsTheListAgain() {
        CreateAccountActivity create = signUpScreen();
        fix(59.33, 18.06, 20);
        connectHome(create);
        // Without connectWifi, after 15 seconds the screen forgets the chosen network, leaves no
        // configured network behind and keeps HomeNet in the list.
        waitSeconds(15);
        assertEquals("Unable to connect to wifi! Make sure you have selected the correct security type and entered the correct password.", toast());
        assertNull(next(create));
        assertNull(create.selectedWifiMac);
        assertEquals(0, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().size());
        assertTrue(row(create.wifiListView, "HomeNet") != null);
    }

    @Test
    public void aLongNameConnectsUnderItsWholeName() {
        String name = "The Long Home Network 5G";
        scan(network(name, HOME_MAC, "[ESS]", -50));
        CreateAccountActivity create = start(CreateAccountActivity.class);
        fix(59.33, 18.06, 20);
        // The row shows only the first 20 characters, yet the configured SSID, which Android keeps
        // in double quotes, and the wifiName extra carry the whole name.
        View row = row(create.wifiListView, name.substring(0, 20));
        tapRow(create.wifiListView, row);
        tap(row.findViewById(R.id.create_listview_select_button));
        assertEquals("\"" + name + "\"", wifiManager().getConfiguredNetworks().get(0).SSID);
        connectWifi(HOME_MAC);
        waitSeconds(5);
        assertEquals(name, next(create).getStringExtra("wifiName"));
    }

    @Test
    public void aFixWorseThan50mIsNotEnough() {
        CreateAccountActivity create = signUpScreen();
        // An accuracy of 80 is refused while stepTwo's 20 passes, so nothing moves on to step two.
        fix(59.33, 18.06, 80);
        connectHome(create);
        connectWifi(HOME_MAC);
        waitSeconds(5);
        assertEquals("Could not determine location, please try again!", toast());
        assertNull(next(create));
    }

    @Test
    public void gpsAndWifiOffArePrompted() {
        // With both off, two alert dialogs show: the GPS prompt second to last and the wifi prompt
        // last.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        start(CreateAccountActivity.class);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("You need to enable GPS to be able to register, do this now?", shadowOf((android.app.AlertDialog) shown.get(shown.size() - 2)).getMessage().toString());
        assertEquals("You need to enable wifi to be able to register, do this now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void facebookRegistrationTakesTheEmailFromFacebook() {
        CreateAccountStepTwoActivity two = stepTwo();
        // Opening the session calls back into the screen; idle then runs the posted user request,
        // which fills the e-mail field from Facebook and hides the password field.
        Session.openForUser("2002", "Fred Book", "fred@example.com");
        idle();
        assertEquals("fred@example.com", two.email.getText().toString());
        assertEquals(View.INVISIBLE, two.accountPassword.getVisibility());

        // With no password to check, tapping register goes straight to the terms, and agreeing
        // signs in with isFbUser set.
        tap(two.registerButton);
        Intent tabs = answerTerms(two, R.id.agree_button);
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(prefs().getBoolean("isFbUser", false));
        assertEquals("fred@example.com", prefs().getString("email", null));
    }

}
