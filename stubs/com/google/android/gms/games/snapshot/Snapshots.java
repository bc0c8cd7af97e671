package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * The saved games of one in-memory server, shared by every client of the process, so a second client plays
 * a second device. Each save has its bytes, description, id and a last-modified timestamp that grows with
 * every change. A commit from a snapshot opened before the server copy last changed does not overwrite it:
 * it becomes the save's pending conflict, which open reports until it is resolved.
 */
public final class Snapshots {
    /** Action of the saved-games picker's intent. */
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";

    private final Map<String, Save> saves = new HashMap<>();
    private long lastTimestamp = 0;

    private static final class Save {
        SnapshotMetadata metadata;
        byte[] data;
        String conflictId;
        Snapshot conflictingSnapshot;
    }

    public static final class LoadSnapshotsResult extends Result {
        LoadSnapshotsResult(Status status) {
            super(status);
        }
    }

    public static final class OpenSnapshotResult extends Result {
        private final Snapshot snapshot;
        private final String conflictId;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
            super(status);
            this.snapshot = snapshot;
            this.conflictId = conflictId;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    public static final class CommitSnapshotResult extends Result {
        private final SnapshotMetadata snapshotMetadata;

        CommitSnapshotResult(Status status, SnapshotMetadata snapshotMetadata) {
            super(status);
            this.snapshotMetadata = snapshotMetadata;
        }

        public SnapshotMetadata getSnapshotMetadata() {
            return snapshotMetadata;
        }
    }

    public static final class DeleteSnapshotResult extends Result {
        private final String snapshotId;

        DeleteSnapshotResult(Status status, String snapshotId) {
            super(status);
            this.snapshotId = snapshotId;
        }

        public String getSnapshotId() {
            return snapshotId;
        }
    }

    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK, "OK");

    private long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    /**
     * This stub ignores forceReload and answers only with a status that says whether the client is
     * connected; its result carries no list of saves, while the real load also returns the
     * player's snapshot metadata.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadSnapshotsResult(client.isConnected() ? OK
                : new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, "Client not connected")));
    }

    /**
     * Unlike load, this call and those below never look at the client, so they succeed on a client
     * that is not connected, where the real API requires a connected client.
     */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        Save save = saves.get(fileName);
        if (save == null && createIfNotFound) {
            save = new Save();
            save.metadata = new SnapshotMetadata(UUID.randomUUID().toString(), fileName, "", nextTimestamp());
            save.data = new byte[0];
            saves.put(fileName, save);
        }
        if (save == null) {
            return new PendingResult<>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, "Snapshot not found"), null, null, null));
        }
        Snapshot snapshot = new Snapshot(save.metadata, save.data);
        if (save.conflictId != null) {
            return new PendingResult<>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, "Snapshot conflict"),
                    snapshot, save.conflictId, save.conflictingSnapshot));
        }
        return new PendingResult<>(new OpenSnapshotResult(OK, snapshot, null, null));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        SnapshotMetadata opened = snapshot.getMetadata();
        SnapshotMetadata committed = new SnapshotMetadata(opened.getSnapshotId(), opened.getUniqueName(),
                metadataChange.getDescription(), nextTimestamp());
        byte[] data = snapshot.getSnapshotContents().bytes();
        Save save = saves.get(opened.getUniqueName());
        if (save != null && save.metadata.getLastModifiedTimestamp() != opened.getLastModifiedTimestamp()) {
            save.conflictId = UUID.randomUUID().toString();
            save.conflictingSnapshot = new Snapshot(committed, data);
        } else {
            if (save == null) {
                save = new Save();
                saves.put(opened.getUniqueName(), save);
            }
            save.metadata = committed;
            save.data = data;
        }
        return new PendingResult<>(new CommitSnapshotResult(OK, committed));
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, String snapshotId,
            SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents) {
        for (Save save : saves.values()) {
            if (conflictId.equals(save.conflictId)) {
                save.metadata = new SnapshotMetadata(save.metadata.getSnapshotId(), save.metadata.getUniqueName(),
                        metadataChange.getDescription(), nextTimestamp());
                save.data = snapshotContents.bytes();
                save.conflictId = null;
                save.conflictingSnapshot = null;
                return new PendingResult<>(new OpenSnapshotResult(OK, new Snapshot(save.metadata, save.data), null, null));
            }
        }
        return new PendingResult<>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, "No such conflict"), null, null, null));
    }

    public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        Save save = saves.remove(metadata.getUniqueName());
        if (save == null) {
            return new PendingResult<>(new DeleteSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, "Snapshot not found"), null));
        }
        return new PendingResult<>(new DeleteSnapshotResult(OK, save.metadata.getSnapshotId()));
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }
}
