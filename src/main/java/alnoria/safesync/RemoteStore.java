/*
 * Asynchronous save of one player's data, identified by UUID, xuid and group.
 */
package alnoria.safesync;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

interface RemoteStore {

    CompletableFuture<Void> save(UUID uuid, String xuid, String group);

}
