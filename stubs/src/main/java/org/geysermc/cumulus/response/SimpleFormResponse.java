// Stand-in for the Cumulus API: only what SafeSync calls.
package org.geysermc.cumulus.response;

public record SimpleFormResponse(int clickedButtonId) {
}
