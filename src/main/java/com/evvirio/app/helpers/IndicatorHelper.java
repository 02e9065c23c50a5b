/*
 * Keeps at most one full-screen progress popup, inflated from indicator_popup over the current
 * activity and held in a static field; showing a new one first dismisses the old, and
 * hideIndicator dismisses and forgets it.
 */
package com.evvirio.app.helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.evvirio.app.R;
import com.evvirio.app.state.AppState;

public class IndicatorHelper {
    private static PopupWindow _indicatorPopup;

    // Show a "we're working" indicator (for use on the current activity).
    public static void showIndicator() {
        showIndicator(AppState.currentActivity.getContentView());
    }

    // Shows a modal progress indicator using the given anchor
    public static void showIndicator(View anchor) {
        if (_indicatorPopup != null)
            hideIndicator();

        LayoutInflater layoutInflater = (LayoutInflater)AppState.currentActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View indicatorView = layoutInflater.inflate(R.layout.indicator_popup, null);

        try {
            _indicatorPopup = new PopupWindow(indicatorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _indicatorPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } catch (Exception ex) {
            // If showing fails, the popup is dismissed and dropped, so no indicator stays up and a
            // later hideIndicator has nothing to act on.
            try {
                _indicatorPopup.dismiss();
            } catch (Exception ignored) {
            }
            _indicatorPopup = null;
        }
    }

    // Hide any existing indicator.
    public static void hideIndicator() {
        if (_indicatorPopup != null) {
            try {
                _indicatorPopup.dismiss();
            } catch (Exception ignored) {
            }
        }

        // Cleared even if dismiss threw, so the next show never reuses a broken popup.
        _indicatorPopup = null;
    }
}
