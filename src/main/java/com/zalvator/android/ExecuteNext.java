package com.zalvator.android;

/**
 * Internal enum to track next function to target in the SavedGames flow.
 */
enum ExecuteNext
{
    /**
     * None means no saved-games step is queued to run next.
     */
    None,
    OpenSave,
    CommitSave,
    LoadSave,
    DeleteSave,
    ShowSavedGamesUI
}
