// Stand-in for the Paper API: only what SafeSync calls.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.event.*;

public final class PluginManager {
    private record Registration(Class<?> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    /**
     * Bukkit rejects a disabled plugin here, but this stub does not check.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, where Bukkit also registers non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, h.priority(), (l, e) -> {
                try { m.invoke(l, e); } catch (InvocationTargetException x) { throw new EventException(x.getCause()); } catch (IllegalAccessException x) { throw new EventException(x); }
            }, plugin);
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        handlers.add(new Registration(type, listener, priority, executor, plugin));
    }

    public void callEvent(Event event) {
        // ignoreCancelled is not honoured: every matching handler runs even on a cancelled event,
        // unlike Bukkit.
        handlers.stream().filter(r -> r.type.isInstance(event)).sorted(Comparator.comparing(Registration::priority)).forEach(r -> {
            try { r.executor.execute(r.listener, event); } catch (Throwable t) {
                r.plugin.getLogger().log(java.util.logging.Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin.getName(),
                        t instanceof EventException && t.getCause() != null ? t.getCause() : t);
            }
        });
    }

    public void unregister(Object listenerOrPlugin) { handlers.removeIf(r -> r.listener == listenerOrPlugin || r.plugin == listenerOrPlugin); }
}
