/*
 * Turns a snapshot into a fixed-order binary record and back. decode reads the fields in exactly
 * the order encode writes them, so a change to one must be mirrored in the other, and stored bytes
 * in the old layout stop decoding. decode wraps read failures in IllegalArgumentException.
 */
package alnoria.safesync;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/** The stored byte form of a PlayerSnapshot. */
final class SnapshotCodec {
    /** "SSN1": marks bytes this codec wrote, and its format. */
    private static final int MAGIC = 0x53534E31;

    static byte[] encode(PlayerSnapshot snapshot) {
        return PlayerSnapshots.writeToBytes(out -> {
            out.writeInt(MAGIC);
            out.writeLong(snapshot.getPlayerId().getMostSignificantBits());
            out.writeLong(snapshot.getPlayerId().getLeastSignificantBits());
            out.writeUTF(snapshot.getGroup());
            out.writeLong(snapshot.getVersion());
            // Enums are stored by name, so renaming a SaveReason or DataCategory constant makes
            // older stored snapshots fail in valueOf during decode.
            out.writeUTF(snapshot.getReason().name());
            out.writeUTF(snapshot.getServer());
            out.writeLong(snapshot.getCreatedAt());
            out.writeInt(snapshot.getDataVersion());
            out.writeBoolean(snapshot.isDead());
            // The count comes first, then each entry's name, length and bytes. One 10-byte
            // INVENTORY entry adds 4 + (2 + 9) + 4 + 10 = 29 bytes, since the UTF string carries a
            // two-byte length prefix.
            out.writeInt(snapshot.getContents().size());
            for (Map.Entry<DataCategory, byte[]> entry : snapshot.getContents().entrySet()) {
                out.writeUTF(entry.getKey().name());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        });
    }

    /** Throws for bytes that encode did not write. */
    static PlayerSnapshot decode(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("not a SafeSync snapshot");
            }
            UUID playerId = new UUID(in.readLong(), in.readLong());
            String group = in.readUTF();
            long version = in.readLong();
            SaveReason reason = SaveReason.valueOf(in.readUTF());
            String server = in.readUTF();
            long created = in.readLong();
            int dataVersion = in.readInt();
            boolean dead = in.readBoolean();
            Map<DataCategory, byte[]> contents = new EnumMap<>(DataCategory.class);
            for (int count = in.readInt(); count > 0; count--) {
                DataCategory category = DataCategory.valueOf(in.readUTF());
                byte[] data = new byte[in.readInt()];
                // readFully throws EOFException when fewer bytes remain than the stored length,
                // and the catch turns that into IllegalArgumentException.
                in.readFully(data);
                contents.put(category, data);
            }
            // For a byte array stream, available is exactly the unread count, so anything left
            // after the last entry is refused rather than ignored.
            if (in.available() > 0) {
                throw new IllegalArgumentException("trailing bytes after the snapshot");
            }
            return new PlayerSnapshot(playerId, group, version, reason, server, created, dataVersion, dead,
                    contents);
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable snapshot: " + e, e);
        }
    }
}
