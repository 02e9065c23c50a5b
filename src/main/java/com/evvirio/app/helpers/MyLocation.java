/*
 * Requests updates from whichever of GPS and network are enabled and arms a 20 s timeout. deliver
 * is the single exit: it runs for the first fix or for the timeout and clears _result so later
 * events are ignored. It also cancels the other path and calls the LocationResult once.
 */
package com.evvirio.app.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets one location fix from the enabled providers. The first fix wins; without one within
 * TIMEOUT_MS the newest last known location (or null) is handed over instead.
 */
public class MyLocation {
    private static final long TIMEOUT_MS = 20000;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<String> _providers = new ArrayList<String>();
    private LocationManager _manager;
    /**
     * Non-null only while a request is waiting; null means the answer was already given.
     */
    private LocationResult _result;

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    private final LocationListener _listener = new LocationListener() {
        public void onLocationChanged(Location location) { deliver(location); }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            // Keeps the newest last known fix; if the GPS fix is 5 min old and the network fix 1
            // min old, the network fix wins.
            Location last = null;
            for (String provider : _providers) {
                Location location = _manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
            deliver(last);
        }
    };

    public void getLocation(Context context, LocationResult result) {
        _result = result;
        _manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (_manager.isProviderEnabled(provider)) {
                _providers.add(provider);
                _manager.requestLocationUpdates(provider, 0, 0, _listener, Looper.getMainLooper());
            }
        }
        // Posted even when no provider is enabled; then the list is empty and the result gets null
        // after 20 s.
        _handler.postDelayed(_timeout, TIMEOUT_MS);
    }

    private void deliver(Location location) {
        if (_result == null)
            return;

        LocationResult result = _result;
        // Cleared before the callback, so a fix or timeout arriving during or after it returns
        // early.
        _result = null;
        _handler.removeCallbacks(_timeout);
        _manager.removeUpdates(_listener);
        result.gotLocation(location);
    }
}
