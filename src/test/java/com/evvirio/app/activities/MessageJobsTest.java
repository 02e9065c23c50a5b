/*
 * Robolectric tests cover the messaging screens: the inbox list and swipe-to-delete, a thread with
 * its attachment, replies with a picked or captured image, and new messages to a typed recipient
 * or to a puller or commenter set through SendMessageState. Tests log in through TestSupport, open
 * screens with open or openThread, and type and send with send. They then check both the views and
 * the list ApiStandIn.messages returns for a pair of nicknames. MediaScanner is set up as the
 * media store provider in the capture test, so the camera intent gets a content URI as its output.
 * The row helpers read texts and bitmaps by view id and assume each row holds those ids.
 */
package com.evvirio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;
import com.evvirio.app.entities.Comment;
import com.evvirio.app.entities.PartsPuller;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.SendMessageState;
import com.evvirio.stub.ApiStandIn;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MessageJobsTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void inboxListsThreadsNewestFirstAndSwipeDeletesOne() {
        // CaraC has no picture: its image task must not end in an uncaught exception (a crash on a device).
        List<Throwable> crashes = new ArrayList<>();
        // The JDK's own cleaner of kept-alive TLS connections now and then fails on its own; that is not the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Exceptions from any other thread are collected rather than thrown, and checked only
            // at the end.
            if (!thread.getName().equals("Keep-Alive-SocketCleaner"))
                crashes.add(e);
        });
        TestSupport.logIn("ben@example.com");
        InboxActivity inbox = open(InboxActivity.class);
        ListView list = inbox.findViewById(R.id.inboxList);
        // Only two threads exist for this user; the first row is the newest, is unread and has no
        // picture, while the second has a picture and has been read.
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "CaraC", "Jul 12 2025", "Did you find a tailgate for the F-150?", false, true);
        assertRow(list.getChildAt(1), "AnnaB", "Jun 04 2025", "Thanks, I will head over on Saturday.", true, false);

        // Swiping the older row asks for confirmation in a dialog before anything is deleted.
        swipe(list, list.getChildAt(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Entire Thread", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // After confirming, the thread is gone from ApiStandIn.messages and from the list, leaving
        // only the other row.
        assertTrue(ApiStandIn.messages("BenWrench", "AnnaB").isEmpty());
        assertEquals(1, list.getChildCount());
        assertEquals("CaraC", text(list.getChildAt(0), R.id.userNickname));
        // The handler is reset before the assert, so a failing assertion does not leave it
        // installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void inboxWhenLoggedOutClosesOrOpensLoginAfterALink() {
        // Opened directly while logged out, the inbox closes at once.
        assertTrue(open(InboxActivity.class).isFinishing());

        // With appLaunchedExternally set, the same logged-out inbox starts login instead of only
        // closing.
        AppState.appLaunchedExternally = true;
        InboxActivity inbox = open(InboxActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threadShowsMessagesAndTheAttachmentOpensFullSize() {
        TestSupport.logIn("u1");
        ThreadActivity thread = openThread(0);
        assertEquals("DanThePuller", ((TextView) thread.findViewById(R.id.headerTitle)).getText().toString());
        ViewGroup messages = thread.findViewById(R.id.previousMessages);
        assertEquals(2, messages.getChildCount());
        assertEquals("AnnaB", text(messages.getChildAt(0), R.id.userNickname));
        TextView body = messages.getChildAt(0).findViewById(R.id.messageBody);
        // The body keeps the vehicle path exactly as typed, while the link span built over it
        // points to an absolute, lower-cased URL for that vehicle.
        assertEquals("Could you pull the alternator from this one?\n/Vehicle/Index/1HGYDGAK84D995044", body.getText().toString());
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals("https://salvage-yard.example/vehicle/index/1HGYDGAK84D995044", links[0].getURL());
        assertNotNull(picture(messages.getChildAt(0), R.id.userImage));
        // Rows inside a thread show the raw timestamp, unlike the formatted date in inbox rows.
        assertRow(messages.getChildAt(1), "DanThePuller", "2025-06-05T15:45:00", "Done, here it is on the bench.", true, false);

        ImageView attached = messages.getChildAt(1).findViewById(R.id.attachedImage);
        assertEquals(View.VISIBLE, attached.getVisibility());
        assertNotNull(picture(messages.getChildAt(1), R.id.attachedImage));
        attached.performClick();
        FullSizeImageActivity full = TestSupport.next(thread);
        WebView web = full.findViewById(R.id.fullSizeImage);
        // The full-size screen loads an HTML img tag for the large image into its WebView instead
        // of loading the image URL directly.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img src=\"https://junkyard.example/images/red-480.png\"/>"));
    }

    @Test
    public void replyInThreadIsSentAndShownButNotWhenEmpty() {
        TestSupport.logIn("u1");
        ThreadActivity thread = openThread(1);
        // An empty body is refused with a toast before anything is sent.
        thread.findViewById(R.id.sendButton).performClick();
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());

        send(thread, "See you Saturday, map: https://maps.example/yard");
        ViewGroup messages = thread.findViewById(R.id.previousMessages);
        // The reply becomes the fourth row, and ApiStandIn holds it at index 3 of the thread.
        assertEquals(4, messages.getChildCount());
        TextView body = messages.getChildAt(3).findViewById(R.id.messageBody);
        assertEquals("See you Saturday, map: https://maps.example/yard", body.getText().toString());
        assertEquals(0, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);  // only vehicle links are links
        assertEquals("See you Saturday, map: https://maps.example/yard", ApiStandIn.messages("BenWrench", "AnnaB").get(3));
        // The input is emptied after a successful send.
        assertEquals("", ((EditText) thread.findViewById(R.id.inputBodyText)).getText().toString());
    }

    @Test
    public void replyWithPickedImageGoesAsMultipartAndDetachDropsIt() throws Exception {
        TestSupport.logIn("u1");
        ThreadActivity thread = openThread(1);
        // The stub.data system property names the directory the test images are read from.
        byte[] png = Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "images", "blue-480.png"));

        Uri gallery = Uri.parse("content://media/external/images/media/7");
        // The content resolver only returns data for a URI registered here, so the gallery URI
        // must be registered before the result arrives.
        shadowOf(thread.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(png));
        // Menu item 1 is the gallery; the started intent wraps the ACTION_PICK intent in
        // EXTRA_INTENT, so it is read from there.
        Intent pick = chooseFromAttachMenu(thread, 1);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery));
        assertNotNull(picture(thread.findViewById(R.id.sendPanel), R.id.attachedImage));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.detachButton).getVisibility());
        // Detaching drops the picked image: the attach panel comes back and the detach button goes
        // away.
        thread.findViewById(R.id.detachButton).performClick();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.attachPanel).getVisibility());
        assertEquals(View.GONE, thread.findViewById(R.id.detachButton).getVisibility());

        // Registering a resolver for ACTION_IMAGE_CAPTURE lets the camera item find an app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(thread.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // With MediaScanner answering calls under MediaStore.AUTHORITY, the capture intent's
        // EXTRA_OUTPUT becomes MediaScanner.uri.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent capture = chooseFromAttachMenu(thread, 0);
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaScanner.uri, photo);
        shadowOf(thread.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png));
        shadowOf(thread).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(photo));
        // Once the captured photo is attached, the attach panel hides.
        assertEquals(View.GONE, thread.findViewById(R.id.attachPanel).getVisibility());

        send(thread, "The part");
        ViewGroup messages = thread.findViewById(R.id.previousMessages);
        View row = messages.getChildAt(messages.getChildCount() - 1);
        assertEquals("The part", text(row, R.id.messageBody));
        assertEquals(View.VISIBLE, row.findViewById(R.id.attachedImage).getVisibility());
        assertNotNull(picture(row, R.id.attachedImage));
        // After the send, the row shows the attached image and the attach panel is offered again.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.attachPanel).getVisibility());
    }

    @Test
    public void newMessageFromInboxChecksTheRecipientAndIsSent() {
        TestSupport.logIn("u1");
        InboxActivity inbox = open(InboxActivity.class);
        // The compose button is found as the second child of the header title's parent, so this
        // depends on that layout order.
        TextView compose = (TextView) ((ViewGroup) inbox.findViewById(R.id.headerTitle).getParent()).getChildAt(1);
        assertEquals("New", compose.getText().toString());
        compose.performClick();
        SendNewMessageActivity screen = TestSupport.next(inbox);
        EditText recipient = screen.findViewById(R.id.recipientField);
        assertEquals(View.VISIBLE, recipient.getVisibility());
        assertEquals("New Message", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());

        // Each case gives the recipient, the body and the expected toast; the last names the
        // logged-in user.
        String[][] cases = {
                {"CaraC", "", "Please enter a message."},
                {"", "Hello", "Please enter a recipient."},
                {"Nobody", "Hello", "That user could not be located."},
                {"AnnaB", "Hello", "You cannot send a message to yourself."}};
        for (String[] c : cases) {
            recipient.setText(c[0]);
            send(screen, c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // After each refusal the screen stays open so the user can correct the input.
            assertFalse(screen.isFinishing());
        }
        recipient.setText("CaraC");
        send(screen, "Hello Cara");
        assertEquals("Your message has been sent!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The message is listed under both orders of the nickname pair.
        assertEquals(List.of("Hello Cara"), ApiStandIn.messages("AnnaB", "CaraC"));
        assertEquals(List.of("Hello Cara"), ApiStandIn.messages("CaraC", "AnnaB"));
    }

    @Test
    public void messageToAPullerOrCommenterGoesToThatUser() {
        TestSupport.logIn("u1");
        // A selected result with a VIN makes a message to a puller carry a link to that vehicle.
        SearchState.currentlySelectedResult = new SearchResult();
        SearchState.currentlySelectedResult.vin = "1HGYDGAK84D995044";
        PartsPuller puller = new PartsPuller();
        puller.userId = "u5";
        puller.nickname = "EvePulls";
        SendMessageState.apply(puller);
        SendNewMessageActivity screen = open(SendNewMessageActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.recipientField).getVisibility());
        assertEquals("EvePulls", ((TextView) screen.findViewById(R.id.headerTitle)).getText().toString());
        send(screen, "Alternator?");
        assertTrue(screen.isFinishing());
        // The stored body is the text, then a <br/>, then an anchor whose href is the relative
        // vehicle path and whose text is the full URL.
        assertEquals(List.of("Alternator?<br/><a href=\"/Vehicle/Index/1HGYDGAK84D995044\">https://yardfinder.example/Vehicle/Index/1HGYDGAK84D995044</a>"),
                ApiStandIn.messages("EvePulls", "AnnaB"));

        Comment comment = new Comment();
        comment.userId = "u3";
        comment.nickname = "CaraC";
        // A commenter recipient gets the body alone, without the vehicle link, even though the
        // selected result is still set.
        SendMessageState.apply(comment);
        screen = open(SendNewMessageActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.recipientField).getVisibility());
        send(screen, "Nice find");
        assertEquals(List.of("Nice find"), ApiStandIn.messages("CaraC", "AnnaB"));
    }

    /** Android hands a camera's file:// output to the media store for an app of this target SDK: this answers that scan. */
    public static class MediaScanner extends ContentProvider {
        /**
         * call ignores its method and arguments and always returns this one URI under
         * EXTRA_STREAM.
         */
        static final Uri uri = Uri.parse("content://media/external/images/media/8");
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }
        /**
         * onCreate returns true so the provider counts as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static <T extends Activity> T open(Class<T> type) {
        // The intent is explicit, built from the application context and the activity class.
        return TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static ThreadActivity openThread(int row) {
        InboxActivity inbox = open(InboxActivity.class);
        ListView list = inbox.findViewById(R.id.inboxList);
        // The row must be on screen, since getChildAt indexes the views shown; its position is
        // passed as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
        return TestSupport.next(inbox);
    }

    /**
     * Works on both the thread and the new-message screens, which share the input and send-button
     * ids.
     */
    private static void send(Activity screen, String body) {
        ((EditText) screen.findViewById(R.id.inputBodyText)).setText(body);
        screen.findViewById(R.id.sendButton).performClick();
        TestSupport.settle();
    }

    /** Taps the attach button and picks an item of the menu it opens; returns the intent started for a result. */
    private static Intent chooseFromAttachMenu(Activity screen, int item) {
        screen.findViewById(R.id.attachButton).performClick();
        // The latest dialog is taken as the attach menu opened by the click.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // peek leaves the intent queued, and the test passes the returned intent to receiveResult
        // as the request it answers.
        return shadowOf(screen).peekNextStartedActivityForResult().intent;
    }

    /** Drags a finger from the row's left side two thirds of the list's width to the right. */
    private static void swipe(ListView list, View row) {
        // The touch runs along the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 20, moves 50 px every 20 ms over five steps to x 270, and
        // lifts at 120 ms, a 250 px drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 270, y, 0));
        // The main looper clock is advanced one second so that work the swipe posted with a delay
        // runs before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void assertRow(View row, String name, String date, String body, boolean hasPicture, boolean unread) {
        assertEquals(name, text(row, R.id.userNickname));
        assertEquals(unread ? View.VISIBLE : View.GONE, row.findViewById(R.id.unreadDot).getVisibility());
        assertEquals(date, text(row, R.id.messageDate));
        assertEquals(body, text(row, R.id.messageBody));
        assertEquals(hasPicture, picture(row, R.id.userImage) != null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bitmap picture(View row, int id) {
        // Assumes the ImageView holds a BitmapDrawable; any other drawable fails with
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }
}
