/*
 * Exercises the vehicle detail screen and the screens it opens, with each test starting from
 * TestSupport.reset() and nobody logged in. Most tests enter through open(), which sends a VIN
 * deep link to ExternalActivity and takes the VehicleDetailActivity it starts; one test enters
 * from a results row instead. Assertions read the view tree through small helpers: items() gathers
 * a group's rows, join() flattens two text views per row into one pipe-ended string, and vis() and
 * width() read visibility and bitmap width. Because these values are joined, a single assertEquals
 * often checks several at once. Writes such as comments, favourites and messages are checked in
 * ApiStandIn after TestSupport.settle().
 */
package com.evvirio.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;
import com.evvirio.app.entities.Search;
import com.evvirio.app.state.SearchState;
import com.evvirio.stub.ApiStandIn;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class VehicleDetailJobsTest {
    /**
     * Most tests use this VIN. The comment and favourite checks show that ApiStandIn keeps this
     * vehicle under id 121.
     */
    private static final String CIVIC = "1HGYDGAK84D995044";

    /**
     * Every test assumes nobody is logged in at the start, since the first send or favourite click
     * is expected to open LoginActivity.
     */
    @Before
    public void setUp() { TestSupport.reset(); }

    @Test
    public void detailFromResultsRowAndFromVinAlone() {
        // The search is set before ResultsActivity starts. Its first row is the vehicle with
        // barcode YF0121, which the detail rows below repeat.
        SearchState.currentSearch = new Search();
        SearchState.currentSearch.barCode = "YF0121";
        ResultsActivity results = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class));
        ((ListView) results.findViewById(R.id.searchResults)).performItemClick(null, 0, 0);
        VehicleDetailActivity detail = TestSupport.next(results);
        TestSupport.settle();

        assertEquals("2004 Honda Civic", text(detail, R.id.headerTitle));
        // rows() gives one label=data| entry per detail row in screen order. The YARD value holds
        // the yard name and city on two lines.
        assertEquals("YARD=Northside Auto Salvage\nPortland, OR|ROW=E1|ADDED=Apr 08 2025|ENGINE=1.7L I4|TRANS=Automatic|TRIM=LX|"
                + "VIN=" + CIVIC + "|COLOR=Silver|BARCODE=YF0121|MORE=View at PartYard.example|", rows(detail));
        // 480 is the pixel width of the shown bitmap, so the vehicle image was loaded rather than
        // the placeholder checked below.
        assertEquals(480, width(detail.findViewById(R.id.detailImage)));
        detail.findViewById(R.id.commentsText).performClick();
        // Visibilities are joined as text so both panels are checked in one assert. VISIBLE is 0
        // and GONE is 8, so "08" means comments shown and info hidden, and "80" is the reverse.
        assertEquals(View.VISIBLE + "" + View.GONE, vis(detail, R.id.detailCommentsPanel) + "" + vis(detail, R.id.detailInfoPanel));
        // clickLabel clicks the first view whose text contains "Details", ignoring case.
        clickLabel(detail, "Details");
        assertEquals(View.GONE + "" + View.VISIBLE, vis(detail, R.id.detailCommentsPanel) + "" + vis(detail, R.id.detailInfoPanel));

        // A VIN alone, as a deep link or the barcode screen opens it: a 1975 vehicle without an image.
        detail = open("F5EUD598646");
        assertEquals("1975 Ford Pinto", text(detail, R.id.headerTitle));
        assertTrue(rows(detail).startsWith("YARD=Northside Auto Salvage\nPortland, OR|ROW=A1|"));
        // Without an image, the view holds the drawable made from image_coming_soon, which the
        // shadow reports by its resource id.
        assertEquals(R.drawable.image_coming_soon, shadowOf(((ImageView) detail.findViewById(R.id.detailImage)).getDrawable()).getCreatedFromResId());
        row(detail, "VIN").performClick(); // no VIN details up to 1980
        // Null means the VIN click started no activity at all.
        assertNull(shadowOf(detail).getNextStartedActivity());

        // An unknown VIN shows the error toast and finishes the detail screen instead of showing
        // empty rows.
        detail = open("NOSUCHVIN");
        assertEquals("An error occurred while trying to retrieve vehicle details.", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void commentsShowPostAndReply() throws Exception {
        VehicleDetailActivity detail = open(CIVIC);
        // The tab label counts the loaded comments: three before any post.
        assertEquals("Comments (3)", text(detail, R.id.commentsText));
        ViewGroup list = detail.findViewById(R.id.vehicleComments);
        assertEquals("DanThePuller: Headlights and mirrors are still on it.|BenWrench: Does the transmission still shift through all gears?|"
                + "AnnaB: Yes, I drove it onto the lot myself.|", comments(list));
        // Only the third comment shows the reply indicator, so GONE then VISIBLE reads "80".
        assertEquals(View.GONE + "" + View.VISIBLE, vis(list.getChildAt(1), R.id.subCommentIndicator) + "" + vis(list.getChildAt(2), R.id.subCommentIndicator));
        // The first comment carries an attached image 120 pixels wide.
        assertEquals(120, width(list.getChildAt(0).findViewById(R.id.attachedImage)));

        detail.findViewById(R.id.commentsText).performClick();
        type(detail, "Is the hood straight?");
        detail.findViewById(R.id.sendButton).performClick();
        // A send while logged out only opens LoginActivity. The count later goes from 3 to 4, not
        // 5, so nothing was posted here.
        assertEquals(LoginActivity.class.getName(), started(detail));

        // The text is typed again after login, and user u3 shows as CaraC in the list.
        TestSupport.logIn("u3");
        type(detail, "");
        detail.findViewById(R.id.sendButton).performClick();
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        type(detail, "Is the hood straight?");
        detail.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();
        assertEquals("Comments (4)", text(detail, R.id.commentsText));
        // The new comment is listed first: 3 + 1 gives "Comments (4)".
        assertTrue(comments(list).startsWith("CaraC: Is the hood straight?|"));

        // An image from the gallery, through the send panel's attach menu.
        byte[] png = Files.readAllBytes(Path.of(System.getProperty("stub.data"), "images", "red-480.png"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Opening the picked content URI through the activity's ContentResolver now yields those
        // bytes.
        shadowOf(detail.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        detail.findViewById(R.id.attachText).performClick();
        // Item 1 of the attach dialog is the gallery choice. It starts a chooser for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // peek leaves the request queued, and its intent is the one receiveResult needs in order
        // to deliver the result.
        Intent chooser = shadowOf(detail).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result carries the picked URI. After it arrives, the detach button shows that an
        // image is attached.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, vis(detail, R.id.detachButton));
        type(detail, "Photo of the dash.");
        detail.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();
        assertTrue(ApiStandIn.comments(121).contains("Photo of the dash."));
        assertEquals("Comments (5)", text(detail, R.id.commentsText));
        assertTrue(comments(list).startsWith("CaraC: Photo of the dash.|"));
        // After the send, the newest comment shows its image and the detach button is hidden
        // again, so the visibilities read "08".
        assertEquals(View.VISIBLE + "" + View.GONE, vis(list.getChildAt(0), R.id.attachedImage) + "" + vis(detail, R.id.detachButton));

        // Another user's comment opens a new message to that user.
        shadowOf(detail).clearNextStartedActivities();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Only another user's nickname opens a message. The check below shows that BenWrench is
        // user u2.
        find(list, R.id.userNickname, "BenWrench").performClick();
        SendNewMessageActivity message = TestSupport.next(detail);
        assertEquals("BenWrench", text(message, R.id.headerTitle));
        type(message, "Hi Ben");
        message.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();
        assertTrue(ApiStandIn.messages("u3", "u2").contains("Hi Ben"));
    }

    @Test
    public void favoritesFromDetail() {
        VehicleDetailActivity detail = open(CIVIC);
        // The add button shows while logged out, and clicking it only opens LoginActivity.
        assertEquals(View.VISIBLE, vis(detail, R.id.addToFavorites));
        detail.findViewById(R.id.addToFavorites).performClick();
        assertEquals(LoginActivity.class.getName(), started(detail));

        TestSupport.logIn("u1");
        // The pause and resume are what make the screen pick up the login; it then shows the
        // vehicle as already a favourite of u1.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(detail);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(detail);
        TestSupport.settle();
        // INVISIBLE is 4 and VISIBLE is 0, so "40" means add hidden and remove shown. These
        // buttons use INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE + "" + View.VISIBLE, vis(detail, R.id.addToFavorites) + "" + vis(detail, R.id.removeFromFavorites));

        detail.findViewById(R.id.removeFromFavorites).performClick();
        TestSupport.settle();
        assertEquals("Removed from your favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE + "" + View.INVISIBLE, vis(detail, R.id.addToFavorites) + "" + vis(detail, R.id.removeFromFavorites));
        // The removal reaches ApiStandIn, not just the screen.
        assertFalse(ApiStandIn.favorites("u1").contains(121));

        detail.findViewById(R.id.addToFavorites).performClick();
        TestSupport.settle();
        assertEquals("Added to your favorites.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE + "" + View.VISIBLE, vis(detail, R.id.addToFavorites) + "" + vis(detail, R.id.removeFromFavorites));
        assertTrue(ApiStandIn.favorites("u1").contains(121));
    }

    @Test
    public void shareMenuAndWebRows() {
        VehicleDetailActivity detail = open(CIVIC);
        // The shared link is the vehicle page on a different host from the one open() uses. It is
        // encoded so it travels as a single query value.
        String link = Uri.encode("https://partyard.example/Vehicle/Index/" + CIVIC);
        String[] expected = {
            "http://m.facebook.com/sharer.php?u=" + link + "&t=" + Uri.encode("PartYard | 2004 Honda Civic") + "&display=popup",
            "http://twitter.com/share?url=" + link + "&text=" + Uri.encode("PartYard - 2004 Honda Civic") };
        // Items 0 and 1 of the share dialog each start one ACTION_VIEW intent. Action and URL are
        // joined so one assert checks both.
        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.shareButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent view = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + expected[i], view.getAction() + view.getDataString());
        }
        detail.findViewById(R.id.shareButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 starts a chooser whose EXTRA_INTENT is an ACTION_SENDTO intent on a mailto URI,
        // with the title as subject and the link in the body.
        Intent chooser = shadowOf(detail).getNextStartedActivity(), mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SENDTO + "mailto", chooser.getAction() + mail.getAction() + mail.getData().getScheme());
        assertEquals("PartYard | 2004 Honda Civic", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://partyard.example/Vehicle/Index/" + CIVIC));

        // The YARD row opens the yard's page (yard 1 here), and the MORE row opens the vehicle's
        // page.
        row(detail, "YARD").performClick();
        assertEquals("https://partyard.example/yards/detail/1", shadowOf(detail).getNextStartedActivity().getDataString());
        row(detail, "MORE").performClick();
        assertEquals("https://partyard.example/Vehicle/Index/" + CIVIC, shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void vinDetailListsItemsOrClosesOnFailure() {
        VehicleDetailActivity detail = open(CIVIC);
        row(detail, "VIN").performClick();
        VinDetailActivity vin = TestSupport.next(detail);
        assertEquals("2004 Honda Civic", text(vin, R.id.headerTitle));
        String civic = "Model Year=2004|Make=Honda|Model=Civic|Trim Level=LX|Manufactured in=United States|Body Style=Sedan 4-Door|"
                + "Engine Type=1.7L I4 SOHC 16V|Fuel Type=Gasoline|Transmission-short=4A|Anti-Brake System=4-Wheel ABS|"
                + "Tank=13.20 gallon|Standard Seating=5|";
        // The VIN screen lists these label=data| pairs in this order, with the vehicle title in
        // its header.
        assertEquals(civic, join(items(vin.findViewById(R.id.vinDetails)), R.id.detailLabel, "=", R.id.detailData));
        vin.findViewById(R.id.searchButton).performClick();  // to the search screen, then Back: the rows once each
        assertEquals(SearchActivity.class.getName(), started(vin));
        TestSupport.back(vin);
        // An identical string after Back means returning did not add the rows a second time, which
        // would double every pair.
        assertEquals(civic, join(items(vin.findViewById(R.id.vinDetails)), R.id.detailLabel, "=", R.id.detailData));

        // For this VIN the VIN screen opens, finds no details, shows a toast and finishes.
        detail = open("4T1TPV9S9RL271963");
        row(detail, "VIN").performClick();
        vin = TestSupport.next(detail);
        assertEquals("No VIN details were found for this vehicle.", ShadowToast.getTextOfLatestToast());
        assertTrue(vin.isFinishing());
    }

    @Test
    public void partsPullersOfTheVehiclesYard() {
        VehicleDetailActivity detail = open(CIVIC);
        clickLabel(detail, "Pullers");
        PartsPullersActivity pullers = TestSupport.next(detail);
        ListView list = pullers.findViewById(R.id.pullersList);
        List<View> rows = items(list);
        assertEquals("DanThePuller: Twenty years pulling domestic trucks and cars.|EvePulls: Imports, electrics and interior parts.|",
                join(rows, R.id.userNickname, ": ", R.id.pullerBio));
        // The rating line joins the score and the review count: 5 and 12 give "Rating: 5 (12
        // reviews)".
        assertEquals("Rating: 5 (12 reviews)", text(rows.get(0), R.id.pullerRating));
        assertEquals(64, width(rows.get(0).findViewById(R.id.userImage)));
        // The empty-list text stays hidden while the yard has pullers.
        assertEquals(View.GONE, vis(pullers, R.id.noPullersText));

        clickLabel(pullers, "Info");
        assertEquals(View.VISIBLE, vis(pullers, R.id.infoPopup));
        assertTrue(text(pullers, R.id.pullerInfoText).contains(" Don\u2019t have an account? "));
        // The first Back only closes the info popup and leaves the screen open. The second Back
        // below finishes it.
        pullers.onBackPressed();
        assertEquals(View.GONE, vis(pullers, R.id.infoPopup));
        assertFalse(pullers.isFinishing());

        // Position 1 is EvePulls. While logged out, the click opens LoginActivity instead of a
        // message.
        list.performItemClick(null, 1, 1);
        assertEquals(LoginActivity.class.getName(), started(pullers));
        TestSupport.logIn("u1");
        list.performItemClick(null, 1, 1);
        SendNewMessageActivity message = TestSupport.next(pullers);
        assertEquals("EvePulls", text(message, R.id.headerTitle));
        type(message, "Can you pull the mirrors?");
        message.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();
        String path = "/Vehicle/Index/" + CIVIC;
        // The sent text gains a line break and a link to the vehicle. The href holds the path, and
        // the link text holds the full address on open()'s host. EvePulls is user u5.
        assertTrue(ApiStandIn.messages("u1", "u5").contains("Can you pull the mirrors?<br/><a href=\"" + path + "\">https://yardfinder.example" + path + "</a>"));
        pullers.onBackPressed();
        assertTrue(pullers.isFinishing());

        // Yard 5 has no pullers.
        detail = open("1G1EDW5V6RY363861");
        clickLabel(detail, "Pullers");
        pullers = TestSupport.next(detail);
        assertEquals(View.VISIBLE, vis(pullers, R.id.noPullersText));
    }

    /**
     * ExternalActivity gets an ACTION_VIEW URL ending in the VIN and must start
     * VehicleDetailActivity. That activity's load is settled before it is returned.
     */
    private static VehicleDetailActivity open(String vin) {
        Activity external = TestSupport.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://yardfinder.example/Vehicle/Index/" + vin))
                .setClassName("com.evvirio.app", ExternalActivity.class.getName()));
        VehicleDetailActivity detail = TestSupport.next(external);
        TestSupport.settle();
        return detail;
    }

    private static String rows(Activity detail) { return join(items(detail.findViewById(R.id.vehicleDetails)), R.id.detailLabel, "=", R.id.detailData); }

    /**
     * Finds the row whose label equals label exactly and returns its data view, which is what
     * takes the click.
     */
    private static View row(Activity detail, String label) { return find(detail.findViewById(R.id.vehicleDetails), R.id.detailLabel, label).findViewById(R.id.detailData); }

    private static String comments(ViewGroup list) { return join(items(list), R.id.userNickname, ": ", R.id.commentBody); }

    /**
     * For a ListView, rows are built from the adapter with no convertView, so every item counts
     * even if it is not laid out; 12 items with 5 on screen give 12 views. Other groups give their
     * children.
     */
    private static List<View> items(ViewGroup group) {
        List<View> views = new ArrayList<>();
        Adapter a = group instanceof ListView ? ((ListView) group).getAdapter() : null;
        for (int i = 0; i < (a == null ? group.getChildCount() : a.getCount()); i++)
            views.add(a == null ? group.getChildAt(i) : a.getView(i, null, group));
        return views;
    }

    /**
     * Each view adds first, separator, second and a '|', so the last row also ends in '|' and an
     * empty list gives an empty string.
     */
    private static String join(List<View> views, int first, String separator, int second) {
        StringBuilder all = new StringBuilder();
        for (View v : views)
            all.append(text(v, first)).append(separator).append(text(v, second)).append('|');
        return all.toString();
    }

    /**
     * The first exact match wins. With no match, the test fails with the searched text as the
     * message.
     */
    private static View find(ViewGroup group, int id, String text) {
        for (View v : items(group))
            if (text(v, id).equals(text))
                return v;
        throw new AssertionError(text);
    }

    /**
     * findViewsWithText matches by containment and ignores case, so the first of several matches
     * is clicked. With no match, get(0) throws.
     */
    private static void clickLabel(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each start can be read only
     * once. With nothing started, this throws a NullPointerException.
     */
    private static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    /**
     * The detail and message screens share the inputBodyText id, so the same helper types on both.
     */
    private static void type(Activity a, String s) { ((TextView) a.findViewById(R.id.inputBodyText)).setText(s); }

    private static int vis(Activity a, int id) { return vis(a.getWindow().getDecorView(), id); }

    private static int vis(View v, int id) { return v.findViewById(id).getVisibility(); }

    /**
     * Only a BitmapDrawable works here; any other drawable type throws ClassCastException.
     */
    private static int width(View image) { return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth(); }

    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
}
