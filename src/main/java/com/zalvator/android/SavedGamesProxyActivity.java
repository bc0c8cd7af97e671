package com.zalvator.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A basic activity whose purpose is to receive the result of another activity.
 */
public class SavedGamesProxyActivity extends Activity
{
    /**
     * Extras of the intent that starts this activity: the intent to start for result, and its request code.
     */
    public static final String EXTRA_INTENT = "com.zalvator.android.INTENT";
    public static final String EXTRA_REQUEST_CODE = "com.zalvator.android.REQUEST_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(getIntent().getParcelableExtra(EXTRA_INTENT), getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
    }

    /*
     * Checks the snapshot extras of a successful result, then passes the result
     * on and closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // we only care about ok results.
        if (intent != null && resultCode == RESULT_OK)
        {
            if(!intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")
                    && intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW"))
            {
                
            }
        }

        // Call the base class implementation and finish the activity.
        super.onActivityResult(requestCode, resultCode, intent);
        // The base call runs first; the proxy then finishes for every result code, request code or
        // intent, so it closes as soon as any result comes back.
        finish();
    }
}
