package com.evvirio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.UserState;
import com.evvirio.stub.ApiStandIn;
import com.facebook.Request;
import com.facebook.Session;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests and the start command share: waiting for the app's work, and starting screens as Android does. */
public final class TestSupport {
    private TestSupport() { }

    /** Call before each test: the stand-in's data as shipped, the app's static state as at a first start, logged out. */
    public static void reset() {
        ApiStandIn.reset();
        NetworkHelper.setToken("");
        UserState.isLoggedIn = false;
        UserState.messageCount = 0;
        AppState.appLaunchedExternally = false;
        SearchState.currentSearch = null;
        SearchState.recentSearches = null;
        SearchState.currentlySelectedResult = null;
        Request.signedInUser = null;
        Session.setActiveSession(null);
    }

    /** Logs a stand-in user in as a successful login leaves the app: token stored and in use. */
    public static void logIn(String user) {
        String token = ApiStandIn.token(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("evvirio_settings", Context.MODE_PRIVATE)
                .edit().putString("user_token", token).commit();
        NetworkHelper.setToken(token);
        UserState.isLoggedIn = true;
    }

    /** Runs the main looper until the app's AsyncTasks have finished and their results are shown. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
                    return;
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Starts the activity that an intent names, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }
}
