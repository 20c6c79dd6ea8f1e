package alnoria.safesync;

/** Thrown when a serialized snapshot exceeds the maximum stored size. */
final class SnapshotTooLargeException extends RuntimeException {
    SnapshotTooLargeException(int size) {
        // The 8388608 in this message must stay equal to the size limit checked in
        // SnapshotQueries.serializeSnapshot.
        super("snapshot too large: " + size + " bytes (max 8388608)");
    }
}
