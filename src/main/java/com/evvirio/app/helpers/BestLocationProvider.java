/*
 * Wraps LocationManager so one listener gets every fix from GPS, the network provider or both,
 * tagged with its source and a freshness flag, plus a callback when a provider stays silent too
 * long. Each started provider gets a ProviderListener that is both its location listener and its
 * timeout Runnable; the Runnable is posted on a main-looper Handler and reposted after every fix.
 * stopLocationUpdates undoes both for all providers, and a new start always stops first.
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
 * Requests updates from GPS and/or network and reports every fix, each provider's update timeout
 * and provider status to one BestLocationListener, on the main thread.
 */
public class BestLocationProvider {
    public enum LocationType {
        GPS,
        NETWORK
    }

    /**
     * Main looper, so timeouts run on the main thread like the location callbacks.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Remembers what start registered, so stopLocationUpdates can remove every listener and
     * pending timeout.
     */
    private final List<ProviderListener> _providerListeners = new ArrayList<ProviderListener>();
    private final LocationManager _manager;
    private final boolean _useGPS;
    private final boolean _useNetwork;
    private final long _updateTimeoutMs;
    private final long _minTimeMs;
    private final long _maxFreshAgeMs;
    private final float _minDistance;
    private BestLocationListener _listener;

    /**
     * A provider times out when it gives no fix for updateTimeoutMs. A fix is fresh when it is at
     * most maxFreshAgeMinutes old. minTimeMs and minDistance are passed to the LocationManager.
     */
    public BestLocationProvider(Context context, boolean useGPS, boolean useNetwork, long updateTimeoutMs,
            long minTimeMs, int maxFreshAgeMinutes, float minDistance) {
        _manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        _useGPS = useGPS;
        _useNetwork = useNetwork;
        _updateTimeoutMs = updateTimeoutMs;
        _minTimeMs = minTimeMs;
        // Converts minutes to milliseconds in long arithmetic; 5 minutes gives 300000.
        _maxFreshAgeMs = maxFreshAgeMinutes * 60000L;
        _minDistance = minDistance;
    }

    public void startLocationUpdatesWithListener(BestLocationListener listener) {
        // Stopping first keeps a second call from leaving the earlier listeners and timeouts
        // running.
        stopLocationUpdates();
        _listener = listener;

        // With both flags false nothing is requested and the listener never hears anything.
        if (_useGPS)
            start(LocationManager.GPS_PROVIDER, LocationType.GPS);
        if (_useNetwork)
            start(LocationManager.NETWORK_PROVIDER, LocationType.NETWORK);
    }

    private void start(String provider, LocationType type) {
        ProviderListener providerListener = new ProviderListener(type);
        _providerListeners.add(providerListener);
        _manager.requestLocationUpdates(provider, _minTimeMs, _minDistance, providerListener, Looper.getMainLooper());
        // A provider that never delivers a fix reports its timeout once, updateTimeoutMs after the
        // start.
        _handler.postDelayed(providerListener, _updateTimeoutMs);
    }

    // Does nothing when updates were never started.
    public void stopLocationUpdates() {
        for (ProviderListener providerListener : _providerListeners) {
            _manager.removeUpdates(providerListener);
            _handler.removeCallbacks(providerListener);
        }
        _providerListeners.clear();
    }

    // Listens to one provider; run() is its update timeout.
    private class ProviderListener implements LocationListener, Runnable {
        private final LocationType _type;

        ProviderListener(LocationType type) { _type = type; }

        @Override
        public void run() {
            // Fires once; it is posted again only when a new fix arrives.
            _listener.onLocationUpdateTimeoutExceeded(_type);
        }

        @Override
        public void onLocationChanged(Location location) {
            // The timeout restarts with each fix; the listener may stop updates, which cancels it.
            _handler.removeCallbacks(this);
            _handler.postDelayed(this, _updateTimeoutMs);
            // The age is now minus the fix's time. With maxFreshAgeMinutes of 2 (120000 ms), a fix
            // 90 s old is fresh and one 3 min old is not.
            boolean isFresh = System.currentTimeMillis() - location.getTime() <= _maxFreshAgeMs;
            _listener.onLocationUpdate(location, _type, isFresh);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            _listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            _listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            _listener.onProviderDisabled(provider);
        }
    }
}
