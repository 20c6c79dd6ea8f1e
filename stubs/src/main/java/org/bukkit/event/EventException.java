// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
