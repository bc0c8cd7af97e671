package com.zalvator.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;

import com.belrafen.utils.DiskUtils;
import com.unity3d.player.UnityPlayer;
import com.zalvator.android.AudioHelper;
import com.zalvator.android.SavedGamesManager;
import com.zalvator.armory.AndroidDialogPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, and no more, so that the plug-in can be tried without the game: under Robolectric, the
 * Android host, it creates the game's activity, calls the plug-in as the game's scripts do, and prints every
 * message that reaches the game and each figure it gets back. It is not a test and asserts nothing.
 * Start it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Runs the Android main looper, while the plug-in's background tasks work, until the game has had count messages. */
    private static void waitForMessages(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("Unity").size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        SavedGamesManager savedGames = SavedGamesManager.instance();
        savedGames.initialize(activity, "example-save", "Saved games");
        savedGames.OpenSave();
        waitForMessages(1);
        String save = "Level 3, 1200 gold";
        System.out.println("The game saves: " + save);
        savedGames.CommitSave(save.getBytes(UTF_8), "Level 3");
        waitForMessages(2);
        savedGames.OpenSave();
        waitForMessages(3);
        savedGames.LoadSave();
        waitForMessages(4);
        savedGames.deinitialize();

        AndroidDialogPlugin dialogs = new AndroidDialogPlugin("1", "HMGODialogs", "OnDialogAnswer");
        dialogs.showAlertDialog("Quit", "Leave the game?", new String[]{"Yes", "No"});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The player presses "No".
        ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1).performClick();

        System.out.println("Messages the game received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg.trim());
        }
        System.out.println("AudioHelper.IsMusicPlaying: " + AudioHelper.instance().IsMusicPlaying(activity));
        System.out.println("DiskUtils.getTotalSpace: " + DiskUtils.getTotalSpace());
        System.out.println("DiskUtils.getFreeSpace: " + DiskUtils.getFreeSpace());
        System.out.println("DiskUtils.getUsableSpace: " + DiskUtils.getUsableSpace());
        System.out.println("DiskUtils.getOccupiedSpace: " + DiskUtils.getOccupiedSpace());
        System.out.println("DiskUtils.getUnusableSpace: " + DiskUtils.getUnusableSpace());
    }
}
