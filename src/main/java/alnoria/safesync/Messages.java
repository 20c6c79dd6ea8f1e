/*
 * Loads per-language YAML message bundles and turns message keys into MiniMessage components or
 * plain text. load installs missing bundled files, reads every .yml in the lang folder with the
 * jar copy as defaults, and then publishes an immutable map and the configured language through
 * volatile fields. Player recipients get their client locale resolved against the loaded
 * languages, while the console and translate use the configured language. format escapes arguments
 * and falls back to default text when a translation's placeholders don't fit.
 */
package alnoria.safesync;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class Messages {
    /**
     * Languages shipped inside the jar; any other file in the folder gets English defaults.
     */
    private static final List<String> languages = List.of("en", "fr");
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * An empty English bundle, so lookups before load simply return the key.
     */
    private static volatile Map<String, YamlConfiguration> bundles = Map.of("en", new YamlConfiguration());
    private static volatile String currentLanguage = "en";

    static void load(JavaPlugin plugin) {
        File directory = new File(plugin.getDataFolder(), "lang");
        for (String language : languages) {
            // Install the bundled language files that are missing; existing files,
            // including operator-added languages, are left as they are.
            if (!new File(directory, language + ".yml").exists()) plugin.saveResource("lang/" + language + ".yml", false);
        }

        Map<String, YamlConfiguration> loaded = new HashMap<>();
        // listFiles returns null for a missing or unreadable folder, which is treated as no files.
        for (File file : Optional.ofNullable(directory.listFiles((dir, name) -> name.endsWith(".yml"))).orElseGet(() -> new File[0])) {
            // Strips the four characters of ".yml" and lowercases, so "FR.yml" becomes "fr".
            String language = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
            YamlConfiguration values = YamlConfiguration.loadConfiguration(file);
            values.setDefaults(loadBundled(plugin, languages.contains(language) ? language : "en"));
            loaded.put(language, values);
        }
        // Guarantees an "en" entry, which every fallback below relies on.
        loaded.putIfAbsent("en", loadBundled(plugin, "en"));

        String requested = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        if (!loaded.containsKey(requested)) {
            plugin.getLogger().warning("Unknown language '" + requested + "', using English.");
            requested = "en";
        }
        // The map is fully built before it is published, and the language follows it; a reader
        // that briefly sees the new map with the old language falls back to English.
        bundles = Map.copyOf(loaded);
        currentLanguage = requested;
    }

    private static YamlConfiguration loadBundled(JavaPlugin plugin, String language) {
        return YamlConfiguration.loadConfiguration(new InputStreamReader(
                plugin.getResource("lang/" + language + ".yml"), StandardCharsets.UTF_8));
    }

    static String resolveLanguage(Set<String> available, String locale, String fallback) {
        // "fr-CA" becomes "fr_ca"; without that key the base "fr" is tried, then the fallback.
        String requested = locale.toLowerCase(Locale.ROOT).replace('-', '_');
        if (available.contains(requested)) return requested;
        String base = requested.split("_", 2)[0];
        if (available.contains(base)) return base;
        return fallback;
    }

    static String translate(String key, Object... args) {
        // Uses the configured language and strips all formatting, giving text suited to the log.
        return PlainTextComponentSerializer.plainText()
                .serialize(miniMessage.deserialize(format(bundles.getOrDefault(currentLanguage, bundles.get("en")), key, args)));
    }

    static Component component(CommandSender recipient, String key, Object... args) {
        // The map is read once; a console language that a reload has just dropped from it falls
        // back to English, which every load holds.
        Map<String, YamlConfiguration> catalogues = bundles;
        String language = languageFor(catalogues, recipient);
        return miniMessage.deserialize(format(catalogues.getOrDefault(language, catalogues.get("en")), key, args));
    }

    static String plainText(CommandSender recipient, String key, Object... args) {
        return PlainTextComponentSerializer.plainText().serialize(component(recipient, key, args));
    }

    static Component prefixed(CommandSender recipient, String key, Object... args) {
        // The prefix and the message are each formatted for the recipient and joined into one
        // component.
        return component(recipient, "prefix").append(component(recipient, key, args));
    }

    private static String languageFor(Map<String, YamlConfiguration> catalogues, CommandSender recipient) {
        if (recipient instanceof Player player) {
            // A locale such as French Canada prints as "fr_CA", which resolveLanguage normalises.
            return resolveLanguage(catalogues.keySet(), player.locale().toString(), currentLanguage);
        }
        return currentLanguage;
    }

    static String format(YamlConfiguration messages, String key, Object... args) {
        String pattern = messages.getString(key);
        // A missing key is shown as the key itself.
        if (pattern == null) return key;
        // Non-numeric arguments are escaped so they cannot add MiniMessage tags.
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Numbers pass through unchanged so %d placeholders still accept them; everything else
            // becomes an escaped string, and null becomes "null".
            escaped[i] = args[i] instanceof Number ? args[i] : miniMessage.escapeTags(String.valueOf(args[i]));
        }
        try {
            return String.format(Locale.ROOT, pattern, escaped);
        } catch (IllegalFormatException malformedTranslation) {
            // A translation with the wrong placeholders falls back to the default text.
            Configuration defaults = messages.getDefaults();
            String fallback = defaults == null ? null : defaults.getString(key);
            // With no default text, the raw pattern is returned unformatted.
            return fallback == null ? pattern : String.format(Locale.ROOT, fallback, escaped);
        }
    }

}
