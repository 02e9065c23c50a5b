/*
 * Exercises check-in in Robolectric: the header button's login and GPS prompts, the choice of a
 * nearby yard, the status screen with checkout, and the alarm-driven recheck that keeps or ends a
 * check-in depending on a new location fix. Location comes from the shadow LocationManager, and a
 * fired alarm is the shadow AlarmManager's pending intent sent by hand. Results are read from
 * ApiStandIn, LocalStorage and the header button's drawable, and every test starts logged out with
 * GPS enabled.
 */
package com.evvirio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;
import com.evvirio.app.activities.checkin.CheckInReceiver;
import com.evvirio.app.activities.checkin.ReCheckinActivity;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.stub.ApiStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class CheckInJobsTest {
    private Context app;
    private ShadowLocationManager gps;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Feeds in a GPS fix stamped with the current time, then settles so that whatever the app does
     * with the location finishes.
     */
    private void at(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        TestSupport.settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sends the alarm the app set, as AlarmManager would when it goes off. */
    private void fireAlarm() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list before its intent is
        // sent, so a later peek sees only alarms that were set again.
        alarms.getNextScheduledAlarm().operation.send();
        TestSupport.settle();
    }

    private static ImageButton button(Activity a) {
        return a.findViewById(R.id.checkinbutton);
    }

    private SearchActivity search() {
        return TestSupport.start(new Intent(app, SearchActivity.class));
    }

    private String stored(String key) {
        return new LocalStorage(app).GetItem(key);
    }

    /** Checks in at Northside Auto Salvage (yard 1) through the header, as the user does. */
    private SearchActivity checkIn() {
        SearchActivity s = search();
        button(s).performClick();
        at(45.5897, -122.6832);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tap Yard to Check In", shadowOf(list).getTitle().toString());
        assertEquals("[Northside Auto Salvage, Eastside U-Pull]", Arrays.toString(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        TestSupport.settle();
        return s;
    }

    @Test
    public void checkInFromTheHeader() {
        SearchActivity s = search();
        button(s).performClick();
        // While logged out, the button only shows the login toast.
        assertEquals(app.getString(R.string.login_msg), ShadowToast.getTextOfLatestToast());

        TestSupport.logIn("u1");
        // With GPS off, the button offers to turn it on, and accepting opens the location settings
        // screen.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        s = search();
        button(s).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to Enable GPS of your device NOW?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        button(s).performClick();
        // At a fix with no yard nearby, the app shows a toast instead of a list.
        at(40.75, -73.99);
        assertEquals("No yards found to check in to.", ShadowToast.getTextOfLatestToast());

        s = checkIn();
        assertEquals("You have successfully checked in!", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(1), ApiStandIn.checkedIn("u1"));
        // Once checked in, the button's drawable changes, and a freshly started search screen
        // shows the same from stored state.
        assertEquals(R.drawable.checked_enabled, shadowOf(button(s).getDrawable()).getCreatedFromResId());
        assertEquals("1", stored(LocalStorage.IS_CHECKED_IN));
        assertTrue(stored(LocalStorage.LAST_CHECKIN).contains("\"locationId\":\"1\""));
        // peek leaves the recheck alarm in place; its intent carries CheckInReceiver's action.
        assertEquals(CheckInReceiver.MY_INTENT_ALARM, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(R.drawable.checked_enabled, shadowOf(button(search()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkInStatusShowsYardAndUserAndChecksOut() {
        TestSupport.logIn("u4");
        SearchActivity s = checkIn();
        // While checked in, the same button opens the status screen instead of the yard list.
        button(s).performClick();
        CheckInStatusActivity status = TestSupport.next(s);
        assertEquals("Northside Auto Salvage", text(status, R.id.lblName));
        assertEquals("9450 N Columbia Blvd Portland", text(status, R.id.lblAddress));
        assertEquals("DanThePuller", text(status, R.id.lblUsername));
        assertEquals(View.VISIBLE, status.findViewById(R.id.lblPartsPuller).getVisibility());
        // Back only finishes the status screen; the check-in stays, so the button opens status
        // again.
        status.findViewById(R.id.btnBack).performClick();
        assertTrue(status.isFinishing());

        button(s).performClick();
        status = TestSupport.next(s);
        assertEquals("DanThePuller", text(status, R.id.lblUsername));
        // Checkout ends the check-in both in ApiStandIn and in LocalStorage, and closes the
        // screen.
        status.findViewById(R.id.btnCheckout).performClick();
        TestSupport.settle();
        assertNull(ApiStandIn.checkedIn("u4"));
        assertEquals("0", stored(LocalStorage.IS_CHECKED_IN));
        assertTrue(status.isFinishing());
    }

    @Test
    public void reCheckAlarmKeepsOrEndsTheCheckIn() throws Exception {
        TestSupport.logIn("u1");
        checkIn();
        // The stand-in forgets the check-in and the token; the user logs in again.
        ApiStandIn.reset();
        TestSupport.logIn("u1");
        fireAlarm();
        // A fix this close keeps the check-in and sets a new alarm.
        at(45.5924, -122.6832);
        assertEquals(Integer.valueOf(1), ApiStandIn.checkedIn("u1"));
        assertEquals("1", stored(LocalStorage.IS_CHECKED_IN));
        assertNotNull(alarms.peekNextScheduledAlarm());

        fireAlarm();
        // This fix, farther from the yard, ends the check-in and sets no further alarm.
        at(45.5951, -122.6832);
        assertNull(ApiStandIn.checkedIn("u1"));
        assertEquals("0", stored(LocalStorage.IS_CHECKED_IN));
        assertNull(alarms.peekNextScheduledAlarm());

        checkIn();
        // The token the alarm finds stored is refused.
        app.getSharedPreferences(LocalStorage.SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.stored_user_token), "refused").commit();
        fireAlarm();
        at(45.5924, -122.6832);
        assertNull(ApiStandIn.checkedIn("u1"));
        assertEquals("0", stored(LocalStorage.IS_CHECKED_IN));
    }

    @Test
    public void reCheckinActivityRenewsTheAlarmOnlyForUnchangedYards() {
        TestSupport.logIn("u1");
        checkIn();
        // Consumes the alarm that checkIn() set, so any alarm found afterwards was set by
        // ReCheckinActivity.
        alarms.getNextScheduledAlarm();
        ReCheckinActivity again = TestSupport.start(new Intent(app, ReCheckinActivity.class));
        // At the checked-in yard's location the activity finishes and sets a new recheck alarm.
        at(45.5897, -122.6832);
        assertTrue(again.isFinishing());
        assertEquals(CheckInReceiver.MY_INTENT_ALARM, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());

        again = TestSupport.start(new Intent(app, ReCheckinActivity.class));
        // At a fix far from that yard it finishes without setting one.
        at(29.7702, -95.2591);
        assertTrue(again.isFinishing());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
