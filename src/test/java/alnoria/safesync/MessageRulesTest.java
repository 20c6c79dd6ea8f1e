/*
 * Unit tests of rules that need no running server. They cover the update check against a local
 * HTTP server, numeric version comparison, release parsing, language resolution and message
 * formatting with fallbacks. They also check which commands a frozen player may still run. Each
 * test calls UpdateChecker, Messages or FrozenPlayerListener directly.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;

/** Job 15 (update check) and the rules of versions, releases, languages, messages and frozen commands. */
class MessageRulesTest {

    @Test
    void updateCheckReportsOnlyANewerReleaseAnswered200() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /old answers with the current version 1.0.0 and /gone with status 404; every path
            // answers a body, with release 1.2.0 for any path but /old and a URL ending in the
            // path.
            byte[] body = ("{\"tag_name\": \"v" + (path.equals("/old") ? "1.0.0" : "1.2.0")
                    + "\", \"html_url\": \"https://x/releases/tag/" + path + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        LinkedBlockingQueue<UpdateChecker.Release> found = new LinkedBlockingQueue<>();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            for (String path : List.of("/old", "/gone", "/new")) {
                UpdateChecker.requestLatest(base + path, "1.0.0", found::add);
            }
            // Only /new should arrive: /old is not newer and /gone is dropped for its 404 even
            // though its body holds 1.2.0, which the empty half-second poll confirms. The double
            // slash comes from appending a path that starts with one.
            assertEquals(new UpdateChecker.Release("1.2.0", "https://x/releases/tag//new"), found.poll(10, TimeUnit.SECONDS));
            assertNull(found.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void versionsCompareNumerically() {
        // Missing trailing parts count as zero and parts compare as numbers, so 1.10 beats 1.9; a
        // -beta suffix or a non-numeric part does not count as newer here.
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"));
        assertTrue(UpdateChecker.isNewer("1.2.0.1", "1.2"));
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertFalse(UpdateChecker.isNewer("1.9", "1.10"));
        assertFalse(UpdateChecker.isNewer("1.2.0-beta", "1.2.0"));
        assertFalse(UpdateChecker.isNewer("1.x", "1.0"));
    }

    @Test
    void releaseParsing() {
        // The leading v of the tag is dropped; a URL without the releases tag path yields an empty
        // link, and JSON without tag_name gives null.
        assertEquals(new UpdateChecker.Release("1.4.2", "https://h/o/r/releases/tag/v1.4.2"), UpdateChecker.parseRelease(
                "{\"html_url\": \"https://h/o/r/releases/tag/v1.4.2\", \"tag_name\":\"v1.4.2\"}"));
        assertEquals(new UpdateChecker.Release("2.0", ""),
                UpdateChecker.parseRelease("{\"tag_name\": \"2.0\", \"html_url\": \"https://h/o/r\"}"));
        assertNull(UpdateChecker.parseRelease("{\"message\": \"Not Found\"}"));
    }

    @Test
    void languageResolvesFromRegionToBaseToFallback() {
        // fr-CA finds fr_ca despite the hyphen and case; without a regional file fr_CA drops to
        // fr; with neither pt_br nor pt the fallback de is returned, though it is not in the set.
        assertEquals("fr_ca", Messages.resolveLanguage(Set.of("en", "fr", "fr_ca"), "fr-CA", "en"));
        assertEquals("fr", Messages.resolveLanguage(Set.of("en", "fr"), "fr_CA", "en"));
        assertEquals("de", Messages.resolveLanguage(Set.of("en", "fr"), "pt_BR", "de"));
    }

    @Test
    void translationWithWrongPlaceholdersFallsBackAndMissingKeyShowsTheKey() {
        YamlConfiguration de = YamlConfiguration.loadConfiguration(new StringReader("a: 'A %d'\nb: 'B %s %s'\nc: 'C %s'\n"));
        de.setDefaults(YamlConfiguration.loadConfiguration(new StringReader("a: 'a %s'\nb: 'b %s'\n")));
        // Key a's translation uses %d for a text argument and b's has one placeholder too many, so
        // both fall back to the defaults. The < in c's argument is escaped, and missing key d
        // prints as the key.
        assertEquals("a x", Messages.format(de, "a", "x"));
        assertEquals("b x", Messages.format(de, "b", "x"));
        assertEquals("C \\<red>", Messages.format(de, "c", "<red>"));
        assertEquals("d", Messages.format(de, "d", "x"));
    }

    @Test
    void frozenPlayerMayRunOnlyListedCommandLabels() {
        FrozenPlayerListener listener = new FrozenPlayerListener();
        listener.setAllowedCommands(List.of("/Spawn", "home set"));
        Player player = new Player(null, "Alice", Locale.US);
        listener.freeze(player.getUniqueId());
        // Labels match without regard to case, namespace prefix or arguments, and only the first
        // word counts, so the listed "home set" does not allow /home set.
        for (String command : List.of("/SPAWN", "/spawn here", "/essentials:Spawn", "/home set", "/home", "/safesync")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, command);
            listener.onCommand(event);
            assertEquals(command.toLowerCase(Locale.ROOT).contains("spawn"), !event.isCancelled(), command);
        }
    }
}
