/*
 * Drives the account screens in Robolectric against ApiStandIn: email and Facebook login, the
 * login screen's links and offline exit, the home screen, logout and the favorites list. Each test
 * begins from TestSupport.reset(), logged out with the shipped data, and reaches screens either by
 * clicking and following the started activity or by starting them directly. The helpers find views
 * by id or by exact visible label, and click() always settles, so toasts and list contents are
 * final before the assertions.
 */
package com.evvirio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;
import com.evvirio.app.activities.checkin.HttpUtility;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.UserState;
import com.evvirio.stub.ApiStandIn;
import com.facebook.Request;
import com.facebook.model.GraphUser;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void loginRefusesBadInputThenLogsInWithTheStoredRegistrationId() {
        // Built through its own controller rather than TestSupport.start(), so the test can pause
        // search before login and resume it afterwards, as happens when login finishes on top of
        // it.
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        TestSupport.settle();
        search.get().findViewById(R.id.loginButton).performClick();
        search.pause();
        LoginActivity login = TestSupport.next(search.get());
        // A registration id is already stored once the login screen is up; the assertion message
        // shows its value if the prefix differs.
        String regId = prefs().getString("registration_id", "");
        assertTrue(regId, regId.startsWith("stand-in-registration-"));

        type(login, R.id.username, "anna@example.com");
        type(login, R.id.password, "wrong");
        // A wrong password shows the mismatch toast and clears only the password field.
        click(login, "Log In");
        assertEquals("The email and password provided do not match.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(login, R.id.password));

        // A fresh login screen prefills the username from the last attempt, so it is the empty
        // password that brings up the missing-input toast.
        login = TestSupport.start(new Intent(app, LoginActivity.class));
        assertEquals("anna@example.com", text(login, R.id.username));
        click(login, "Log In");
        assertEquals("You must enter an email and password.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.password, "anna123");
        click(login, "Log In");
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertFalse(prefs().getString("user_token", "").isEmpty());
        // ApiStandIn keeps the id that the login sent, and it must equal the stored one.
        assertEquals(regId, ApiStandIn.mobileId("AnnaB"));

        // After login, the resumed search screen swaps the login button for the home button, and
        // home then shows the user's three favorites.
        search.resume();
        assertNull(search.get().findViewById(R.id.loginButton));
        search.get().findViewById(R.id.homeButton).performClick();
        assertEquals("3", text(TestSupport.next(search.get()), R.id.favoriteCount));
    }

    @Test
    public void loginLinksOpenTheirPagesAndOfflineTheScreenCloses() {
        LoginActivity login = TestSupport.start(new Intent(app, LoginActivity.class));
        click(login, "Forgot password?");
        assertEquals("https://partsyard.example/account/resetrequest", shadowOf(login).getNextStartedActivity().getDataString());
        click(login, "No account? Sign up");
        assertEquals("https://partsyard.example/account/login", shadowOf(login).getNextStartedActivity().getDataString());

        // With no active network, the login screen toasts and finishes during its own start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login = TestSupport.start(new Intent(app, LoginActivity.class));
        assertEquals("A network connection is required for accessing your account.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginFailsWithoutAccountOrEmailAndLogsInTheStandInUser() {
        LoginActivity login = TestSupport.start(new Intent(app, LoginActivity.class));
        // A Facebook login fails with one toast when there is no signed-in user and with another
        // when that user's email property is null; only a user with an email logs in.
        click(login, "Log In with Facebook");
        assertEquals("Login failed: no Facebook account", ShadowToast.getTextOfLatestToast());
        assertFalse(UserState.isLoggedIn);

        Request.signedInUser = user(null);
        click(login, "Log In with Facebook");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem logging you in with Facebook."));
        assertFalse(UserState.isLoggedIn);

        Request.signedInUser = user("anna@example.com");
        click(login, "Log In with Facebook");
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        // Starting home directly shows that a Facebook login leaves the same logged-in state as an
        // email login.
        HomeActivity home = TestSupport.start(new Intent(app, HomeActivity.class));
        assertEquals("3", text(home, R.id.favoriteCount));
    }

    @Test
    public void homeShowsCountsOpensItsScreensAndLoggedOutGoesToSearch() {
        // Two recent searches are stored as JSON before home starts, which gives the count of 2
        // asserted below.
        prefs().edit().putString("recent_searches", "[{\"yearStart\":1990,\"yearEnd\":2000},{\"makeId\":15}]").commit();
        HomeActivity home = TestSupport.start(new Intent(app, HomeActivity.class));
        // While logged out, home sends the user to search and finishes at once.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());

        TestSupport.logIn("AnnaB");
        home = TestSupport.start(new Intent(app, HomeActivity.class));
        assertEquals("2", text(home, R.id.recentSearchCount));
        assertEquals("3", text(home, R.id.favoriteCount));
        assertEquals("1", text(home, R.id.messageCount));
        // Each pair is a button label and the simple name of the activity it must start; each
        // getNextStartedActivity() call consumes its intent, so every round sees only its own.
        for (String[] b : new String[][] {{"Recent Searches", "RecentSearchesActivity"}, {"Messages", "InboxActivity"}, {"Favorites", "FavoritesActivity"}}) {
            click(home, b[0]);
            assertEquals("com.evvirio.app.activities." + b[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutChecksOutClearsTheLoginAndRestartsAtSearch() {
        TestSupport.logIn("AnnaB");
        HomeActivity home = TestSupport.start(new Intent(app, HomeActivity.class));
        // Checks in through HttpUtility, then writes the same local state the app keeps after a
        // check-in, so logout has a check-in to end.
        assertEquals("true", HttpUtility.GET("https://yards.example/api/mobile/Location/GetCheckinLocation/?Locationid=1", home));
        prefs().edit().putString("is_checked_in", "1").putString("last_checkin", "{\"locationId\":\"1\"}").commit();
        assertEquals(Integer.valueOf(1), ApiStandIn.checkedIn("AnnaB"));

        click(home, "Log Out");
        assertNull(ApiStandIn.checkedIn("AnnaB"));
        assertEquals("", prefs().getString("user_token", null));
        assertEquals("0", prefs().getString("is_checked_in", null));
        assertFalse(UserState.isLoggedIn);
        // peek leaves the intent queued for TestSupport.next(), and the clear-task flag means the
        // home screen does not stay on the back stack.
        Intent next = shadowOf(home).peekNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SearchActivity search = TestSupport.next(home);
        assertNotNull(search.findViewById(R.id.loginButton));
        assertNull(search.findViewById(R.id.homeButton));
    }

    @Test
    public void favoritesListOpensAndDeletesBySwipeAndSaysWhenEmpty() {
        FavoritesActivity closed = TestSupport.start(new Intent(app, FavoritesActivity.class));
        assertTrue(closed.isFinishing());

        TestSupport.logIn("AnnaB");
        FavoritesActivity favs = TestSupport.start(new Intent(app, FavoritesActivity.class));
        ListView list = favs.findViewById(R.id.favorites);
        assertEquals(3, list.getCount());
        // Row 1 must show the second favorite's name and the same Bitmap object that its
        // SearchResult holds.
        assertEquals("2004 Honda Civic", text(list.getChildAt(1), R.id.vehicleName));
        Bitmap thumb = ((SearchResult) list.getItemAtPosition(1)).bitmap;
        assertNotNull(thumb);
        assertSame(thumb, ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.vehicleThumb)).getDrawable()).getBitmap());

        // Opening a row starts the detail screen and records the chosen result in SearchState.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(VehicleDetailActivity.class.getName(), shadowOf(favs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(121, SearchState.currentlySelectedResult.id);

        // A swipe across row 0 asks for confirmation, and the negative button leaves both the list
        // and ApiStandIn unchanged.
        swipe(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete Favorite", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertEquals(3, list.getCount());
        assertEquals(3, ApiStandIn.favorites("AnnaB").size());

        // Confirming the swipe on row 1 removes that favorite from ApiStandIn and from the list,
        // and the other two ids stay in order.
        swipe(list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(Arrays.asList(103, 128), ApiStandIn.favorites("AnnaB"));
        assertEquals(2, list.getCount());

        // A second user with no favorites gets the empty-list toast.
        TestSupport.logIn("CaraC");
        TestSupport.start(new Intent(app, FavoritesActivity.class));
        assertEquals("You have no saved favorites.", ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("evvirio_settings", Context.MODE_PRIVATE);
    }

    /**
     * Looks up by id under any view, so it works on list rows as well as on whole screens.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * The label must match a view's whole text exactly and be present on screen; the first match
     * in depth-first order is clicked.
     */
    private static void click(Activity a, String label) {
        find(a.getWindow().getDecorView(), label).performClick();
        TestSupport.settle();
    }

    /**
     * A view that matches is returned before its children are searched, and null means nothing in
     * the subtree matched.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null)
                return found;
        }
        return null;
    }

    /** A finger drags the row across most of the list's width, slowly, and lifts. */
    private static void swipe(ListView list, int position) {
        // getChildAt counts only the rows on screen, so the position must be visible.
        View row = list.getChildAt(position);
        // The finger stays at the row's vertical center and moves from x=10 in eight 50 ms steps
        // to 10 plus 80% of the list width; on a 480-pixel list the first step is at 58 and the
        // lift at 394, 450 ms after the touch.
        float y = row.getTop() + row.getHeight() / 2f, width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 8; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 10 + width * 0.8f * i / 8, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 10 + width * 0.8f, y, 0));
        // Advancing the clock one second lets the posts that follow the swipe run, including the
        // one that shows the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Only getProperty("email") returns the given value; every other property is null, and the
     * name and id are fixed.
     */
    private static GraphUser user(final String email) {
        return new GraphUser() {
            public Object getProperty(String name) { return "email".equals(name) ? email : null; }
            public String getName() { return "Anna B"; }
            public String getFirstName() { return "Anna"; }
            public String getLastName() { return "B"; }
            public String getId() { return "fb-1"; }
        };
    }
}
