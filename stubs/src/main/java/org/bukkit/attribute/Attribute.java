// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
