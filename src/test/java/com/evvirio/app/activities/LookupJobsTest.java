/*
 * Robolectric tests drive the barcode lookup, vehicle detail and link-handling screens from
 * outside. Each test starts an activity through TestSupport, clicks views found by their exact
 * label text, and feeds results back as a scanner app or the system would; it then checks toasts,
 * header texts and the next intent started. setUp makes intents that no installed app takes throw,
 * so tests that rely on other apps register them first with installApp. link sends each URL
 * through the package manager to ExternalActivity, which must finish at once after handing off to
 * another screen. texts joins the visible texts of a view tree so that rows can be searched with
 * contains.
 */
package com.evvirio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LookupJobsTest {
    @Before
    public void setUp() {
        // Runs before every test so each one starts from the same TestSupport state instead of
        // inheriting a login or screens from an earlier test.
        TestSupport.reset();
        // As on a device: an intent no installed app takes throws ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void scanStartsTheScannerAndLooksUpItsResult() {
        // Without an app answering the scan action, the click would throw under checkActivities;
        // the next test covers that case, where only a store app exists.
        installApp("scanner", new IntentFilter("com.google.zxing.client.android.SCAN"));
        ScanBarcodeActivity scan = TestSupport.start(intent(ScanBarcodeActivity.class));
        click(scan, "Scan Barcode");
        ShadowActivity.IntentForResult asked = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        // The scanner is asked for one-dimensional codes only.
        assertEquals("ONE_D_MODE", asked.intent.getStringExtra("SCAN_MODE"));
        // Clearing here lets the assertNull below see only activities started after the first scan
        // result.
        shadowOf(scan).clearNextStartedActivities();

        // An unknown code only toasts and starts nothing, while the known code at the next step
        // opens the vehicle detail for that VIN.
        scanned(scan, asked, "YF9999");
        assertEquals("Barcode not found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());

        scanned(scan, asked, "YF0121");
        VehicleDetailActivity detail = TestSupport.next(scan);
        assertEquals("2004 Honda Civic", text(detail, R.id.headerTitle));
        assertTrue(texts(detail.findViewById(R.id.vehicleDetails)).contains("1HGYDGAK84D995044"));

        // A cancelled scan (RESULT_CANCELED, no data) finishes the scan screen instead of staying
        // on it.
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanWithoutScannerAppOpensItsStorePage() {
        // Only a VIEW handler for the store's scheme is installed, so the scan intent has no taker
        // and the screen opens the scanner's store page instead of failing.
        installApp("store", filter(Intent.ACTION_VIEW, "market"));
        ScanBarcodeActivity scan = TestSupport.start(intent(ScanBarcodeActivity.class));
        click(scan, "Scan Barcode");
        Intent store = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.zxing.client.android", store.getDataString());
    }

    @Test
    public void typedBarcodeIsLookedUp() {
        ScanBarcodeActivity scan = TestSupport.start(intent(ScanBarcodeActivity.class));
        // With the field empty the lookup is refused with a toast and no screen is started.
        click(scan, "Find Vehicle");
        assertEquals("You must enter a barcode.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());

        ((TextView) scan.findViewById(R.id.barcodeField)).setText("YF7777");
        click(scan, "Find Vehicle");
        TestSupport.settle();
        ResultsActivity results = TestSupport.next(scan);
        assertEquals("3 Results", text(results, R.id.headerTitle));
        ListView list = results.findViewById(R.id.searchResults);
        String rows = texts(list);
        list.setSelection(2);  // the last row, below the screen's edge
        TestSupport.settle();
        // The rows are collected again after scrolling because a ListView only creates child views
        // for rows on screen, so the last row's text cannot be read before the scroll.
        rows += texts(list);
        assertTrue(rows, rows.contains("2012 Chevrolet Malibu") && rows.contains("2000 Toyota Corolla")
                && rows.contains("1977 Volkswagen Beetle"));
    }

    @Test
    public void vehicleLinkOpensThatVehicleWithHomeHeader() {
        // Logged in, the detail header shows the home button and hides search.
        TestSupport.logIn("u2");
        VehicleDetailActivity detail = TestSupport.next(link("https://partyard.example/Vehicle/Index/1HGYDGAK84D995044"));
        assertEquals("2004 Honda Civic", text(detail, R.id.headerTitle));
        assertTrue(texts(detail.findViewById(R.id.vehicleDetails)).contains("1HGYDGAK84D995044"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.homeButton).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.searchButton).getVisibility());
    }

    @Test
    public void messagesLinkOpensInboxOrLogin() {
        // Logged out, the inbox passes straight on to login; after logIn the same path on another
        // host lists the threads and starts nothing else. link asserts that every host resolves to
        // ExternalActivity.
        InboxActivity inbox = TestSupport.next(link("https://yardfinder.example/account/messages"));
        assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());

        TestSupport.logIn("u1");
        inbox = TestSupport.next(link("https://salvage-yard.example/account/messages"));
        String rows = texts(inbox.findViewById(R.id.inboxList));
        assertTrue(rows, rows.contains("DanThePuller") && rows.contains("BenWrench"));
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }

    @Test
    public void searchLinksOpenResultsOrSearch() {
        // The query parameters (a year range, a location id and the image box) become the search
        // criteria, giving two results.
        ResultsActivity results = TestSupport.next(link("https://partyard.example/search?Year=2001-2009&LocationId=1&HasImage=true"));
        assertEquals("2 Results", text(results, R.id.headerTitle));
        String rows = texts(results.findViewById(R.id.searchResults));
        assertTrue(rows, rows.contains("2004 Honda Civic") && rows.contains("2002 Volkswagen Jetta"));

        results = TestSupport.next(link("https://partyard.example/search?Year=1988&MakeId=12&ModelId=1203&ZipCode=97201&Distance=10&HasComment=true"));
        assertEquals("1 Results", text(results, R.id.headerTitle));
        assertTrue(texts(results.findViewById(R.id.searchResults)).contains("1988 Ford Mustang"));

        // A search path with no query opens the empty search form instead of results.
        assertEquals(SearchActivity.class.getName(), next(link("https://partyard.example/search")));
    }

    @Test
    public void linkWithoutPathOrDataOpensSplashAndAnUnfinishedPathCloses() {
        assertEquals(SplashActivity.class.getName(), next(link("https://partyard.example/")));
        // Paths that stop before a vehicle id, and an account path without its last part, start no
        // screen, though link still requires ExternalActivity to finish.
        for (String path : List.of("vehicle", "vehicle/index", "account"))
            assertNull(path, shadowOf(link("https://partyard.example/" + path)).getNextStartedActivity());
        // An explicit VIEW intent with no data gets a toast, opens the splash screen and finishes.
        ExternalActivity empty = TestSupport.start(intent(ExternalActivity.class).setAction(Intent.ACTION_VIEW));
        assertEquals(SplashActivity.class.getName(), next(empty));
        assertEquals("There is no information in this url.", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    private static Intent intent(Class<?> type) {
        // The component is set by class name, so the intent skips resolution and reaches the
        // activity directly.
        return new Intent().setClassName("com.evvirio.app", type.getName());
    }

    /** Sends an https link as the system does: a VIEW intent resolved by the package manager. */
    private static ExternalActivity link(String url) {
        // A browsable VIEW intent resolved with MATCH_DEFAULT_ONLY matches a tap on a link; if
        // nothing resolves, info is null and the test fails at the next line.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(ExternalActivity.class.getName(), info.activityInfo.name);
        ExternalActivity external = TestSupport.start(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        assertTrue(external.isFinishing());
        return external;
    }

    private static String next(Activity from) {
        // Throws NullPointerException, and so fails the test, when the activity started nothing.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        return filter;
    }

    private static void installApp(String name, IntentFilter filter) {
        // Implicit startActivity calls match only filters with CATEGORY_DEFAULT, so without it the
        // fake app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The fake app's component is example.<name>/example.<name>.Main.
        ComponentName component = new ComponentName("example." + name, "example." + name + ".Main");
        // The activity must exist before a filter can be added to it; the add declares a checked
        // exception, which is rethrown as a test failure.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void scanned(ScanBarcodeActivity scan, ShadowActivity.IntentForResult asked, String code) {
        // The result reuses the original request intent and carries the code under SCAN_RESULT
        // with RESULT_OK, as a scanner reply would.
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        TestSupport.settle();
    }

    private static void click(Activity activity, String label) {
        // find returns null when no view has the label, so a missing label fails here with
        // NullPointerException.
        find(activity.getWindow().getDecorView(), label).performClick();
    }

    private static View find(View view, String label) {
        // The search is depth-first over the children in order and needs the whole text to match;
        // the first match wins.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // isShown skips views hidden themselves or under a hidden parent. The '|' after each text
        // keeps neighbouring texts from running together into a false match.
        if (view instanceof TextView && view.isShown())
            all.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
