// Stand-in for the Cumulus API: only what SafeSync calls.
package org.geysermc.cumulus.form;

import java.util.*;
import java.util.function.Consumer;
import org.geysermc.cumulus.response.SimpleFormResponse;

/**
 * A record here, where Cumulus declares SimpleForm as an interface.
 */
public record SimpleForm(String title, String content, List<String> buttons, Consumer<SimpleFormResponse> handler) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder implements org.geysermc.cumulus.form.util.FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
        private String title = "", content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler;

        public Builder title(String title) { this.title = title; return this; }
        public Builder content(String content) { this.content = content; return this; }
        public Builder button(String text) { buttons.add(text); return this; }
        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) { this.handler = handler; return this; }
        public SimpleForm build() { return new SimpleForm(title, content, List.copyOf(buttons), handler); }
    }
}
