package alnoria.safesync;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** What SyncManager needs of the server, by player id. */
interface PlayerDataBridge {

    void lockPlayer(UUID playerId);

    void unlockPlayer(UUID playerId);

    Map<DataCategory, byte[]> collectData(UUID playerId, Set<DataCategory> kinds);

    void restore(UUID playerId, PlayerSnapshot snapshot);

    void kickPlayer(UUID playerId, String messageKey);

    /** Runs the task on the player's own scheduler; dropped once the player has left. */
    void runForPlayer(UUID playerId, Runnable task);

    boolean isOnline(UUID playerId);

    boolean isDead(UUID playerId);

    /** The server's Minecraft data version. */
    int getDataVersion();

    /** Closes the open inventory view so nothing on the cursor or in a crafting grid is lost. */
    void prepareForCapture(UUID playerId);

    /** The linked Bedrock xuid of the player, or null. */
    String getBedrockXuid(UUID playerId);
}
