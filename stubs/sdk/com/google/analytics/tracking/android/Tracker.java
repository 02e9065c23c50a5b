// Stand-in for Google Analytics v2's Tracker: keeps the views and custom dimensions it is given,
// sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<String> views = new ArrayList<String>();
    public final Map<Integer, String> dimensions = new HashMap<Integer, String>();

    /**
     * Only records the view; the library's sendView sends a hit.
     */
    public void sendView(String view) { views.add(view); }

    public void setCustomDimension(int index, String value) { dimensions.put(index, value); }
}
