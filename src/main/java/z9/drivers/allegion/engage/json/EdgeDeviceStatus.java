/*
 * Holds a device's sensor and lock status as read from JSON, plus a link identifier; toString
 * prints the non-null parts under the label EdgeDevice.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceStatus {
	@SerializedName("sensorStatus")
	public SensorStatus sensorStatus;
	
	@SerializedName("lockStatus")
	public LockStatus lockStatus;
	
	public String linkId;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EdgeDevice [");
		if (sensorStatus != null) {
			builder.append("sensorStatus=");
			builder.append(sensorStatus);
			builder.append(", ");
		}
		if (lockStatus != null) {
			builder.append("lockStatus=");
			builder.append(lockStatus);
			builder.append(", ");
		}
		if (linkId != null) {
			builder.append("linkId=");
			builder.append(linkId);
		}
		builder.append("]");
		return builder.toString();
	}
}
