package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.audits.AuditCode;
import z9.drivers.allegion.engage.audits.AuditCodeAndData;
import z9.obfuscation.Obfuscate;

/**
 * One audit of a lock. Each audit is a distinct object, even when another has the same event and time.
 */
@Obfuscate
public class EdgeDeviceAudit {
	/** 8 hex digits: the event code in the upper 16 bits, its data in the lower 16 bits */
	@SerializedName("event")
	public String event;
	
	/** YYYYMMDDHHMMSS */
	@SerializedName("time")
	public EngageDateTime time;
	
	/**
	 * @return the audit code of {@link #event} (null if unknown) and the data it carries
	 * @throws NumberFormatException if {@link #event} is not hex
	 */
	public AuditCodeAndData getAuditCodeAndData() {
		final int auditIntValue = (int) Long.parseLong(event, 16);
		final AuditCode code = AuditCode.forValue(auditIntValue);
		return new AuditCodeAndData(code, code == null ? null : code.data(auditIntValue));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EdgeDeviceAudit [");
		if (event != null) {
			builder.append("event=");
			builder.append(event);
			builder.append(", ");
		}
		if (time != null) {
			builder.append("time=");
			builder.append(time);
		}
		builder.append("]");
		return builder.toString();
	}
}
