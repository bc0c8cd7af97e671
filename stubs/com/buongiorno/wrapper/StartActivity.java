package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.Intent;

import com.zalvator.android.SavedGamesProxyActivity;

/**
 * Stand-in for the game wrapper's StartActivity; not the wrapper's code. It opens SavedGamesProxyActivity
 * from the game's activity, handing it the intent to start for result and the request code.
 */
public class StartActivity {
    /** Called from a background task: the activity is started on the UI thread. */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, SavedGamesProxyActivity.class)
                .putExtra(SavedGamesProxyActivity.EXTRA_INTENT, intent)
                .putExtra(SavedGamesProxyActivity.EXTRA_REQUEST_CODE, requestCode)));
    }
}
