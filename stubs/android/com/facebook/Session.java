// Stand-in for the Facebook SDK (Facebook can't be reached here): one active session, opened
// only by openForUser (a test's own call); a sign-in attempt from the LoginButton always fails.
package com.facebook;

import com.facebook.model.GraphUser;

import java.io.IOException;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;

    private SessionState state = SessionState.CREATED;
    private GraphUser user;

    /**
     * Unlike the SDK, there is no public constructor; only openForUser and failSignIn make
     * sessions.
     */
    private Session() {
    }

    public static Session getActiveSession() {
        return active;
    }

    /** Replaces the active session; setActiveSession(null) resets between tests. No callbacks run. */
    public static void setActiveSession(Session session) {
        active = session;
    }

    /**
     * Makes a new OPENED active session holding this user (email may be null) and calls the
     * callbacks of the live UiLifecycleHelpers with (session, OPENED, null).
     */
    public static Session openForUser(String id, String name, String email) {
        Session session = new Session();
        session.state = SessionState.OPENED;
        session.user = new GraphUser(id, name, email);
        active = session;
        UiLifecycleHelper.dispatch(session, SessionState.OPENED, null);
        return session;
    }

    /**
     * A sign-in attempt (what the LoginButton does when tapped): the active session, created if
     * there is none, ends CLOSED and the live helpers' callbacks get (session, CLOSED, exception).
     */
    public static void failSignIn() {
        Session session = active;
        if (session == null) {
            session = new Session();
            active = session;
        }
        session.state = SessionState.CLOSED;
        session.user = null;
        UiLifecycleHelper.dispatch(session, SessionState.CLOSED,
                new IOException("Facebook can't be reached"));
    }

    /**
     * Only OPENED counts as open here, while the SDK also counts OPENED_TOKEN_UPDATED.
     */
    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    /** The signed-in user while OPENED, otherwise null. */
    GraphUser getUser() {
        return state.isOpened() ? user : null;
    }
}
