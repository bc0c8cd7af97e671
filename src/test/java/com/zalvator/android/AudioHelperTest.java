/*
 * Checks that AudioHelper.IsMusicPlaying follows the activity's audio service: Robolectric's
 * AudioManager starts with no music active, so the first call must answer false, and once the
 * shadow reports music as active the same call must answer true.
 */
package com.zalvator.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {
    @Test
    public void isMusicPlayingFollowsTheAudioService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(AudioHelper.instance().IsMusicPlaying(activity));
        shadowOf(audioManager).setIsMusicActive(true);
        assertTrue(AudioHelper.instance().IsMusicPlaying(activity));
    }
}
