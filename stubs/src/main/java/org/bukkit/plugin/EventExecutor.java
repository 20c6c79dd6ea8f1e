// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
