/*
 * Keeps at most one pending database write per player and group, both in memory and as a file in
 * the journal folder. The constructor rebuilds the in-memory map from those files. save writes the
 * file before touching memory, and discard and quarantine drop an entry only while it is still the
 * same write. Every operation after the constructor synchronizes on this object.
 */
package alnoria.safesync;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The local journal: writes the database could not take, one file per player and group, kept until
 * they are written or quarantined. Entries keep the order in which they were saved, across restarts.
 */
final class SnapshotStore {
    private final File folder;
    private final Logger logger;
    /**
     * Insertion order is the save order, and getAll returns a copy in that order.
     */
    private final Map<String, PendingWrite> entries = new LinkedHashMap<>();
    /**
     * The highest save number used so far. Each file stores its own number so the order can be
     * rebuilt after a restart.
     */
    private long sequence;

    SnapshotStore(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".pending"));
        // Sorted by save number, so entries are inserted oldest first and the map order matches
        // the order of saves before the restart.
        Map<Long, PendingWrite> bySequence = new TreeMap<>();
        for (File file : files == null ? new File[0] : files) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
                long saved = in.readLong();
                long expected = in.readLong();
                boolean forced = in.readBoolean();
                bySequence.put(saved, new PendingWrite(SnapshotCodec.decode(in.readAllBytes()), expected, forced));
                sequence = Math.max(sequence, saved);
            } catch (IOException | RuntimeException e) {
                logger.log(Level.WARNING, "Cannot read the journal entry " + file + ", left as it is", e);
            }
        }
        bySequence.values().forEach(write -> entries.put(key(write), write));
    }

    private static String key(PendingWrite write) {
        return key(write.snapshot().getPlayerId(), write.snapshot().getGroup());
    }

    private static String key(UUID playerId, String group) {
        // The group is URL-encoded so characters such as / stay inside one file name. For example,
        // group a/b becomes a%2Fb.
        return playerId + "_" + URLEncoder.encode(group, StandardCharsets.UTF_8);
    }

    private File fileOf(String key) {
        return new File(folder, key + ".pending");
    }

    /** Replaces the entry of the same player and group. */
    synchronized void save(PendingWrite write) throws IOException {
        String key = key(write);
        long saved = ++sequence;
        byte[] data = PlayerSnapshots.writeToBytes(out -> {
            out.writeLong(saved);
            out.writeLong(write.expectedVersion());
            out.writeBoolean(write.forced());
            out.write(SnapshotCodec.encode(write.snapshot()));
        });
        Files.createDirectories(folder.toPath());
        File temporary = new File(folder, key + ".tmp");
        // The entry is written to a temp file and then moved atomically, so a crash leaves either
        // the old or the new journal file whole, never a partial one.
        Files.write(temporary.toPath(), data);
        Files.move(temporary.toPath(), fileOf(key).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        // The old entry is removed before put so a replaced entry moves to the end. A put on its
        // own would keep its old place in the order.
        entries.remove(key);
        entries.put(key, write);
    }

    synchronized Optional<PendingWrite> find(UUID playerId, String group) {
        return Optional.ofNullable(entries.get(key(playerId, group)));
    }

    synchronized List<PendingWrite> getAll() {
        return new ArrayList<>(entries.values());
    }

    synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Removes the entry only while it is still this write; a newer one that replaced it stays. */
    synchronized void discard(PendingWrite write) {
        String key = key(write);
        // PendingWrite is a record compared by its components, and PlayerSnapshot does not
        // override equals. So only an entry holding this same snapshot object matches.
        if (write.equals(entries.get(key))) {
            entries.remove(key);
            // The entry is already gone from memory, so a file that cannot be deleted is loaded
            // again on the next start.
            if (!fileOf(key).delete()) {
                logger.warning("Cannot delete the journal entry " + fileOf(key));
            }
        }
    }

    /** Moves the write out of the journal into the quarantine folder and returns where it now is. */
    synchronized File quarantine(PendingWrite write) throws IOException {
        File target = new File(new File(folder, "quarantine"), key(write) + "-" + System.currentTimeMillis() + ".snapshot");
        Files.createDirectories(target.getParentFile().toPath());
        // Only the snapshot bytes are written, without the save number, expected version or forced
        // flag. The copy is written even when discard then finds a newer entry and leaves it in
        // place.
        Files.write(target.toPath(), SnapshotCodec.encode(write.snapshot()));
        discard(write);
        return target;
    }
}
