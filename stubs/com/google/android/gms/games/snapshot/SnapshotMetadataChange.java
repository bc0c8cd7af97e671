package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * The metadata that a commit or a resolution sets; the server keeps the description.
 */
public final class SnapshotMetadataChange {
    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    public static final class Builder {
        private String description = "";

        /** The played time is not kept by this stand-in. */
        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
