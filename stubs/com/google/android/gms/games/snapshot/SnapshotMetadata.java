package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * What the server keeps about one save besides its bytes.
 */
public final class SnapshotMetadata {
    private final String snapshotId;
    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;

    SnapshotMetadata(String snapshotId, String uniqueName, String description, long lastModifiedTimestamp) {
        this.snapshotId = snapshotId;
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
