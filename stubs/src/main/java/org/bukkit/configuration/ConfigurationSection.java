// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.configuration;

import java.util.*;

/**
 * A class in this stub; Bukkit's ConfigurationSection is an interface implemented by
 * MemorySection.
 */
public class ConfigurationSection {
    private final Configuration root;
    private final String path;

    ConfigurationSection(Configuration root, String path) { this.root = root; this.path = path; }

    private Configuration root() { return root == null ? (Configuration) this : root; }
    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

    public Object get(String p) {
        Object v = root().walk(full(p));
        Configuration d = root().getDefaults();
        return v == null && d != null ? d.get(full(p)) : v;
    }
    public String getString(String p) { return getString(p, null); }
    public String getString(String p, String def) { Object v = get(p); return v == null ? def : v.toString(); }
    public int getInt(String p) { return getInt(p, 0); }
    public int getInt(String p, int def) { return get(p) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String p) { return getBoolean(p, false); }
    public boolean getBoolean(String p, boolean def) { return get(p) instanceof Boolean b ? b : def; }
    public List<String> getStringList(String p) {
        // Turns every non-null element into text, maps and lists included, while Bukkit keeps only
        // strings and primitive wrappers.
        return get(p) instanceof List<?> l ? l.stream().filter(Objects::nonNull).map(String::valueOf).toList() : new ArrayList<>();
    }
    public boolean contains(String p) { return get(p) != null; }
    public ConfigurationSection getConfigurationSection(String p) { return get(p) instanceof Map ? new ConfigurationSection(root(), full(p)) : null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        Configuration r = root(), d = r.getDefaults();
        Object own = r.walk(path);
        ConfigurationSection ds = d == null || !r.copy && own != null ? null : path.isEmpty() ? d : d.getConfigurationSection(path);
        if (ds != null) keys.addAll(ds.getKeys(false));
        if (own instanceof Map<?, ?> m) m.keySet().forEach(k -> keys.add(k.toString()));
        if (deep) for (String k : List.copyOf(keys)) {
            ConfigurationSection s = getConfigurationSection(k);
            if (s != null) s.getKeys(true).forEach(x -> keys.add(k + "." + x));
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    public void set(String p, Object value) {
        String[] k = full(p).split("\\.");
        Map<String, Object> m = root().map;
        for (int i = 0; i < k.length - 1; i++) m = (Map<String, Object>) m.compute(k[i], (x, o) -> o instanceof Map ? o : new LinkedHashMap<String, Object>());
        if (value == null) m.remove(k[k.length - 1]); else m.put(k[k.length - 1], value);
    }
}
