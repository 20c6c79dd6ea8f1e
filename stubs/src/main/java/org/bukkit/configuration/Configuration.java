// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.configuration;

import java.util.*;

/**
 * A class in this stub; in Bukkit, Configuration is an interface implemented by
 * MemoryConfiguration.
 */
public class Configuration extends ConfigurationSection {
    protected Map<String, Object> map = new LinkedHashMap<>();
    boolean copy;
    private Configuration defaults;

    public Configuration() { super(null, ""); }
    public Configuration getDefaults() { return defaults; }
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    public Options options() { return new Options(); }

    Object walk(String path) {
        Object o = map;
        if (!path.isEmpty()) for (String k : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(k) : null;
        return o;
    }

    protected Map<String, Object> data() { return copy && defaults != null ? merge(defaults.map, map) : map; }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> own) {
        Map<String, Object> r = new LinkedHashMap<>(defaults);
        own.forEach((k, v) -> r.merge(k, v, (a, b) -> a instanceof Map && b instanceof Map ? merge((Map<String, Object>) a, (Map<String, Object>) b) : b));
        return r;
    }

    public final class Options {
        public Options copyDefaults(boolean value) { copy = value; return this; }
    }
}
