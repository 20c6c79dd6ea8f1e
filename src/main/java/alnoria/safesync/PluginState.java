/*
 * Shared, mutable plugin settings and handlers, read across threads through volatile fields.
 * create() fills the codec map from PlayerSnapshots and assigns all four command handlers. An
 * instance from the bare constructor has an empty codec map and null handlers.
 */
package alnoria.safesync;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

/**
 * プラグインの設定値と各種処理の集約先。
 */
final class PluginState {
    volatile int saveSlots = 2;
    final Map<DataCategory, DataCodec> serializers = new EnumMap<>(DataCategory.class);
    volatile boolean enabled;
    volatile RemoteStore remoteStore;
    /**
     * Discards messages until it is replaced.
     */
    volatile Consumer<String> logger = message -> {};

    volatile BiConsumer<CommandSender, String[]> exportCommand;
    volatile BiConsumer<CommandSender, String[]> importCommand;
    volatile BiConsumer<CommandSender, String[]> backupCommand;
    volatile BiConsumer<CommandSender, String[]> restoreCommand;

    static PluginState create() {
        PluginState state = new PluginState();
        state.serializers.putAll(PlayerSnapshots.createSerializers());
        // All four commands reply with the same prefixed message.
        BiConsumer<CommandSender, String[]> full =
                (sender, args) -> sender.sendMessage(Messages.prefixed(sender, "full-edition-only", "https://store.example/full-edition"));
        state.exportCommand = full;
        state.importCommand = full;
        state.backupCommand = full;
        state.restoreCommand = full;
        return state;
    }

}
