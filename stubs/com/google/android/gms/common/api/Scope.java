package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * A permission that a GoogleApiClient asks the player for.
 */
public final class Scope {
}
