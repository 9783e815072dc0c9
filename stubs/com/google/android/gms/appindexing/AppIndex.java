// A stand-in for Google Play services, which is not available here.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * App Indexing does nothing here; start and end answer success at once.
 */
public class AppIndex {
    /**
     * A plain Object here; Play services declares an Api type.
     */
    public static final Object API = new Object();

    public static class AppIndexApi {
        public static PendingResult<Status> start(GoogleApiClient client, Action action) {
            return new PendingResult<Status>(new Status(0));
        }

        public static PendingResult<Status> end(GoogleApiClient client, Action action) {
            return new PendingResult<Status>(new Status(0));
        }
    }
}
