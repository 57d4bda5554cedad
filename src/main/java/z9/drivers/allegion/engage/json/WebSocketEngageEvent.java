/*
 * Fieldless WebSocket event type whose toString is a fixed string.
 */
package z9.drivers.allegion.engage.json;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class WebSocketEngageEvent {
	@Override
	public String toString() {
		return "WebSocketEngageEvent []";
	}
}
