// Stand-in for the Facebook SDK 3 Graph request: the "me" request answers on the main thread with
// the user that a test set in signedInUser, or with an error when there is none.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** The Facebook account signed in on the stand-in; only a test sets it. */
    public static GraphUser signedInUser;

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) { this.callback = callback; }

    /**
     * The session argument is ignored here, unlike the SDK, which sends the request with that
     * session's access token.
     */
    public static Request newMeRequest(Session session, GraphUserCallback callback) { return new Request(callback); }

    public void executeAsync() {
        final GraphUser user = signedInUser;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new Response(user == null ? new FacebookRequestError("no Facebook account") : null));
            }
        });
    }
}
