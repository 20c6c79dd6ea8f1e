/*
 * Encodes and decodes the basic player data categories as byte arrays and keeps the per-player
 * experience record used while a player is dead. createSerializers builds one DataCodec per
 * category. Item categories go through serializeItems and deserializeItems, while the others write
 * fixed layouts with writeToBytes and read them back in the same order with readFromBytes. A dead
 * player is saved with reset health and hunger and with experience taken from experienceSnapshots.
 */
package alnoria.safesync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class PlayerSnapshots {
    /**
     * collected false means the recorded level and total replace the live values when a dead
     * player is saved. true keeps the live values.
     */
    record ExperienceSnapshot(int level, int totalExperience, boolean collected) {
    }

    interface DataWriter {

        void write(DataOutputStream out) throws IOException;

    }

    interface DataReader {

        void read(DataInputStream in) throws IOException;

    }

    /**
     * 死亡中のプレイヤーの経験値保存に使う、プレイヤー別の経験値記録。
     */
    static final Map<UUID, ExperienceSnapshot> experienceSnapshots = new ConcurrentHashMap<>();

    /**
     * Only INVENTORY, ENDER_CHEST, HEALTH, HUNGER and EXPERIENCE get a codec.
     */
    static Map<DataCategory, DataCodec> createSerializers() {
        Map<DataCategory, DataCodec> map = new EnumMap<>(DataCategory.class);
        map.put(DataCategory.INVENTORY, new DataCodec() {
            @Override
            public byte[] encode(Player player) {
                return serializeItems(player.getInventory().getContents());
            }

            @Override
            public void decode(Player player, byte[] data) {
                // The live inventory size pads a short array with empty slots and cuts a longer
                // one.
                player.getInventory().setContents(
                        deserializeItems(data, player.getInventory().getSize()));
            }

        });
        map.put(DataCategory.ENDER_CHEST, new DataCodec() {
            @Override
            public byte[] encode(Player player) {
                return serializeItems(player.getEnderChest().getContents());
            }

            @Override
            public void decode(Player player, byte[] data) {
                player.getEnderChest().setContents(
                        deserializeItems(data, player.getEnderChest().getSize()));
            }

        });
        // 体力・空腹・経験値。死亡中は体力・空腹を初期値、経験値を記録済みの値で保存する。
        map.put(DataCategory.HEALTH, new DataCodec() {
            @Override
            public byte[] encode(Player player) {
                // The layout is two doubles, health then maximum, 16 bytes. The base value
                // excludes attribute modifiers, and 20.0 is used when the attribute is absent.
                AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
                double maxHealth = max == null ? 20.0 : max.getBaseValue();
                // A dead player, or one at 0 health, is saved at the full current maximum with
                // modifiers included, rather than 0.
                double health = player.isDead() || player.getHealth() <= 0
                        ? (max == null ? 20.0 : max.getValue())
                        : player.getHealth();
                return writeToBytes(out -> {
                    out.writeDouble(health);
                    out.writeDouble(maxHealth);
                });
            }

            @Override
            public void decode(Player player, byte[] data) {
                readFromBytes(data, in -> {
                    double health = in.readDouble();
                    double maxHealth = in.readDouble();
                    AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
                    if (max != null) {
                        // The base is restored before clamping, so the clamp uses the restored
                        // maximum.
                        max.setBaseValue(maxHealth);
                    }
                    // Clamps between 0.5 and the current maximum. Stored 30 with maximum 20 gives
                    // 20, and stored 0 gives 0.5, so health is never set to 0, which would kill
                    // the player.
                    player.setHealth(Math.max(0.5, Math.min(health,
                            max == null ? 20.0 : max.getValue())));
                });
            }

        });
        map.put(DataCategory.HUNGER, new DataCodec() {
            @Override
            public byte[] encode(Player player) {
                boolean dead = player.isDead();
                return writeToBytes(out -> {
                    // The layout is int food, float saturation, float exhaustion, 12 bytes. A dead
                    // player is written as 20, 5 and 0.
                    out.writeInt(dead ? 20 : player.getFoodLevel());
                    out.writeFloat(dead ? 5f : player.getSaturation());
                    out.writeFloat(dead ? 0f : player.getExhaustion());
                });
            }

            @Override
            public void decode(Player player, byte[] data) {
                readFromBytes(data, in -> {
                    player.setFoodLevel(in.readInt());
                    player.setSaturation(in.readFloat());
                    player.setExhaustion(in.readFloat());
                });
            }

        });
        map.put(DataCategory.EXPERIENCE, new DataCodec() {
            @Override
            public byte[] encode(Player player) {
                int level = player.getLevel();
                int total = player.getTotalExperience();
                float progress = player.getExp();
                // Only a dead player uses the record. With no record, the default (0, 0, false)
                // makes level and total 0.
                ExperienceSnapshot snapshot = player.isDead()
                        ? experienceSnapshots.getOrDefault(player.getUniqueId(), new ExperienceSnapshot(0, 0, false))
                        : null;
                if (snapshot != null && !snapshot.collected()) {
                    level = snapshot.level();
                    total = snapshot.totalExperience();
                    progress = 0f;
                }
                // Example: level 0, progress 0 and total 0 are saved as an empty array instead of
                // 12 bytes.
                if (level == 0 && progress == 0f && total == 0) {
                    return new byte[0];
                }
                // Final copies, because the lambda cannot capture the reassigned locals.
                final int l = level, t = total;
                final float p = progress;
                return writeToBytes(out -> {
                    // The order is level, progress, total, which decode reads back in the same
                    // order.
                    out.writeInt(l);
                    out.writeFloat(p);
                    out.writeInt(t);
                });
            }

            @Override
            public void decode(Player player, byte[] data) {
                // Empty data is the all-zero state that encode writes as an empty array.
                if (data.length == 0) {
                    player.setLevel(0);
                    player.setExp(0f);
                    player.setTotalExperience(0);
                    return;
                }
                readFromBytes(data, in -> {
                    player.setLevel(in.readInt());
                    player.setExp(in.readFloat());
                    player.setTotalExperience(in.readInt());
                });
            }

        });
        return map;
    }

    /**
     * 空スロットだけのアイテム配列は空の byte[] として保存する。
     */
    static byte[] serializeItems(ItemStack[] items) {
        // Null and empty stacks both count as empty slots.
        if (Arrays.stream(items).allMatch(item -> item == null || item.isEmpty())) {
            return new byte[0];
        }
        return ItemStack.serializeItemsAsBytes(items);
    }

    static ItemStack[] deserializeItems(byte[] data, int size) {
        ItemStack[] items;
        if (data.length == 0) {
            items = new ItemStack[0];
        } else {
            items = ItemStack.deserializeItemsFromBytes(data);
        }
        // Arrays.copyOf pads with nulls or truncates. Empty data with size 41 gives 41 null slots,
        // which setContents clears.
        return Arrays.copyOf(items, size);
    }

    static byte[] writeToBytes(DataWriter writer) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // try-with-resources flushes and closes the stream before toByteArray reads the buffer.
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            writer.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buffer.toByteArray();
    }

    static void readFromBytes(byte[] data, DataReader reader) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            reader.read(in);
        } catch (IOException e) {
            // Data that is too short raises EOFException, which is rethrown with its cause kept.
            // Extra trailing bytes are left unread.
            throw new UnreadableFieldException("unreadable field: " + e, e);
        }
    }

}
