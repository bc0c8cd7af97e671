package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * What a call answers, with its status.
 */
public abstract class Result {
    private final Status status;

    protected Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
