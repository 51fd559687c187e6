// Stand-in for the Facebook SDK (Facebook can't be reached here): keeps the activity's callback
// registered from construction until onDestroy; the other lifecycle calls do nothing.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {

    private static final List<UiLifecycleHelper> LIVE = new ArrayList<UiLifecycleHelper>();

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
        LIVE.add(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /**
     * Ignored here, while the SDK passes the result to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        LIVE.remove(this);
    }

    /** Calls every live helper's callback; a copy is walked so callbacks may add or remove helpers. */
    static void dispatch(Session session, SessionState state, Exception exception) {
        for (UiLifecycleHelper helper : new ArrayList<UiLifecycleHelper>(LIVE)) {
            if (helper.callback != null) {
                helper.callback.call(session, state, exception);
            }
        }
    }
}
