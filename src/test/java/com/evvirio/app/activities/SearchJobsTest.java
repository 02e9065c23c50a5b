/*
 * Robolectric tests cover the search form, the location panel, paging through results, recent
 * searches and the header buttons. Each interaction goes through click, which finds a visible,
 * clickable TextView with the exact label and then settles, or through pick, which selects a
 * spinner position. runSearch clicks Search and takes the ResultsActivity it started. column
 * scrolls a list one row at a time, because a ListView only creates views for rows on screen. It
 * skips the loading row, so reading a results list also loads the later pages. Values kept across
 * app starts are checked by calling TestSupport.reset and opening the screen again.
 */
package com.evvirio.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;
import com.evvirio.stub.ApiStandIn;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SearchJobsTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void formShowsCountsYearsMakesModelsClearsAndKeepsTheBoxes() {
        SearchActivity s = open(SearchActivity.class);
        assertEquals("Search 36 vehicles\nfrom 5 self-service yards!", text(s, R.id.vehicleYardCountText));
        List<String> years = items(s, R.id.searchYearRangeStart);
        // Both year spinners start with "Year" followed by every year from the current one down to
        // 1954.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // For example, if the current year were 2030, that is 77 years plus the "Year" header,
        // 2030 - 1954 + 2 = 78 items.
        assertEquals(year - 1954 + 2, years.size());
        assertEquals(List.of("Year", "" + year), years.subList(0, 2));
        assertEquals("1954", years.get(years.size() - 1));
        assertEquals(years, items(s, R.id.searchYearRangeEnd));
        assertEquals(List.of("Make", "Buick", "Chevrolet", "Chrysler"), items(s, R.id.searchMake).subList(0, 4));
        assertEquals(List.of("Choose a make first"), items(s, R.id.searchModel));

        // Picking make position 7 fills the model spinner with that make's models and shows the
        // clear link.
        pick(s, R.id.searchMake, 7);
        assertEquals(List.of("Model", "Civic", "Accord", "CR-V"), items(s, R.id.searchModel));
        assertEquals(View.VISIBLE, s.findViewById(R.id.clearFormLink).getVisibility());
        // Clear form resets the make, restores the model placeholder, and makes the link INVISIBLE
        // rather than GONE.
        click(s, "Clear form");
        assertEquals("Make", ((AdapterView<?>) s.findViewById(R.id.searchMake)).getSelectedItem());
        assertEquals(List.of("Choose a make first"), items(s, R.id.searchModel));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.clearFormLink).getVisibility());

        click(s, "Only vehicles with images");
        click(s, "Only vehicles with comments");
        TestSupport.reset();  // the next start of the app
        s = open(SearchActivity.class);
        // Both boxes stay ticked after the restart; the next steps show that unticking one is kept
        // as well.
        assertTrue(checked(s, R.id.searchImagesOnly));
        assertTrue(checked(s, R.id.searchCommentsOnly));
        click(s, "Only vehicles with images");
        TestSupport.reset();
        s = open(SearchActivity.class);
        assertFalse(checked(s, R.id.searchImagesOnly));
        assertTrue(checked(s, R.id.searchCommentsOnly));
    }

    @Test
    public void locationPanelSavesAYardOrAZipAndRadiusForTheSearch() {
        SearchActivity s = open(SearchActivity.class);
        View panel = s.findViewById(R.id.locationPopup);
        // The "Location:" label opens the panel; the yard spinner lists "Yard" followed by five
        // yards.
        click(s, "Location:");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(List.of("Yard", "Northside Auto Salvage", "Eastside U-Pull", "Valley Pick & Pull", "Capitol Parts Yard", "Lone Star Yard"),
                items(s, R.id.searchYard));
        click(s, "Save");  // neither a yard nor a zip code: as cancel
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(checked(s, R.id.searchLocation));
        assertEquals("Not Set", text(s, R.id.locationDescription));

        click(s, "Location:");
        // Position 2 is the second yard after the "Yard" header, and only its vehicles come back.
        pick(s, R.id.searchYard, 2);
        click(s, "Save");
        assertEquals("Eastside U-Pull", text(s, R.id.locationDescription));
        assertTrue(checked(s, R.id.searchLocation));
        ResultsActivity r = runSearch(s);
        assertEquals("7 Results", text(r, R.id.headerTitle));
        assertEquals(Set.of("Eastside U-Pull"), yards(r));

        click(s, "Location:");  // unticks
        assertFalse(checked(s, R.id.searchLocation));
        assertEquals("Not Set", text(s, R.id.locationDescription));
        assertEquals("36 Results", text(runSearch(s), R.id.headerTitle));

        click(s, "Location:");
        // Radius position 1 with a zip code is shown as "<zip>, 10 Miles" and covers two yards.
        pick(s, R.id.searchRadius, 1);
        ((EditText) s.findViewById(R.id.searchZipCode)).setText("97201");
        click(s, "Save");
        assertEquals("97201, 10 Miles", text(s, R.id.locationDescription));
        r = runSearch(s);
        assertEquals("19 Results", text(r, R.id.headerTitle));
        assertEquals(Set.of("Eastside U-Pull", "Northside Auto Salvage"), yards(r));
    }

    @Test
    public void resultsShowRowsThumbnailsPagesAndOpenTheTappedVehicle() {
        SearchActivity s = open(SearchActivity.class);
        ResultsActivity r = runSearch(s);
        assertEquals("36 Results", text(r, R.id.headerTitle));
        ListView list = r.findViewById(R.id.searchResults);
        // The first page shows 10 vehicles plus a loading row at position 10.
        assertEquals(11, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("2003 Chevrolet Impala", text(first, R.id.vehicleName));
        assertEquals("Valley Pick & Pull", text(first, R.id.vehicleLocationName));
        assertEquals("Row D20", text(first, R.id.vehicleRowNumber));
        assertEquals("Sep 22 2025", text(first, R.id.vehicleDateAdded));
        Bitmap comingSoon = BitmapFactory.decodeResource(r.getResources(), R.drawable.thumb_comingsoon);
        // sameAs compares pixels: a vehicle with no image shows the coming-soon drawable, and the
        // next row shows its own thumbnail.
        assertTrue(thumb(first).sameAs(comingSoon));
        Bitmap silver = BitmapFactory.decodeFile(System.getProperty("stub.data") + "/images/silver-120.png");
        assertTrue(thumb(list.getChildAt(1)).sameAs(silver));  // 1995 Nissan Sentra's image

        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);  // page 2 is still loading when a row is tapped
        list.setSelection(10);  // scrolled down to the loading row
        TestSupport.settle();
        // The executor stored the page-2 task instead of running it, so exactly one request is
        // pending when the row is tapped.
        assertEquals(1, held.size());
        // Tapping a row while page 2 is still loading still opens that vehicle.
        tapRow(r, R.id.searchResults, 0);
        VehicleDetailActivity detail = TestSupport.next(r);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("2003 Chevrolet Impala"));

        ShadowPausedAsyncTask.overrideExecutor(TestSupport.COUNTING);
        TestSupport.back(r);  // the loading row asks for page 2 again
        // All 36 rows can be read and none repeats, so asking for page 2 again neither duplicates
        // nor skips rows.
        List<String> rows = column(r, R.id.searchResults, -1);
        assertEquals(36, rows.size());
        assertEquals(36, new HashSet<>(rows).size());
    }

    @Test
    public void aPageThatFailedOfflineIsAskedForAgain() {
        ResultsActivity r = runSearch(open(SearchActivity.class));
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) r.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network info is saved so it can be restored once the failure has been
        // produced.
        NetworkInfo online = ((ConnectivityManager) r.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network and ApiStandIn down, the request for page 2 fails.
        network.setActiveNetworkInfo(null);
        ApiStandIn.down(true);
        ((ListView) r.findViewById(R.id.searchResults)).setSelection(10);  // page 2 fails; the shown rows stay
        TestSupport.settle();
        assertFalse(r.isFinishing());

        network.setActiveNetworkInfo(online);
        ApiStandIn.down(false);
        // Back online, scrolling asks for the failed page again, and all 36 distinct vehicles are
        // listed.
        assertEquals(36, new HashSet<>(column(r, R.id.searchResults, -1)).size());
    }

    @Test
    public void searchSendsYearsMakeModelAndBoxesAndShowsNoResults() {
        SearchActivity s = open(SearchActivity.class);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // A year's spinner position is the current year minus it plus one, because 0 is "Year" and
        // 1 is the current year; for 1980 in 2030 that is 51.
        pick(s, R.id.searchYearRangeStart, year - 1980 + 1);
        pick(s, R.id.searchYearRangeEnd, year - 2010 + 1);
        pick(s, R.id.searchMake, 5);  // Ford
        click(s, "Only vehicles with images");
        ResultsActivity r = runSearch(s);
        assertEquals("1 Results", text(r, R.id.headerTitle));
        assertEquals(List.of("1988 Ford Mustang"), names(r));

        click(s, "Clear form");
        click(s, "Only vehicles with images");
        pick(s, R.id.searchMake, 7);  // Honda
        pick(s, R.id.searchModel, 1);  // Civic
        assertEquals(List.of("2020 Honda Civic", "2004 Honda Civic"), names(runSearch(s)));
        click(s, "Only vehicles with comments");
        assertEquals(List.of("2004 Honda Civic"), names(runSearch(s)));

        // Make position 3 has no vehicles: the no-results text shows and the list is empty.
        pick(s, R.id.searchMake, 3);  // Chrysler: no vehicles
        r = runSearch(s);
        assertEquals(View.VISIBLE, r.findViewById(R.id.noResultsFoundText).getVisibility());
        assertEquals(0, ((ListView) r.findViewById(R.id.searchResults)).getCount());
    }

    @Test
    public void recentSearchesKeepTenNewestFirstRerunAndClear() {
        SearchActivity s = open(SearchActivity.class);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Eleven searches, one for each start year from 2000 to 2010; the list keeps only the
        // newest ten, so 2000 drops out.
        for (int y = 2000; y <= 2010; y++) {
            pick(s, R.id.searchYearRangeStart, year - y + 1);
            click(s, "Search");
        }
        // Position 0 puts the start year back to the "Year" header.
        pick(s, R.id.searchYearRangeStart, 0);
        pick(s, R.id.searchMake, 7);
        pick(s, R.id.searchModel, 1);
        click(s, "Only vehicles with comments");
        click(s, "Search");
        click(s, "Clear form");
        click(s, "Only vehicles with comments");
        pick(s, R.id.searchYearRangeStart, year - 2007 + 1);
        // Repeating the 2007 search moves it to the front instead of adding it again, so nothing
        // drops out. The later yard search is new and pushes out 2002, leaving the ten rows
        // asserted below.
        click(s, "Search");  // a repeat
        click(s, "Location:");
        pick(s, R.id.searchYard, 1);
        click(s, "Save");
        click(s, "Search");

        click(s, "Recent Searches");
        RecentSearchesActivity recent = TestSupport.next(s);
        assertEquals(List.of("2007 at Northside Auto Salvage", "2007", "Honda Civic w/ Comments", "2010", "2009", "2008", "2006", "2005",
                "2004", "2003"), column(recent, R.id.recentSearchList, -1));
        tapRow(recent, R.id.recentSearchList, 2);
        assertEquals(List.of("2004 Honda Civic"), names(TestSupport.next(recent)));

        TestSupport.reset();  // the next start, logged in: from the home screen
        TestSupport.logIn("u1");
        HomeActivity home = open(HomeActivity.class);
        // After a restart the home screen shows the stored count of 10.
        assertEquals("10", text(home, R.id.recentSearchCount));
        click(home, "Recent Searches");
        recent = TestSupport.next(home);
        assertEquals("Honda Civic w/ Comments", column(recent, R.id.recentSearchList, -1).get(0));
        click(recent, "Clear recent searches");
        assertEquals(0, ((ListView) recent.findViewById(R.id.recentSearchList)).getCount());
        assertEquals(View.INVISIBLE, recent.findViewById(R.id.clearRecentLink).getVisibility());
        // Clearing stores an empty string under recent_searches in evvirio_settings and hides the
        // clear link.
        assertEquals("", recent.getSharedPreferences("evvirio_settings", 0).getString("recent_searches", null));
    }

    @Test
    public void headerButtonsOpenTheirScreensExceptTheCurrentOne() {
        SearchActivity s = open(SearchActivity.class);
        // Logged out, the header offers login, search, scan and check-in, but the current screen's
        // own button opens nothing.
        assertEquals(List.of("Log in", "Search", "Scan", "Check in"), texts(s.findViewById(R.id.headerButtons)));
        // header returns null both when the screen has no such button and when its click starts
        // nothing.
        assertNull(header(s, R.id.homeButton));
        assertEquals("LoginActivity", header(s, R.id.loginButton));
        assertEquals("ScanBarcodeActivity", header(s, R.id.scanButton));
        assertNull(header(s, R.id.searchButton));
        assertNull(header(s, R.id.checkinbutton));
        // A click that started nothing while logged out left the login message as the latest
        // toast.
        assertEquals(s.getString(R.string.login_msg), ShadowToast.getTextOfLatestToast());

        TestSupport.logIn("u1");
        ResultsActivity r = runSearch(s);
        assertNull(header(r, R.id.loginButton));
        assertEquals("HomeActivity", header(r, R.id.homeButton));
        assertEquals("SearchActivity", header(r, R.id.searchButton));
        // The value is committed synchronously, so the check-in click that follows opens the
        // status screen.
        r.getSharedPreferences("evvirio_settings", 0).edit().putString("is_checked_in", "1").commit();
        assertEquals("CheckInStatusActivity", header(r, R.id.checkinbutton));
        HomeActivity home = open(HomeActivity.class);
        assertNull(header(home, R.id.homeButton));
        assertEquals("ScanBarcodeActivity", header(home, R.id.scanButton));
    }

    /* Helpers */

    private static <T extends Activity> T open(Class<T> type) {
        return TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static ResultsActivity runSearch(SearchActivity s) {
        click(s, "Search");
        return TestSupport.next(s);
    }

    /** Clicks a header button: the name of the screen it opened, or null (also when the screen has no such button). */
    private static String header(Activity a, int id) {
        if (a.findViewById(id) == null)
            return null;
        a.findViewById(id).performClick();
        TestSupport.settle();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The greedy pattern removes everything up to the last dot, leaving the simple class name.
        return next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static void click(Activity a, String label) {
        // Takes the first match in depth-first order over visible views; the failure message names
        // the missing label.
        for (View v : shown(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(label)) {
                v.performClick();
                TestSupport.settle();
                return;
            }
        fail(label);
    }

    private static List<View> shown(View v, List<View> into) {
        // Checks each view's own visibility, so INVISIBLE and GONE views are skipped together with
        // all of their children.
        if (v.getVisibility() == View.VISIBLE) {
            into.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                shown(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    private static List<String> texts(View v) {
        List<String> l = new ArrayList<>();
        for (View t : shown(v, new ArrayList<>()))
            if (t instanceof TextView && ((TextView) t).length() > 0)
                l.add(((TextView) t).getText().toString());
        return l;
    }

    private static void pick(Activity a, int spinner, int position) {
        ((AdapterView<?>) a.findViewById(spinner)).setSelection(position);
        TestSupport.settle();
    }

    private static List<String> items(Activity a, int spinner) {
        Adapter adapter = ((AdapterView<?>) a.findViewById(spinner)).getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            l.add(String.valueOf(adapter.getItem(i)));
        return l;
    }

    /** A text of each row as the user scrolls through the list (-1: all its texts); scrolling loads further pages. */
    private static List<String> column(Activity a, int listId, int field) {
        ListView list = a.findViewById(listId);
        List<String> l = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            // setSelection scrolls row p into view; its child index is p minus the first visible
            // position.
            list.setSelection(p);
            TestSupport.settle();
            List<String> t = texts(list.getChildAt(p - list.getFirstVisiblePosition()));
            // The "Loading results..." row is skipped; with field -1 all of a row's texts are
            // joined with spaces, otherwise only the text at that index is kept.
            if (!t.contains("Loading results..."))
                l.add(field < 0 ? String.join(" ", t) : t.get(field));
        }
        return l;
    }

    private static List<String> names(ResultsActivity r) {
        return column(r, R.id.searchResults, 0);
    }

    private static Set<String> yards(ResultsActivity r) {
        // The TreeSet drops duplicate yard names, keeping one entry for each yard seen.
        return new TreeSet<>(column(r, R.id.searchResults, 1));
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static void tapRow(Activity a, int listId, int p) {
        ListView list = a.findViewById(listId);
        list.setSelection(p);
        TestSupport.settle();
        // The item id passed with the click is the adapter's id for that position.
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
        TestSupport.settle();
    }

    private static Bitmap thumb(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.vehicleThumb)).getDrawable()).getBitmap();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
