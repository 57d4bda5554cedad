/*
 * Maps a device's firmware version report, keyed by abbreviated JSON names, onto public String
 * fields through Gson. The values stay as the raw text the device sends, and nothing here parses
 * or compares versions. A key missing from the JSON leaves its field null. Alongside the version
 * strings, the block carries two MAC address fields. toString lists only the non-null fields in
 * declaration order.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class FirmwareVersions {
	@SerializedName("lock")
	public String lock;
	
	@SerializedName("main")
	public String main;
	
	@SerializedName("credRdr")
	public String credReader;
	
	@SerializedName("ble")
	public String ble;
	
	@SerializedName("wifi")
	public String wifi;
	
	@SerializedName("mainBl")
	public String mainBootloader;
	
	@SerializedName("credRdrBl")
	public String credReaderBootloader;
	
	/**
	 * This holds address text, not a version, even though it arrives in the same block.
	 */
	@SerializedName("macAdr")
	public String macAddress;
	
	@SerializedName("recoveryFwVer")
	public String recoveryFirmwareVersion;
	
	@SerializedName("ethernet")
	public String ethernet;
	
	@SerializedName("ethernetBl")
	public String ethernetBootloader;
	
	@SerializedName("ethernetMacAdr")
	public String ethernetMacAddress;
	
	/**
	 * Null fields are skipped, so with only main and ethernetMacAddress set the result is
	 * FirmwareVersions [main=..., ethernetMacAddress=...].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FirmwareVersions [");
		if (lock != null) {
			builder.append("lock=");
			builder.append(lock);
			builder.append(", ");
		}
		if (main != null) {
			builder.append("main=");
			builder.append(main);
			builder.append(", ");
		}
		if (credReader != null) {
			builder.append("credReader=");
			builder.append(credReader);
			builder.append(", ");
		}
		if (ble != null) {
			builder.append("ble=");
			builder.append(ble);
			builder.append(", ");
		}
		if (wifi != null) {
			builder.append("wifi=");
			builder.append(wifi);
			builder.append(", ");
		}
		if (mainBootloader != null) {
			builder.append("mainBootloader=");
			builder.append(mainBootloader);
			builder.append(", ");
		}
		if (credReaderBootloader != null) {
			builder.append("credReaderBootloader=");
			builder.append(credReaderBootloader);
			builder.append(", ");
		}
		if (macAddress != null) {
			builder.append("macAddress=");
			builder.append(macAddress);
			builder.append(", ");
		}
		if (recoveryFirmwareVersion != null) {
			builder.append("recoveryFirmwareVersion=");
			builder.append(recoveryFirmwareVersion);
			builder.append(", ");
		}
		if (ethernet != null) {
			builder.append("ethernet=");
			builder.append(ethernet);
			builder.append(", ");
		}
		if (ethernetBootloader != null) {
			builder.append("ethernetBootloader=");
			builder.append(ethernetBootloader);
			builder.append(", ");
		}
		if (ethernetMacAddress != null) {
			builder.append("ethernetMacAddress=");
			builder.append(ethernetMacAddress);
		}
		builder.append("]");
		return builder.toString();
	}
}
