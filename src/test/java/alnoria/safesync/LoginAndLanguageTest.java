/*
 * Tests the AuthMe login gate and how message languages are chosen. A player who is not logged in
 * can move but gets no database row until login, while a player already marked logged in is loaded
 * on join. Messages follow the player's locale, the configured console language and operator
 * language files.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.xephi.authme.api.v3.AuthMeApi;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 14 and 16: AuthMe login gate, languages. */
class LoginAndLanguageTest extends ServerHarness {

    @Test
    void playerNotLoggedInIsAttachedOnlyAtLoginAndLoggedInAtOnce() throws Exception {
        Server s = start(folder("alpha"), DATA_VERSION, "AuthMe");
        s.await("Sync ready");
        s.run("join Alice");
        assertEquals("moved", s.print("move Alice"));
        // No rows yet shows Alice was not attached while she was still logged out.
        assertEquals("0", value("SELECT COUNT(*) FROM safesync_players"));
        s.run("login Alice").awaitMoving("Alice");
        assertEquals("alpha", value("SELECT owner FROM safesync_players"));
        assertEquals("1", value("SELECT version FROM safesync_players"));
        // Bob is marked logged in before he joins, so his join loads him with no login line.
        AuthMeApi.getInstance().loggedIn.add(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)));
        s.joinLoaded("Bob");
        assertEquals("2", value("SELECT COUNT(*) FROM safesync_players WHERE owner = 'alpha'"));
    }

    @Test
    void messagesFollowLocaleConsoleLanguageAndOperatorFiles() throws Exception {
        Path folder = folder("alpha", "language: de");
        Files.createDirectories(folder.resolve("plugins/SafeSync/lang"));
        // This operator file supplies three German messages: Zoe's de_DE locale picks its
        // no-permission text, and the console, set to de, formats its version and usage lines from
        // it.
        Files.writeString(folder.resolve("plugins/SafeSync/lang/de.yml"),
                "no-permission: 'Keine Berechtigung.'\nversion: 'Version %s (%s)'\nusage: 'Benutzung %s'\n");
        Server s = start(folder, DATA_VERSION);
        s.await("Sync ready");
        s.joinLoaded("Alice", "fr_FR").joinLoaded("Zoe", "de_DE").joinLoaded("Bob");
        assertTrue(s.print("as Alice /safesync").contains("Vous ne pouvez pas utiliser cette commande."));
        assertTrue(s.print("as Zoe /safesync").contains("Keine Berechtigung."));
        // Bob joined without a locale flag and gets the English text.
        assertTrue(s.print("as Bob /safesync").contains("You may not use this command."));
        assertTrue(s.print("safesync version").contains("Version 1.0.0 (free edition)"));
        assertTrue(s.print("safesync").contains("/safesync status | conflicts"));
    }
}
