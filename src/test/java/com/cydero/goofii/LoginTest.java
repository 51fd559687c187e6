/*
 * Tests sign-in by e-mail, the forgot-password dialog and Facebook sign-up on the login screens,
 * with users created on the BackendStub. Each test drives a screen through AppTest's type and tap
 * helpers. It then checks the next started activity, the latest toast or dialog, and the login
 * values the app wrote to the "preferences" file.
 */
package com.cydero.goofii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign in, forgot password and Facebook sign-in, against the backend stand-in. */
public class LoginTest extends AppTest {

    /**
     * Starts a fresh LoginActivity on each call, so a second call opens another screen and leaves
     * the first in place.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        tap(login.findViewById(R.id.loginscreen_login_button));
        return login;
    }

    @Test
    public void signInStoresTheLoginAndOpensTheTabScreen() {
        int id = backend.addUser("ann@example.com", "secret1", null, true);
        LoginActivity login = login("ann@example.com", "secret1");

        // The started intent is read from the login screen's shadow; it must target TabActivity
        // and carry justLoggedIn.
        Intent tabs = next(login);
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(tabs.getBooleanExtra("justLoggedIn", false));
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("loggedIn", false));
        assertEquals("ann@example.com", prefs.getString("email", null));
        assertEquals(id, prefs.getInt("userId", 0));
        assertTrue(prefs.getBoolean("isPremium", false));
        assertFalse(prefs.getBoolean("isFbUser", true));
        assertFalse(prefs.getBoolean("isSuperUser", true));
        // The app stores the token as an int while tokenOf gives text, so the int is turned back
        // into a string for the comparison.
        assertEquals(backend.tokenOf(id), Integer.toString(prefs.getInt("token", -1)));
    }

    @Test
    public void wrongPasswordUnreachableServerAndCancel() {
        backend.addUser("ann@example.com", "secret1", null, false);
        LoginActivity login = login("ann@example.com", "wrong");
        assertEquals("E-mail or password incorrect!", toast());
        // A refused password leaves the user on the screen, with no activity started.
        assertNull(next(login));

        String api = System.getProperty("goofii.api");
        // Points the goofii.api property at port 1 on localhost, where the test expects the
        // request to fail; the finally block puts the old value back for later tests.
        System.setProperty("goofii.api", "http://localhost:1/api/");
        try {
            login("ann@example.com", "secret1");
            assertEquals("Failed to connect to server, check your internet connection and try again.", toast());
        } finally {
            System.setProperty("goofii.api", api);
        }
        assertFalse(prefs().getBoolean("loggedIn", false));

        // Cancel is tapped on the first login screen, the one from the wrong-password attempt.
        tap(login.findViewById(R.id.loginscreen_cancel_button));
        assertEquals(LoginOrCreateActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordChecksTheFieldAndTheServersAnswer() {
        backend.addUser("ann@example.com", "secret1", null, false);
        LoginActivity login = start(LoginActivity.class);
        String[] toasts = {"Enter e-mail for the account of which you forgot your password!",
                "No account with this e-mail found, make sure you entered the e-mail correctly!"};
        String[] emails = {"", "nobody@example.com"};
        // Round 0 types an empty e-mail and round 1 an unknown one; each round opens a new dialog
        // and expects the matching toast.
        for (int i = 0; i < 2; i++) {
            tap(login.findViewById(R.id.loginscreen_forgotbutton));
            Dialog dialog = ShadowDialog.getLatestDialog();
            type(dialog, emails[i]);
            tap(dialog.findViewById(R.id.reset_pass_button));
            assertEquals(toasts[i], toast());
        }

        // Only the registered e-mail gets the "Success!" alert.
        tap(login.findViewById(R.id.loginscreen_forgotbutton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, "ann@example.com");
        tap(dialog.findViewById(R.id.reset_pass_button));
        assertEquals("Success!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void type(Dialog dialog, String email) {
        ((android.widget.EditText) dialog.findViewById(R.id.forgot_pass_email)).setText(email);
    }

    /** Opens a Facebook session for Fay on the start screen and agrees to the terms it shows. */
    private LoginOrCreateActivity facebookSignUp() {
        LoginOrCreateActivity start = start(LoginOrCreateActivity.class);
        Session.openForUser("1001", "Fay Book", "fay@example.com");
        // idle() delivers the session change to the start screen, which the next lines expect to
        // have started TermsActivity.
        idle();

        Intent termsIntent = next(start);
        assertEquals(TermsActivity.class.getName(), termsIntent.getComponent().getClassName());
        // The terms screen is started with the very intent that was captured. Its result intent is
        // then handed back to the start screen with RESULT_OK, as when the terms screen returns
        // after agreement.
        TermsActivity terms = start(TermsActivity.class, termsIntent);
        tap(terms.findViewById(R.id.agree_button));
        shadowOf(start).receiveResult(termsIntent, Activity.RESULT_OK, shadowOf(terms).getResultIntent());
        idle();
        return start;
    }

    @Test
    public void facebookSignInOfANewUserAgreesToTheTermsThenSignsIn() {
        LoginOrCreateActivity start = facebookSignUp();
        assertEquals(TabActivity.class.getName(), next(start).getComponent().getClassName());
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertTrue(prefs().getBoolean("isFbUser", false));
        assertTrue(start.isFinishing());
    }

    @Test
    public void aFacebookSignUpTheServerRefusesIsToldAndCanBeTriedAgain() {
        backend.addUser("fay@example.com", "secret1", null, false);
        LoginOrCreateActivity start = facebookSignUp();
        assertEquals("Something went wrong, try again!", toast());
        assertFalse(start.pDialog.isShowing());
        // With doItOnce back to false, no progress dialog showing and no login stored, the test
        // takes the sign-up as ready to be tried again.
        assertFalse(start.doItOnce);
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void facebookButtonAloneDoesNotSignIn() {
        LoginOrCreateActivity start = start(LoginOrCreateActivity.class);
        // Tapping the button without a session opened by the test leaves the active session
        // closed, so no screen is started and the start screen stays.
        tap(start.findViewById(R.id.fb_login_button));
        assertTrue(Session.getActiveSession().isClosed());
        assertNull(next(start));
        assertFalse(start.isFinishing());
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

}
