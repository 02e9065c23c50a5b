/*
 * Holds the static helpers shared by the Robolectric tests and StartApp. reset() sends paused-mode
 * AsyncTasks to a counting single-thread executor, and settle() alternates idling the main looper
 * with reading that counter, so a caller can wait until background work and its posted results are
 * done. start() runs an activity through its full launch and keeps its controller, which back()
 * later drives through a restart.
 */
package com.evvirio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.UserState;
import com.evvirio.stub.ApiStandIn;
import com.facebook.Request;
import com.facebook.Session;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests and the start command share: waiting for the app's work, and starting screens as Android does. */
public final class TestSupport {
    private TestSupport() { }

    /** Runs AsyncTasks one at a time, as their default executor does, counting those not yet done; reset() installs it. */
    private static final AtomicInteger pending = new AtomicInteger();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The count rises before the hand-off and falls in finally, so a task that throws still counts
     * as done and settle() does not wait on it.
     */
    public static final Executor COUNTING = task -> {
        pending.incrementAndGet();
        worker.execute(() -> {
            try { task.run(); } finally { pending.decrementAndGet(); }
        });
    };

    /** Call before each test: the stand-in's data as shipped, the app's static state as at a first start, logged out. */
    public static void reset() {
        ApiStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(COUNTING);
        // A finger on the screen puts a device in touch mode; lists then keep their scroll position.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        NetworkHelper.setToken("");
        UserState.isLoggedIn = false;
        UserState.messageCount = 0;
        AppState.appLaunchedExternally = false;
        SearchState.currentSearch = null;
        SearchState.recentSearches = null;
        SearchState.currentlySelectedResult = null;
        // These are the Facebook SDK statics the Facebook login path reads; with both null, that
        // path finds no signed-in account.
        Request.signedInUser = null;
        Session.setActiveSession(null);
    }

    /** Logs a stand-in user in as a successful login leaves the app: token stored and in use. */
    public static void logIn(String user) {
        // The token goes to the shared preferences, where screens and alarms read it back, and to
        // NetworkHelper for requests made now; commit() writes synchronously, so the next screen
        // started already sees it.
        String token = ApiStandIn.token(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("evvirio_settings", Context.MODE_PRIVATE)
                .edit().putString("user_token", token).commit();
        NetworkHelper.setToken(token);
        UserState.isLoggedIn = true;
    }

    /** Runs the main looper until the app's AsyncTasks have finished and their results are shown. */
    public static void settle() {
        // Gives up quietly after 20 seconds, so a task that never ends makes the test fail on its
        // assertions rather than hang.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only two zero counts in a row, one before and one after a 300 ms advance of the
            // looper clock, end the wait, because delayed posts may start new tasks.
            if (pending.get() == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                if (pending.get() == 0)
                    return;
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Starts the activity that an intent names, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name an explicit component, and an unknown class becomes
            // IllegalArgumentException; setup() takes the activity through create, start, resume
            // and visible.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            T activity = controller.get();
            controllers.put(activity, controller);
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Weak keys let finished activities be collected; back() works only on an activity that
     * start() registered here.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Comes back with Back to a screen that was left for the one it started: it stops, then restarts. */
    public static void back(Activity to) {
        controllers.get(to).pause().stop().restart().resume();
        settle();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity() removes the intent it returns, so a second call sees the launch
        // after it, if any.
        return start(shadowOf(from).getNextStartedActivity());
    }
}
