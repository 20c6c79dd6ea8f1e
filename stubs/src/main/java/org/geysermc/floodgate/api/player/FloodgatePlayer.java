// Stand-in for the Floodgate API: only what SafeSync calls.
package org.geysermc.floodgate.api.player;

public record FloodgatePlayer(String getXuid, boolean isLinked) {
}
