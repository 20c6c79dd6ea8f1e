// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public String getKey() { return key; }
    public String toString() { return namespace + ":" + key; }
}
