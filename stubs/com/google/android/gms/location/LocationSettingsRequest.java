// A stand-in for Google Play services, which is not available here.
package com.google.android.gms.location;

/**
 * Builder discards added requests; built requests are empty.
 */
public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
