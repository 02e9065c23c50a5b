/*
 * Tests how SplashActivity routes a launcher start. It shows the version text and, once two
 * seconds of main-looper time have run, starts the next screen and finishes. With no stored token
 * the next screen is SearchActivity. With a token for u1 saved in evvirio_settings it goes to
 * HomeActivity and copies the saved has_comments flag into SearchState.currentSearch. After a
 * TestSupport.reset the same token leads to search instead, while the device_id is kept and the
 * flag reaches the search screen's checkbox.
 */
package com.evvirio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvirio.app.AppTestRunner;
import com.evvirio.app.R;
import com.evvirio.app.TestSupport;
import com.evvirio.app.state.SearchState;
import com.evvirio.stub.ApiStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {
    @Test
    public void withoutStoredTokenTheSplashGoesToSearch() {
        TestSupport.reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evvirio.app", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        assertEquals("Version 2.0", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());

        // The next activity is looked up only after this much main-looper time, so a start posted
        // with a delay of up to two seconds has already happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aValidStoredTokenGoesHomeARefusedOneToSearchWithTheSettingsRestored() {
        TestSupport.reset();
        // Mode 0 is MODE_PRIVATE. The file name and keys must be the ones the app reads at start,
        // or the saved token and flag would not be seen.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("evvirio_settings", 0);
        prefs.edit().putString("user_token", ApiStandIn.token("u1")).putBoolean("has_comments", true).commit();
        assertEquals(HomeActivity.class.getName(), afterSplash().getComponent().getClassName());
        assertTrue(SearchState.currentSearch.hasCommentsOnly);
        String deviceId = prefs.getString("device_id", "");
        assertFalse(deviceId.isEmpty());

        TestSupport.reset();  // the next start; the stand-in has forgotten the token
        Intent next = afterSplash();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // device_id is written on the first start and must come through the second start
        // unchanged.
        assertEquals(deviceId, prefs.getString("device_id", ""));
        SearchActivity search = TestSupport.start(next);
        assertTrue(((CheckBox) search.findViewById(R.id.searchCommentsOnly)).isChecked());
    }

    private static Intent afterSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evvirio.app", SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // settle runs after the looper time because, unlike the first test, the target here
        // depends on how the stored token is answered.
        TestSupport.settle();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
