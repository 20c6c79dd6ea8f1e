// Stand-in for the Cumulus API: only what SafeSync calls.
package org.geysermc.cumulus.form.util;

public interface FormBuilder<B, F, R> {
    F build();
}
