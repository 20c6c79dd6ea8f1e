package alnoria.safesync;

import java.util.function.Consumer;

/** Named points of a quit save where a test may block; without a hook nothing happens. */
final class PausePoint {
    static volatile Consumer<String> hook;

    static void pauseAt(String point) {
        Consumer<String> current = hook;
        if (current != null) {
            current.accept(point);
        }
    }
}
