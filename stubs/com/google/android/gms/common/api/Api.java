package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * An API that a GoogleApiClient is built with.
 */
public final class Api {
}
