/*
 * Drives SavedGamesManager as the game's scripts would and checks, in order, the messages the game
 * receives, read back from the log under the tag Unity as "HMGOSavedGames.<method>: <text>". A
 * second GoogleApiClient, otherDevice, writes the same save directly through Games.Snapshots to
 * play another device and so create conflicts. The field received records how many messages
 * earlier receive calls returned, so each call sees only new ones. Each test builds its own
 * activity and initializes the manager; tearDown deinitializes it and clears
 * GoogleApiClient.signedOut, which is static and would otherwise stay set for later tests.
 */
package com.zalvator.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesManagerTest {
    private Activity activity;
    private SavedGamesManager manager;
    // The server outlives a test, so each test keeps its own save.
    private final String saveName = "save-" + UUID.randomUUID();
    /**
     * Built with no callbacks and never connected; each of its Snapshots calls is awaited for up
     * to one second.
     */
    private GoogleApiClient otherDevice;
    /**
     * Count of Unity log messages already returned by receive; receive moves it to the end of the
     * log.
     */
    private int received = 0;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        otherDevice = new GoogleApiClient.Builder(activity, null, null).build();
        manager = SavedGamesManager.instance();
        manager.initialize(activity, saveName, "Saved games");
        manager.EnableDebug();
    }

    @After
    public void tearDown() {
        manager.deinitialize();
        GoogleApiClient.signedOut = false;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(UTF_8);
    }

    private static String base64(String text) {
        // Base64.DEFAULT ends the text with a newline, so an expected payload carries it too, and
        // messages are compared untrimmed.
        return Base64.encodeToString(bytes(text), Base64.DEFAULT);
    }

    private static String message(String method, String text) {
        // For example, message("OnOpenSaveSuccess", "") is "HMGOSavedGames.OnOpenSaveSuccess: ",
        // the form an empty payload takes.
        return "HMGOSavedGames." + method + ": " + text;
    }

    /** Runs the main looper, while background tasks work, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 rounds of idling plus a 5 ms sleep, at least five seconds, without
        // failing; the assertion after it then shows what did arrive.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The next count messages that the game receives. */
    private List<String> receive(int count) throws InterruptedException {
        // Waits for at least count new messages but returns every new one, so an unexpected extra
        // message fails the caller's assertion instead of spilling into the next receive. With
        // count 0 it returns at once, without running the looper.
        runUntil(() -> messages().size() >= received + count);
        List<String> all = messages();
        List<String> next = all.subList(received, all.size());
        received = all.size();
        return next;
    }

    private Snapshot openOnOtherDevice() {
        // The third argument false means the save is not created here, so it must already exist,
        // as the manager's OpenSave leaves it.
        return Games.Snapshots.open(otherDevice, saveName, false).await(1, SECONDS).getSnapshot();
    }

    private void commitOnOtherDevice(Snapshot snapshot, String text) {
        snapshot.getSnapshotContents().writeBytes(bytes(text));
        Games.Snapshots.commitAndClose(otherDevice, snapshot, new SnapshotMetadataChange.Builder().setDescription(text).build()).await(1, SECONDS);
    }

    /** Leaves a server conflict: the other device commits over a change made since it opened the save. */
    private String makeServerConflict() throws InterruptedException {
        // Trace: the manager opens the save; otherDevice opens it too and keeps that copy; the
        // manager commits level 1; otherDevice then commits over the copy it opened before level
        // 1. The manager's next commit reports the two versions, level 1 and stale, and a conflict
        // id.
        manager.OpenSave();
        receive(1);
        Snapshot stale = openOnOtherDevice();
        manager.CommitSave(bytes("level 1"), "Level 1");
        receive(1);
        commitOnOtherDevice(stale, "stale");
        manager.CommitSave(bytes("level 2"), "Level 2");
        List<String> conflict = receive(3);
        assertEquals(Arrays.asList(message("SetSnapshot1", base64("level 1")), message("SetSnapshot2", base64("stale"))), conflict.subList(0, 2));
        // Strips the prefix "HMGOSavedGames.OnConflictResolution: " to leave the id the game is
        // meant to resolve with.
        return conflict.get(2).substring(message("OnConflictResolution", "").length());
    }

    @Test
    public void firstOperationConnectsAndRunsOnConnected_deinitializeDisconnects() throws InterruptedException {
        manager.OpenSave();
        // Nothing arrives before the main looper runs: the client answers connect() later, on the
        // looper, and the open waits for that answer.
        assertEquals(Arrays.asList(), receive(0));
        assertEquals(Arrays.asList(message("OnOpenSaveSuccess", "")), receive(1));
        // The client reconnects by itself after a suspension: the open that ran on the first connection does not run again.
        manager.onConnectionSuspended(1);
        manager.onConnected(null);
        assertEquals(Arrays.asList(message("OnConnectionFailedForward", "Connection suspended: 1"), message("OnConnectionFailedForward",
                "Connection was successful but no NextTask was specified. Reset AsyncPendingTask.")), receive(2));

        manager.deinitialize();
        manager.initialize(activity, saveName, "Saved games");
        GoogleApiClient.signedOut = true;
        manager.OpenSave();
        // Signed out, the connection fails with ConnectionResult.SIGN_IN_REQUIRED, whose value 4
        // appears in the forwarded text.
        assertEquals(Arrays.asList(message("OnConnectionFailedForward", "SIGN_IN_REQUIRED(4)")), receive(1));
    }

    @Test
    public void openSaveCreatesAMissingSaveEmptyAndReturnsAWrittenOne() throws InterruptedException {
        // A save that did not exist is created and opens with an empty payload; after otherDevice
        // writes it, the same call returns the written bytes.
        manager.OpenSave();
        assertEquals(Arrays.asList(message("OnOpenSaveSuccess", "")), receive(1));
        commitOnOtherDevice(openOnOtherDevice(), "level 1");
        manager.OpenSave();
        assertEquals(Arrays.asList(message("OnOpenSaveSuccess", base64("level 1"))), receive(1));
    }

    @Test
    public void commitsFollowEachOtherAndLoadReturnsTheLast() throws InterruptedException {
        manager.OpenSave();
        assertEquals(Arrays.asList(message("OnOpenSaveSuccess", "")), receive(1));
        // Once connected, the operations run in the order the game called them.
        manager.CommitSave(bytes("level 1"), "Level 1");
        manager.CommitSave(bytes("level 2"), "Level 2");
        manager.LoadSave();
        manager.OpenSave();
        // Two commit answers, then load and open both see level 2, the later commit.
        assertEquals(Arrays.asList(message("OnCommitSaveSuccess", ""), message("OnCommitSaveSuccess", ""),
                message("OnLoadSaveSuccess", base64("level 2")), message("OnOpenSaveSuccess", base64("level 2"))), receive(4));
    }

    @Test
    public void commitAfterAnotherDeviceWroteReportsBothCopiesAndWritesNothing() throws InterruptedException {
        manager.OpenSave();
        receive(1);
        // otherDevice writes after the manager opened the save, so the manager's commit reports
        // the server copy as SetSnapshot1 and its own as SetSnapshot2, with an empty conflict id;
        // the load afterwards still returns the other device's bytes, so "mine" was not written.
        commitOnOtherDevice(openOnOtherDevice(), "other device");
        manager.CommitSave(bytes("mine"), "Mine");
        manager.LoadSave();
        assertEquals(Arrays.asList(message("SetSnapshot1", base64("other device")), message("SetSnapshot2", base64("mine")),
                message("OnConflictResolution", ""), message("OnLoadSaveSuccess", base64("other device"))), receive(4));
    }

    @Test
    public void serverConflictIsResolvedWithTheIdTheGameWasGiven() throws InterruptedException {
        String conflictId = makeServerConflict();
        // Resolving with the id from OnConflictResolution commits the given bytes, which a load
        // then returns.
        manager.ResolveConflictingSave(conflictId, bytes("resolved"), "Resolved");
        assertEquals(Arrays.asList(message("OnCommitSaveSuccess", "")), receive(1));
        manager.LoadSave();
        assertEquals(Arrays.asList(message("OnLoadSaveSuccess", base64("resolved"))), receive(1));
    }

    @Test
    public void resolveWithAStaleIdReportsTheNewerConflictAgain() throws InterruptedException {
        String conflictId = makeServerConflict();
        // An id that does not match gives no commit answer; the same two versions and the earlier
        // conflict id are reported again.
        manager.ResolveConflictingSave("stale-id", bytes("resolved"), "Resolved");
        assertEquals(Arrays.asList(message("SetSnapshot1", base64("level 1")), message("SetSnapshot2", base64("stale")),
                message("OnConflictResolution", conflictId)), receive(3));
    }

    @Test
    public void commitAndLoadWithoutASaveFail() throws InterruptedException {
        // With no OpenSave first, the commit fails as a failed conflict resolution and the load
        // names the save it found no snapshot for.
        manager.CommitSave(bytes("level 1"), "Level 1");
        assertEquals(Arrays.asList(message("OnCommitSaveFailed", "Commit: Conflict resolution failed.")), receive(1));
        manager.LoadSave();
        assertEquals(Arrays.asList(message("OnLoadSaveFailed", "Load: Snapshot is null: " + saveName)), receive(1));
        // An empty save fails to load too.
        manager.OpenSave();
        manager.LoadSave();
        assertEquals(Arrays.asList(message("OnOpenSaveSuccess", ""), message("OnLoadSaveFailed", "Load: Snapshot is null: " + saveName)), receive(2));
    }

    @Test
    public void deleteSaveRemovesIt() throws InterruptedException {
        manager.OpenSave();
        receive(1);
        manager.CommitSave(bytes("level 1"), "Level 1");
        // After DeleteSave the load finds no snapshot, and a further commit fails just as with no
        // save opened.
        manager.DeleteSave();
        manager.LoadSave();
        manager.CommitSave(bytes("level 2"), "Level 2");
        assertEquals(Arrays.asList(message("OnCommitSaveSuccess", ""), message("OnDeleteSaveSuccess", ""),
                message("OnLoadSaveFailed", "Load: Snapshot is null: " + saveName), message("OnCommitSaveFailed", "Commit: Conflict resolution failed.")), receive(4));
    }

    @Test
    public void savedGamesUiStartsThePickerThroughTheProxyActivity() throws InterruptedException {
        ShadowActivity game = shadowOf(activity);
        // The picker is reached in two steps: the game's activity starts SavedGamesProxyActivity,
        // which runUntil waits for, and the proxy, built from that captured intent, starts the
        // picker for result.
        manager.OpenSavedGamesUI();
        runUntil(() -> game.peekNextStartedActivity() != null);
        Intent proxyIntent = game.getNextStartedActivity();

        SavedGamesProxyActivity proxy = Robolectric.buildActivity(SavedGamesProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Snapshots.ACTION_SELECT_SNAPSHOT, picker.intent.getAction());
        // The title given to initialize, "Saved games", reaches the picker as its title extra.
        assertEquals("Saved games", picker.intent.getStringExtra("title"));
        // A result from the picker, here RESULT_OK with an empty intent, finishes the proxy.
        shadowOf(proxy).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertTrue(proxy.isFinishing());

        // Without the game's activity the picker cannot start: the exception reaches the game.
        manager.deinitialize();
        manager.OpenSavedGamesUI();
        // Only the prefix is checked, since the exception's text follows it.
        assertTrue(receive(1).get(0).startsWith(message("OnExceptionRaised", "")));
    }

    @Test
    public void signInFailureIsForwardedAndOnlyLoadDeleteAndPickerStartTheSignIn() throws InterruptedException {
        // OpenSave's sign-in failure is forwarded without starting any activity, while LoadSave's
        // failure also starts the sign-in intent for result with request code 9001.
        GoogleApiClient.signedOut = true;
        ShadowActivity game = shadowOf(activity);
        manager.OpenSave();
        assertEquals(Arrays.asList(message("OnConnectionFailedForward", "SIGN_IN_REQUIRED(4)")), receive(1));
        assertNull(game.getNextStartedActivityForResult());

        manager.LoadSave();
        assertEquals(Arrays.asList(message("OnConnectionFailedForward", "SIGN_IN_REQUIRED(4)")), receive(1));
        ShadowActivity.IntentForResult signIn = game.getNextStartedActivityForResult();
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(9001, signIn.requestCode);
    }
}
