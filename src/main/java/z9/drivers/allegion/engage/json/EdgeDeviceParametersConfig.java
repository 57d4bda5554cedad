/*
 * Maps the abbreviated JSON keys of an edge device's parameter block onto public fields through
 * Gson's @SerializedName, so Gson fills the object when reading and writes those keys back out.
 * Each field holds a nested holder type, and a key missing from the JSON leaves its field null.
 * toString lists only the non-null fields, in declaration order, for logging.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceParametersConfig {
	@SerializedName("battV")
	public BatteryVoltages batteryVoltages;
	
	@SerializedName("lineV")
	public LineVoltages lineVoltages;
	
	@SerializedName("fwVer")
	public FirmwareVersions firmwareVersions;
	
	@SerializedName("wifiStngs")
	public WifiSettings wifiSettings;
	
	@SerializedName("apCfgNew")
	public NewAccessPointConfig apConfigNew;
	
	@SerializedName("lockPrmtrs")
	public LockParameters lockParameters;
	
	/**
	 * The JSON key rsiPrmtrs is read into the general DeviceParameters type rather than a type of
	 * its own.
	 */
	@SerializedName("rsiPrmtrs")
	public DeviceParameters rsiParameters;
	
	@SerializedName("rdrPrmtrs")
	public ReaderParameters readerParameters;
	
	/**
	 * GatewayDeviceInfo uses the same dvcProfile key and DeviceProfile type, so both payloads
	 * share one profile shape.
	 */
	@SerializedName("dvcProfile")
	public DeviceProfile deviceProfile;
	
	@SerializedName("genPrmtrs")
	public HMACGeneralParameters hmacGeneralParameters;
	
	@SerializedName("hmacData")
	public HMACData hmacData;
	
	/**
	 * Each non-null field is written as name=value and null fields are skipped, so with only
	 * lineVoltages and hmacData set the result is EdgeDeviceParametersConfig [lineVoltages=...,
	 * hmacData=...]; nested values print through their own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EdgeDeviceParametersConfig [");
		if (batteryVoltages != null) {
			builder.append("batteryVoltages=");
			builder.append(batteryVoltages);
			builder.append(", ");
		}
		if (lineVoltages != null) {
			builder.append("lineVoltages=");
			builder.append(lineVoltages);
			builder.append(", ");
		}
		if (firmwareVersions != null) {
			builder.append("firmwareVersions=");
			builder.append(firmwareVersions);
			builder.append(", ");
		}
		if (wifiSettings != null) {
			builder.append("wifiSettings=");
			builder.append(wifiSettings);
			builder.append(", ");
		}
		if (apConfigNew != null) {
			builder.append("apConfigNew=");
			builder.append(apConfigNew);
			builder.append(", ");
		}
		if (lockParameters != null) {
			builder.append("lockParameters=");
			builder.append(lockParameters);
			builder.append(", ");
		}
		if (rsiParameters != null) {
			builder.append("rsiParameters=");
			builder.append(rsiParameters);
			builder.append(", ");
		}
		if (readerParameters != null) {
			builder.append("readerParameters=");
			builder.append(readerParameters);
			builder.append(", ");
		}
		if (deviceProfile != null) {
			builder.append("deviceProfile=");
			builder.append(deviceProfile);
			builder.append(", ");
		}
		if (hmacGeneralParameters != null) {
			builder.append("hmacGeneralParameters=");
			builder.append(hmacGeneralParameters);
			builder.append(", ");
		}
		if (hmacData != null) {
			builder.append("hmacData=");
			builder.append(hmacData);
		}
		builder.append("]");
		return builder.toString();
	}
}
