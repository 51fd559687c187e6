/*
 * Checks the first screens in Robolectric through shared preferences and the intents they launch:
 * LoginOrCreateActivity choosing between the tutorial, the tab screen and its own buttons,
 * TutorialActivity's page dots and closing button, and TabActivity's tabs, map search and tutorial
 * menu item. Each test sets the preference it depends on before starting the screen.
 */
package com.cydero.goofii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The start screen, the tutorial and the tab screen. */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTutorialOnceThenTheStartScreen() {
        // Without showTutorial the first start opens the tutorial; the second start, with no
        // preference changed by the test, shows the start screen instead.
        prefs().edit().remove("showTutorial").commit();
        LoginOrCreateActivity first = start(LoginOrCreateActivity.class);
        assertEquals(TutorialActivity.class.getName(), next(first).getComponent().getClassName());

        LoginOrCreateActivity second = start(LoginOrCreateActivity.class);
        assertNull(next(second));
        assertFalse(second.isFinishing());
        assertEquals(View.VISIBLE, second.findViewById(R.id.start_singin).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.start_signup).getVisibility());
        assertEquals("Log in with Facebook", ((Button) second.findViewById(R.id.fb_login_button)).getText().toString());
    }

    @Test
    public void signedInUserGoesStraightToTheTabScreen() {
        // A stored loggedIn flag skips the start screen and finishes it, so going back does not
        // return to it.
        prefs().edit().putBoolean("loggedIn", true).commit();
        LoginOrCreateActivity start = start(LoginOrCreateActivity.class);
        assertEquals(TabActivity.class.getName(), next(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void tutorialDotsFollowThePageAndContinueCloses() {
        TutorialActivity tutorial = start(TutorialActivity.class);
        // Index 2 is the third page: its dot is active, the first dot inactive, and the button
        // reads Continue.
        tutorial.mViewPager.setCurrentItem(2);
        idle();
        assertEquals(R.drawable.pageindicator_inactive, dot(tutorial, R.id.tutorial_indicator_1));
        assertEquals(R.drawable.pageindicator_active, dot(tutorial, R.id.tutorial_indicator_3));
        assertEquals("Continue", tutorial.continueButton.getText().toString());
        tap(tutorial.continueButton);
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Reads the drawable resource an indicator image was made from, so active and inactive dots
     * compare by resource id.
     */
    private static int dot(TutorialActivity tutorial, int id) {
        return shadowOf(((ImageView) tutorial.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabScreenSwitchesFragmentsAndOpensTheTutorialToDismiss() {
        signIn("tabs@example.com", true);
        TabActivity tabs = start(TabActivity.class);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.map_container).getVisibility());
        assertTrue(tabs.mapFragment.isVisible());

        // Only the map tab shows map_container; the other tabs hide it and swap their fragments.
        tap(tabs.findViewById(R.id.tab_available));
        assertEquals(View.GONE, tabs.findViewById(R.id.map_container).getVisibility());
        assertTrue(tabs.availableFragment.isVisible());
        assertFalse(tabs.accountFragment.isVisible());

        tap(tabs.findViewById(R.id.tab_account));
        assertTrue(tabs.accountFragment.isVisible());
        assertFalse(tabs.availableFragment.isVisible());

        tap(tabs.findViewById(R.id.tab_map));
        tabs.mapFragment.searchField.setText("Stockholm");
        // A search clears the field afterwards.
        tap(tabs.findViewById(R.id.mapFragmentSearchButton));
        assertEquals("", tabs.mapFragment.searchField.getText().toString());

        // The tutorial opened from the tab screen carries fromTab, and with it the button reads
        // Dismiss instead of Continue.
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.action_tutorial));
        Intent tutorialIntent = next(tabs);
        assertTrue(tutorialIntent.getBooleanExtra("fromTab", false));
        TutorialActivity tutorial = start(TutorialActivity.class, tutorialIntent);
        assertEquals("Dismiss", tutorial.continueButton.getText().toString());
    }

}
