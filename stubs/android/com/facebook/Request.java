// Stand-in for the Facebook SDK (Facebook can't be reached here): the "me" request answers the
// user of an opened session (or null), posted to the main thread so it arrives asynchronously.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public final class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request() {
    }

    /**
     * Unlike the SDK, no Graph call is made; the session's user is returned.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final GraphUser user = session != null ? session.getUser() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }
}
