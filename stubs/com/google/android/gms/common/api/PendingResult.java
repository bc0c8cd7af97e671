package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * The in-memory server answers at once, so the result is ready when the call returns.
 */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit units) {
        return result;
    }
}
