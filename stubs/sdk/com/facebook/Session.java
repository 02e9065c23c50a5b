// Stand-in for the Facebook SDK 3 login session: sign-in is not rebuilt here. Opening a session
// opens it at once with a made-up access token and tells the callback on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) { }

        /**
         * Audience, permissions and login behaviour are dropped here, whereas the SDK keeps them
         * for the login it starts.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) { return this; }

        public OpenRequest setPermissions(List<String> permissions) { return this; }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) { return this; }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private static int tokensIssued;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) { }

    public static Session getActiveSession() { return activeSession; }

    public static void setActiveSession(Session session) { activeSession = session; }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (activeSession == null || activeSession.isClosed())
            activeSession = new Session(activity);
        activeSession.open(callback);
        return activeSession;
    }

    public void openForRead(OpenRequest request) { open(request.callback); }

    private void open(final StatusCallback callback) {
        if (!isOpened()) {
            accessToken = "stand-in-access-token-" + (++tokensIssued);
            state = SessionState.OPENED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> all = new ArrayList<StatusCallback>(callbacks);
                if (callback != null && !all.contains(callback))
                    all.add(callback);
                for (StatusCallback each : all)
                    each.call(Session.this, state, null);
            }
        });
    }

    public boolean isOpened() { return state.isOpened(); }

    public boolean isClosed() { return state.isClosed(); }

    public String getAccessToken() { return accessToken; }

    /**
     * Here closing tells no callback, unlike the SDK, which reports the CLOSED state to the
     * session's callbacks.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) { callbacks.remove(callback); }

    /**
     * Always false here; the SDK uses this call to complete its login flow and returns true when
     * the result was its own.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }
}
