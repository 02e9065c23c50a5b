// Stand-in for Google Analytics v2's EasyTracker: hands out one Tracker that keeps what it is
// given and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance() { return instance; }

    public static Tracker getTracker() { return tracker; }

    public void setContext(Context context) { }

    /**
     * Does nothing here; the library's dispatch sends queued hits.
     */
    public void dispatch() { }
}
