// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.command.brigadier;

import java.util.*;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);
    default Collection<String> suggest(CommandSourceStack source, String[] args) { return List.of(); }
}
