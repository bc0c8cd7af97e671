/*
 * Callbacks for asynchronous saved-games operations. Open, commit, load and delete each have a
 * success and a failure method, and failures carry a status string. Open and load pass the byte
 * data, and a conflict passes both the local and remote copies.
 */
package com.zalvator.android;

/**
 * Callback interface for asynchronous SavedGames operations on Android.
 */
interface SavedGamesListener
{
    void onConnectionFailedForward(String status);

    void onOpenSavedGamesUIFailed(String status);

    void onOpenSaveSucceeded(byte[] data);
    void onOpenSaveFailed(String status);

    void onCommitSaveSucceeded();
    void onCommitSaveFailed(String status);

    void onLoadSaveSucceeded(byte[] data);
    void onLoadSaveFailed(String status);

    void onDeleteSaveSucceeded();
    void onDeleteSaveFailed(String status);

    void onConflictResolution(String message, byte[] local, byte[] remote);

    void onExceptionRaised(Exception e);
}
