package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Google Play games services (sign-in and cloud saves), not its code: only what SavedGamesManager calls.
 * The bytes of an opened snapshot, this client's own copy until it is committed.
 */
public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    byte[] bytes() {
        return data.clone();
    }

    public byte[] readFully() throws IOException {
        return bytes();
    }

    public void writeBytes(byte[] content) {
        data = content.clone();
    }
}
