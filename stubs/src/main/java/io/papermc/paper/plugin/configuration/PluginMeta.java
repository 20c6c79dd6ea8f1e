// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion) {
}
