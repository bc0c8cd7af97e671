package com.zalvator.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Utility functions for Audio on Android.
 */
public class AudioHelper {
    private static AudioHelper _instance = null;

    private AudioHelper() {}

    /**
     * Singleton
     */
    public static AudioHelper instance() {
        // Created on the first call and reused on every later call.
        return _instance == null ? _instance = new AudioHelper() : _instance;
    }

    /**
     * Returns if music is currently playing by calling isMusicActive system service.
     */
    public boolean IsMusicPlaying(Activity activity) {
        // The activity must not be null; it only supplies the audio system service.
        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }
}
