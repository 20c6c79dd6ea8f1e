package alnoria.safesync;

/**
 * A journal entry: the snapshot to write, the version the write expects and whether the write is
 * final and releases the player (forced).
 */
record PendingWrite(PlayerSnapshot snapshot, long expectedVersion, boolean forced) {
}
