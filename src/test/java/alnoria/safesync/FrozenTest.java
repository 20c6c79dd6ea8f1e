/*
 * Checks that a player whose data is still loading cannot move, click, drop, break or run most
 * commands, and that all of these work once loading ends.
 */
package alnoria.safesync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Job 4: frozen guard. */
class FrozenTest extends ServerHarness {

    @Test
    void frozenPlayerActionsAreCancelledExceptAllowedCommands() throws Exception {
        // Slows the load so Alice stays frozen while the actions run. It is cleared in finally so
        // later tests load normally.
        System.setProperty("safesync.slowLoad", "3000");
        Server alpha;
        try {
            alpha = ready("alpha").run("join Alice");
        } finally {
            System.clearProperty("safesync.slowLoad");
        }
        // /x:Login is let through while frozen and reaches the unknown-command answer, while
        // /spawn is cancelled with the loading message.
        assertEquals("position kept, view turned|click cancelled|drop cancelled|break cancelled|"
                + "[to Alice] [SafeSync] Your data is loading, please wait.\ncommand cancelled|unknown command",
                actions(alpha));
        alpha.awaitMoving("Alice");
        assertEquals("moved|clicked|dropped|broke|unknown command|unknown command", actions(alpha));
    }

    private static String actions(Server server) {
        return Stream.of("move Alice", "click Alice 0", "drop Alice", "break Alice", "as Alice /spawn",
                "as Alice /x:Login").map(server::print).collect(Collectors.joining("|"));
    }
}
