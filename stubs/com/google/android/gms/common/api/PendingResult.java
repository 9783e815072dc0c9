// A stand-in for Google Play services, which is not available here.
package com.google.android.gms.common.api;

/**
 * Holds a result that is already known and hands it to the callback when one is set.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs at once on the caller's thread here; Play services posts it.
        callback.onResult(result);
    }
}
