// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;

public class YamlConfiguration extends FileConfiguration {
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<String, Object> m = data();
        return m.isEmpty() ? "" : new Yaml(o).dump(m);
    }

    /**
     * Comments in the text are dropped in this stub, whereas Bukkit keeps them by default and
     * writes them back on save.
     */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object o;
        try { o = new Yaml().load(contents); } catch (org.yaml.snakeyaml.error.YAMLException e) { throw new InvalidConfigurationException(e.getMessage(), e); }
        if (o != null && !(o instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        map = o == null ? new LinkedHashMap<>() : strings((Map<?, ?>) o);
    }

    private static Map<String, Object> strings(Map<?, ?> m) {
        Map<String, Object> r = new LinkedHashMap<>();
        m.forEach((k, v) -> r.put(String.valueOf(k), v instanceof Map<?, ?> n ? strings(n) : v));
        return r;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { if (file.exists()) c.load(file); } catch (IOException | InvalidConfigurationException e) { fail("Cannot load " + file, e); }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) { c.loadFromString(r.lines().collect(java.util.stream.Collectors.joining("\n"))); }
        catch (IOException | InvalidConfigurationException e) { fail("Cannot load configuration from stream", e); }
        return c;
    }

    private static void fail(String message, Exception e) { standin.StandInServer.logger("Server").log(java.util.logging.Level.SEVERE, message, e); }
}
