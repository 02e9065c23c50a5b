/*
 * Abstract callbacks for location events: provider enable, disable and status changes, a timeout
 * notice per location type, and location updates that carry that type and a freshness flag.
 */
package com.evvirio.app.helpers;

import android.location.Location;
import android.os.Bundle;

public abstract class BestLocationListener {
    public abstract void onProviderDisabled(String provider);
    public abstract void onProviderEnabled(String provider);
    public abstract void onStatusChanged(String provider, int status, Bundle extras);
    public abstract void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type);
    public abstract void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh);
}
