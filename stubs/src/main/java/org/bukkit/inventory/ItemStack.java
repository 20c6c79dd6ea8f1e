// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.inventory;

import java.io.*;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.*;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private static final int MAGIC = 0x53495331;
    private final Material type;
    private final int amount;
    private net.kyori.adventure.text.Component name;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type == Material.AIR || amount <= 0; }
    public boolean hasItemMeta() { return name != null; }
    /**
     * Never null here, even for air, where Bukkit gives null meta for air.
     */
    public ItemMeta getItemMeta() { ItemMeta m = new ItemMeta(); m.displayName(name); return m; }
    public void editMeta(java.util.function.Consumer<? super ItemMeta> edit) { ItemMeta m = getItemMeta(); edit.accept(m); name = m.customName(); }

    /**
     * Uses its own layout that keeps only type, amount and display name, not Paper's full item
     * data.
     */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(dataVersion(0));
            out.writeInt(items.length);
            for (ItemStack s : items) {
                out.writeBoolean(s != null && !s.isEmpty());
                if (s == null || s.isEmpty()) continue;
                out.writeUTF(s.type.name());
                out.writeInt(s.amount);
                out.writeUTF(s.name == null ? "" : MiniMessage.miniMessage().serialize(s.name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not item data");
            if (in.readInt() > dataVersion(Integer.MAX_VALUE)) throw new IllegalArgumentException("Items of a newer data version");
            int n = in.readInt();
            if (n < 0 || n > data.length) throw new IllegalArgumentException("Bad item count " + n);
            ItemStack[] items = new ItemStack[n];
            for (int i = 0; i < n; i++) {
                if (!in.readBoolean()) continue;
                items[i] = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                String name = in.readUTF();
                if (!name.isEmpty()) items[i].name = MiniMessage.miniMessage().deserialize(name);
            }
            if (in.available() > 0) throw new IllegalArgumentException("Trailing bytes after the items");
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable item data", e);
        }
    }

    /**
     * Without a server set, writing uses version 0 and reading accepts any version, where Paper's
     * calls need a running server.
     */
    private static int dataVersion(int none) { Server s = Bukkit.getServer(); return s == null ? none : s.getUnsafe().getDataVersion(); }
}
