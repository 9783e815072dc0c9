// A stand-in for Google Play services, which is not available here.
package com.google.android.gms.location;

/**
 * Setters ignore their arguments, unlike Play services.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
    }
}
