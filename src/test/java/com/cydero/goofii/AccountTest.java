/*
 * Robolectric tests for the Account tab and for adding a wifi through AddWifiActivity, run against
 * the test backend from AppTest. Each test seeds the backend before starting TabActivity, so the
 * Sync in onCreate fills the local table from it. Scans, location fixes, wifi connects and
 * waitSeconds then drive the screens, and the checks read toasts, dialogs, list rows, map markers,
 * the backend and the local wifis. Stored passwords are checked by decrypting them with
 * EncryptionHelper.
 */
package com.cydero.goofii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.goofii.HelperClasses.EncryptionHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Adding a wifi and the Account tab. */
public class AccountTest extends AppTest {

    /**
     * MINE is the network the signed-in user shares in most tests; NEW is scanned in range but is
     * unshared until a test adds it.
     */
    static final String MINE = "aa:00:00:00:00:01";
    static final String NEW = "aa:00:00:00:00:05";

    /**
     * Set by accountTab and compared with the local wifi's user_id as text.
     */
    int me;

    /** Signs in and opens the Account tab, sharing Mine if asked and an open network per name. */
    private TabActivity accountTab(boolean shareOne, String... openNetworks) throws Exception {
        me = signIn("me@example.com", true);
        if (shareOne) {
            // Encrypted so later checks can decrypt the backend's stored value and compare it with
            // the plain password.
            backend.addWifi(me, MINE, EncryptionHelper.encrypt("mine"), "WPA/WPA2", "59.33", "18.06", "Mine");
        }
        for (int i = 0; i < openNetworks.length; i++) {
            // Open networks get the MACs aa:00:00:00:01:00, aa:00:00:00:01:01 and so on; the
            // suffix is a single digit, so at most ten names fit.
            backend.addWifi(me, "aa:00:00:00:01:0" + i, "open", "Open", "59.33", "18.06", openNetworks[i]);
        }
        // Seeding happens before start so the first Sync already sees these networks.
        TabActivity tabs = start(TabActivity.class);
        tap(tabs.findViewById(R.id.tab_account));
        return tabs;
    }

    private static View row(TabActivity tabs, String name) {
        // Looks a row up by its title text; the tests rely on it returning null when no row
        // matches.
        return row(tabs.accountFragment.userWifiList, R.id.account_listviewTitle, name);
    }

    /**
     * Fields and texts pair up by index, so texts needs at least as many entries as fields.
     */
    private static void fill(Dialog dialog, int[] fields, String... texts) {
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
    }

