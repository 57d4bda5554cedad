/*
 * Has no fields, so Gson drops every member of this object.
 */
package z9.drivers.allegion.engage.json;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class GatewayDeviceInfoIpModeConfig {
	@Override
	public String toString() {
		return "GatewayDeviceInfoIpModeConfig []";
	}
}
