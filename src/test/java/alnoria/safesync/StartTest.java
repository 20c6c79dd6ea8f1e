package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 17: enable, storage start, full-only settings. */
class StartTest extends ServerHarness {

    @Test
    void enableInstallsFilesAddsMissingKeysAndWarnsOfIncompatiblePlugins() throws Exception {
        Path folder = folder("alpha");
        Path config = folder.resolve("plugins/SafeSync/config.yml");
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^autosave-seconds:.*\n", ""));
        Server server = start(folder, DATA_VERSION, "PerWorldInventory");
        server.await("PerWorldInventory keeps its own inventories");
        server.await("SafeSync 1.0.0 enabled (free edition)");
        assertTrue(Files.exists(folder.resolve("plugins/SafeSync/lang/en.yml")));
        assertTrue(Files.exists(folder.resolve("plugins/SafeSync/lang/fr.yml")));
        assertTrue(Files.readString(config).contains("autosave-seconds: 300"));
    }

    @Test
    void configThatDoesNotParseIsReportedAndKept() throws Exception {
        Path config = temp.resolve("alpha/plugins/SafeSync/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "server-name: [alpha\n");
        start(temp.resolve("alpha"), DATA_VERSION).await("config.yml does not parse, left unchanged");
        assertEquals("server-name: [alpha\n", Files.readString(config));
    }

    @Test
    void storageStartRegistersTheServer() throws Exception {
        ready("alpha");
        assertEquals("free", value("SELECT edition FROM safesync_servers WHERE name = 'alpha'"));
    }

    @Test
    void badConfigDoesNotSyncAndCommandsGiveTheReason() throws Exception {
        Server server = start(folder("alpha", "server-name: ''"), DATA_VERSION);
        server.await("server-name is empty: this server does NOT sync");
        server.run("safesync status").await("Storage error: server-name is empty");
    }

    @Test
    void freeEditionSyncsOnlyBasicCategories() throws Exception {
        Server server = start(folder("alpha", "potion-effects: true"), DATA_VERSION);
        server.await("sync.potion-effects is only synced by the full edition");
    }
}
