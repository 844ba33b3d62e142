/*
 * Picks one last known location from all the providers the location service lists, then publishes
 * its coordinates and provider name.
 */
package ru.pelraro.android.mytracker.fingerprint;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import ru.pelraro.android.mytracker.MyTrackerLog;

public class LocationCollector extends FingerprintBase {

    public void collectLocation(Context context) {
        // Clearing first means a run that finds no location leaves no parameters, rather than
        // stale ones.
        clearParams();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        Location location = null;
        String locationProvider = null;
        // These are only starting bounds; the location == null check takes the first non-null fix
        // whatever its accuracy or time.
        float accuracy = Float.MAX_VALUE;
        long time = 0;
        // Keep the first known location, replaced only by one that is both newer and more accurate
        for (String provider : providers) {
            // A SecurityException skips only that provider, and the loop goes on with the rest.
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null) {
                    float acc = l.getAccuracy();
                    long t =  l.getTime();
                    // For example, a first fix at t=100, acc=50 is replaced by t=200, acc=20; a
                    // later t=300, acc=30 is not, because its accuracy is not below 20.
                    if (location == null ||
                            t > time && acc < accuracy) {
                        accuracy = acc;
                        time = t;
                        locationProvider = provider;
                        location = l;
                     }
                }
            } catch (SecurityException e) {
                MyTrackerLog.debug("No permissions for get geo data");
            }
        }
        if (location != null) {
            // Stored as "latitude,longitude" in Java's default double-to-string form.
            putParam("location", location.getLatitude() + "," + location.getLongitude());
            putParam("location_provider", locationProvider);
            MyTrackerLog.debug("location: "+location.getLatitude()+", "+location.getLongitude()+"  provider: "+locationProvider);
        }
    }

}
