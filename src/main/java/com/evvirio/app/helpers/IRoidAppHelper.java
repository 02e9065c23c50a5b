/*
 * Static helpers: a network check, toasts from any thread, a dialog that sends the user to the
 * location settings, and a one-shot alarm that broadcasts CheckInReceiver.MY_INTENT_ALARM a few
 * seconds later. setTimer and cancelTimer build the same PendingIntent, which is how cancel finds
 * the alarm set earlier.
 */
package com.evvirio.app.helpers;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.evvirio.app.activities.checkin.CheckInReceiver;

public class IRoidAppHelper {
    // How long after a check-in the alarm fires CheckInReceiver.
    private static final long TIMER_DELAY_MS = 5000;

    /**
     * Not instantiable; all members are static.
     */
    private IRoidAppHelper() { }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no active network, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Safe to call from any thread: the toast is always shown on the main thread.
    public static void ShowToast(final Context context, final String message) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };

        // On the main thread the toast shows before this returns; from any other thread it is
        // queued and may appear later.
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            new Handler(Looper.getMainLooper()).post(show);
    }

    public static void ShowGPSDisabledAlertToUser(final Context context, String message) {
        // context must be an Activity, since a dialog needs a window. setCancelable(false) means
        // back and outside taps do not close it; only the two buttons do.
        new AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .show();
    }

    // The same action and request code 0 each time, so a new alarm replaces a pending one.
    private static PendingIntent getTimerIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(CheckInReceiver.MY_INTENT_ALARM), 0);
    }

    public static void setTimer(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the broadcast goes out about 5
        // s after the call even when the screen is off.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TIMER_DELAY_MS, getTimerIntent(context));
    }

    public static void cancelTimer(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Matches by the same intent and request code, so it removes the alarm from setTimer; with
        // none pending it does nothing.
        am.cancel(getTimerIntent(context));
    }
}