    /** From the Account tab's add button to AddWifiActivity, with NEW in range and a good fix. */
    private AddWifiActivity addWifiScreen(TabActivity tabs) {
        // NEW must be scanned before the add button is tapped so that AddWifiActivity lists it.
        scan(network("NewNet", NEW, "[WPA2-PSK-CCMP][ESS]", -55));
        tap(tabs.accountFragment.addButton);
        // The add button clears the flag, so leaving TabActivity for AddWifiActivity starts no
        // sync.
        assertFalse(tabs.doBackgroundSync);
        AddWifiActivity add = start(AddWifiActivity.class, next(tabs));
        // Accuracy 20 passes the accuracy check that aFixWorseThan60mAsksToTryAgain exercises with
        // 80.
        fix(59.4, 18.1, 20);
        View row = null;
        // Keeps the last row that has a network title, skipping rows without one; with one scanned
        // network this is NewNet's row.
        for (View candidate : rows(add.availableWifiList)) {
            if (candidate.findViewById(R.id.create_listviewTitle) != null) {
                row = candidate;
            }
        }
        // The row is tapped before its select button is pressed.
        tapRow(add.availableWifiList, row);
        tap(row.findViewById(R.id.create_listview_select_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, new int[]{R.id.createdialog_wifi_password}, "newpass");
        tap(dialog.findViewById(R.id.create_wifi_pass_connect_button));
        return add;
    }

    @Test
    public void addingAWifiSharesItAndRefreshesTheAccountTab() throws Exception {
        TabActivity tabs = accountTab(true);
        Intent addIntent;
        AddWifiActivity add = addWifiScreen(tabs);
        // Connecting to NEW, then waiting, lets the add finish.
        connectWifi(NEW);
        waitSeconds(5);

        assertEquals("Add successful!", toast());
        assertTrue(add.isFinishing());
        // The backend stores the encrypted form of the password typed in the dialog.
        assertEquals("newpass", new EncryptionHelper().decrypt(backend.wifi(NEW).get("password")));
        assertEquals(Integer.toString(me), localWifi(NEW).getUser_id());
        addIntent = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        // Delivering the result, even RESULT_CANCELED, must re-enable background sync and refresh
        // the list and the map.
        shadowOf(tabs).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(tabs.doBackgroundSync);
        assertTrue(row(tabs, "NewNet") != null);
        // Mine and NewNet each end up with their own marker.
        assertEquals(2, tabs.mapFragment.mMap.getMarkers().size());
    }

    @Test
    public void aFixWorseThan60mAsksToTryAgain() throws Exception {
        TabActivity tabs = accountTab(true);
        scan(network("NewNet", NEW, "[ESS]", -55));
        AddWifiActivity add = start(AddWifiActivity.class);
        // An 80 m fix is worse than the 60 m limit, so the add stops at the Inaccurate location
        // dialog.
        fix(59.4, 18.1, 80);
        add.performConnectAction("NewNet", NEW, "Open");
        AlertDialog inaccurate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Inaccurate location!", shadowOf(inaccurate).getTitle().toString());

        fix(59.4, 18.1, 30);
        // Retrying after a 30 m fix goes on to the add.
        inaccurate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        connectWifi(NEW);
        waitSeconds(5);
        assertEquals("Add successful!", toast());
    }

    @Test
    public void addingANetworkThatIsAlreadySharedIsRefused() throws Exception {
        TabActivity tabs = accountTab(true);
        int other = backend.addUser("other@example.com", "secret1", null, false);
        // Another user already shares NEW, so the server refuses it.
        backend.addWifi(other, NEW, "x", "WPA/WPA2", "1", "1", "NewNet");
        AddWifiActivity add = addWifiScreen(tabs);
        connectWifi(NEW);
        waitSeconds(5);
        assertEquals("This wifi is already registered by another user!", toast());
        // Nothing is stored locally after a refusal, yet the screen still closes.
        assertNull(localWifi(NEW));
        assertTrue(add.isFinishing());
    }

    @Test
    public void aNetworkThatNeverConnectsCannotBeAdded() throws Exception {
        AddWifiActivity add = addWifiScreen(accountTab(true));
        // No connect happens within 19 seconds, so the add gives up: nothing reaches the backend
        // and the screen stays open.
        waitSeconds(19);
        assertEquals("Goofii is unable to add this network!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(backend.wifi(NEW));
        assertFalse(add.isFinishing());
    }

    @Test
    public void accountTabListsTheSharedNetworksAndTheEmail() throws Exception {
        // Two failed connects recorded before the sign-in show up as a red title on Mine's row.
        recordConnect(MINE, "failed");
        recordConnect(MINE, "failed");
        TabActivity tabs = accountTab(true);
        assertEquals("me@example.com", tabs.accountFragment.signedInAs.getText().toString());
        assertEquals(app.getResources().getColor(R.color.Red),
                ((TextView) row(tabs, "Mine").findViewById(R.id.account_listviewTitle)).getCurrentTextColor());

        // A second, empty account with isFbUser set: the list shows the no-wifis message as its
        // third row, and both account buttons are invisible.
        backend.clear();
        signIn("fb@example.com", false);
        prefs().edit().putBoolean("isFbUser", true).commit();
        TabActivity empty = start(TabActivity.class);
        assertEquals("You are not sharing any wifis!", text(rows(empty.accountFragment.userWifiList).get(2), R.id.listview_message_text));
        assertEquals(View.INVISIBLE, empty.accountFragment.changePassButton.getVisibility());
        assertEquals(View.INVISIBLE, empty.accountFragment.changeEmailButton.getVisibility());

        // Contact support opens a chooser that wraps an ACTION_SEND intent.
        tap(empty.accountFragment.contactSupport);
        Intent chooser = next(empty);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() throws Exception {
        TabActivity tabs = accountTab(true);
        int[] fields = {R.id.changepass_oldpass, R.id.changepass_newpass, R.id.changepass_repeat};
        // Each try pairs with the toast at the same index: an empty field, a mismatch, a
        // 4-character password, a wrong old password, then success. Only the last one changes the
        // backend.
        String[][] tries = {{"secret1", "", "newpass"}, {"secret1", "newpass", "newpazz"}, {"secret1", "abcd", "abcd"},
                {"wrong", "newpass", "newpass"}, {"secret1", "newpass", "newpass"}};
        String[] toasts = {"Please fill in all fields!", "Passwords does not match!", "Password is too short!",
                "Old password is incorrect!", "Password changed!"};
        for (int i = 0; i < tries.length; i++) {
            tap(tabs.accountFragment.changePassButton);
            Dialog dialog = ShadowDialog.getLatestDialog();
            fill(dialog, fields, tries[i]);
            tap(dialog.findViewById(R.id.changepass_change));
            assertEquals(toasts[i], toast());
        }
        assertEquals("newpass", backend.passwordOf("me@example.com"));
    }

    @Test
    public void changeEmailChecksTheFieldsAndTheServersAnswers() throws Exception {
        TabActivity tabs = accountTab(true);
        backend.addUser("taken@example.com", "secret1", null, false);
        int[] fields = {R.id.changeemail_newemail, R.id.changeemail_newemail_repeat, R.id.changeemail_pass};
        // Tries again pair with toasts by index: an empty password, mismatched addresses, an
        // address without @, a wrong password, an address another account uses, then success.
        String[][] tries = {{"new@example.com", "new@example.com", ""}, {"new@example.com", "neu@example.com", "secret1"},
                {"new-at-example", "new-at-example", "secret1"}, {"new@example.com", "new@example.com", "wrong"},
                {"taken@example.com", "taken@example.com", "secret1"}, {"new@example.com", "new@example.com", "secret1"}};
        String[] toasts = {"Please fill in all fields!", "E-mail addresses does not match!", "E-mail address is not valid!",
                "Password or old e-mail address is incorrect!", "There is already an account associated with this E-mail address!",
                "E-mail changed!"};
        for (int i = 0; i < tries.length; i++) {
            tap(tabs.accountFragment.changeEmailButton);
            Dialog dialog = ShadowDialog.getLatestDialog();
            fill(dialog, fields, tries[i]);
            tap(dialog.findViewById(R.id.changeemail_change));
            assertEquals(toasts[i], toast());
        }
        // A successful change updates the label, the stored email preference and the backend's
        // account, whose password stays the same.
        assertEquals("new@example.com", tabs.accountFragment.signedInAs.getText().toString());
        assertEquals("new@example.com", prefs().getString("email", null));
        assertEquals("secret1", backend.passwordOf("new@example.com"));
    }

    @Test
    public void aRowsWifiPasswordChangesOnlyInRange() throws Exception {
        // Out of range, the change is refused with a toast before any dialog opens.
        TabActivity tabs = accountTab(true);
        View row = row(tabs, "Mine");
        tapRow(tabs.accountFragment.userWifiList, row);
        tap(row.findViewById(R.id.account_listview_select_button));
        assertEquals("You have to be in range of the wifi to change its password!", toast());

        scan(network("Mine", MINE, "[WPA2-PSK-CCMP][ESS]", -55));
        // The device joins a different MAC, so the change cannot be confirmed: after 15 seconds it
        // fails and the backend keeps the old password.
        connectWifi("aa:00:00:00:00:09");
        changeRowsPassword(row, "wrong1");
        waitSeconds(15);
        assertEquals("Could not connect to wifi!", toast());
        assertEquals("mine", new EncryptionHelper().decrypt(backend.wifi(MINE).get("password")));

        changeRowsPassword(row, "changed1");
        connectWifi(MINE);
        waitSeconds(5);
        assertEquals("Wifi password changed!", toast());
        assertEquals("changed1", new EncryptionHelper().decrypt(backend.wifi(MINE).get("password")));
        // A confirmed change also resets the row's local failure count to "0".
        assertEquals("0", localWifi(MINE).getFailed_connections());
    }

    private static void changeRowsPassword(View row, String password) {
        tap(row.findViewById(R.id.account_listview_select_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, new int[]{R.id.createdialog_wifi_password}, password);
        tap(dialog.findViewById(R.id.create_wifi_pass_connect_button));
    }

    @Test
    public void aPasswordChangeThatEndsAfterTheScreenIsLeftStillClearsTheFailures() throws Exception {
        recordConnect(MINE, "failed");
        recordConnect(MINE, "failed");
        TabActivity tabs = accountTab(true);
        scan(network("Mine", MINE, "[WPA2-PSK-CCMP][ESS]", -55));
        View row = row(tabs, "Mine");
        tapRow(tabs.accountFragment.userWifiList, row);
        changeRowsPassword(row, "changed1");
        // The screen is left before the connect completes, yet the change is still stored and the
        // failures cleared.
        leave(tabs);
        connectWifi(MINE);
        waitSeconds(5);
        assertEquals("changed1", new EncryptionHelper().decrypt(backend.wifi(MINE).get("password")));
        assertEquals("0", localWifi(MINE).getFailed_connections());
    }

    @Test
    public void aLongNamedRowKeepsItsWholeNameAndItsOwnLabel() throws Exception {
        String name = "The Long Shared Network";
        recordConnect(MINE, "failed");
        recordConnect(MINE, "failed");
        TabActivity tabs = accountTab(true, name);
        ListView list = tabs.accountFragment.userWifiList;
        View mine = row(tabs, "Mine");
        assertEquals("Confirm", text(mine, R.id.account_listview_select_button));
        // The row is found by the name's first 18 characters.
        View row = row(tabs, name.substring(0, 18));
        // Recycling Mine's view, whose button reads Confirm, for the long-named row must relabel
        // the button rather than keep Mine's text.
        View recycled = list.getAdapter().getView(list.getPositionForView(row), mine, list);
        assertEquals("Change password", text(recycled, R.id.account_listview_select_button));

        scan(network(name, "aa:00:00:00:01:00", "[ESS]", -55));
        row = row(tabs, name.substring(0, 18));
        tapRow(list, row);
        tap(row.findViewById(R.id.account_listview_select_button));
        // The configured network uses the full, quoted name as its SSID.
        assertEquals("\"" + name + "\"", wifiManager().getConfiguredNetworks().get(0).SSID);
        connectWifi("aa:00:00:00:01:00");
        waitSeconds(5);
        assertEquals("Wifi password changed!", toast());
        // The backend keeps the full name after the change.
        assertEquals(name, backend.wifi("aa:00:00:00:01:00").get("name"));
    }

    @Test
    public void deletingARowAsksThenRemovesItFromTheListAndTheMap() throws Exception {
        TabActivity tabs = accountTab(true);
        // The one shared network starts with one marker.
        assertEquals(1, tabs.mapFragment.mMap.getMarkers().size());
        View row = row(tabs, "Mine");
        tapRow(tabs.accountFragment.userWifiList, row);
        tap(row.findViewById(R.id.account_listview_delete_button));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
        // Confirming the dialog removes the wifi from the backend, the list and the map.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Wifi deleted!", toast());
        assertNull(backend.wifi(MINE));
        assertNull(row(tabs, "Mine"));
        assertEquals(0, tabs.mapFragment.mMap.getMarkers().size());
    }

}
