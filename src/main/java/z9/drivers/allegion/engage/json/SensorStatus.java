/*
 * Maps a JSON status object onto nullable fields: on/off states, one text status and two battery
 * statuses. Every Boolean field is converted through TFBooleanSerializer. rtccStatus stays raw
 * text, and the two battery fields rely on the BatteryStatus enum's own mapping. A key missing
 * from the JSON leaves its field null, which is distinct from false.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.BatteryStatus;
import z9.drivers.allegion.engage.json.serializers.TFBooleanSerializer;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class SensorStatus {
	@SerializedName("rexActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean rexActive;

	@SerializedName("fdrActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean fdrActive;

	@SerializedName("tamperOpen")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean tamperOpen;

	@SerializedName("magTamperDetected")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean magTamperDetected;

	/**
	 * readerTamperDetected and rdrTamperDetected further down are two distinct keys held in
	 * separate fields; the JSON may set either or both, and this class does not merge them.
	 */
	@SerializedName("readerTamperDetected")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean readerTamperDetected;

	/**
	 * Kept as a plain String with no enum or adapter, so whatever text the JSON carries is stored
	 * as it is.
	 */
	@SerializedName("rtccStatus")
	public String rtccStatus;

	@SerializedName("locked")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean locked;

	/**
	 * Both battery fields share the BatteryStatus enum, so a change to that enum's mapping affects
	 * both at once.
	 */
	@SerializedName("primaryBatteryStatus")
	public BatteryStatus primaryBatteryStatus;

	@SerializedName("rtcBatteryStatus")
	public BatteryStatus rtcBatteryStatus;

	@SerializedName("doorOpen")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean doorOpen;

	@SerializedName("deadBoltExtended")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean deadBoltExtended;

	@SerializedName("ipbActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean ipbActive;

	/**
	 * aux and auxPosition, declared later, are separate keys and separate fields; one does not
	 * imply the other.
	 */
	@SerializedName("aux")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean aux;

	@SerializedName("alarm")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean alarm;

	@SerializedName("lockClutched")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean lockClutched;

	@SerializedName("renActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean renActive;

	@SerializedName("relActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean relActive;

	@SerializedName("keyOverrideActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean keyOverrideActive;

	/**
	 * A key distinct from readerTamperDetected and read independently of it.
	 */
	@SerializedName("rdrTamperDetected")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean rdrTamperDetected;

	@SerializedName("auxPosition")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean auxPosition;

	/**
	 * The two ttl flags are independent keys, each holding its own nullable state.
	 */
	@SerializedName("ttl1Active")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean ttl1Active;

	@SerializedName("ttl2Active")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean ttl2Active;

	@SerializedName("bprActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean bprActive;

	@SerializedName("ledActive")
	@JsonAdapter(TFBooleanSerializer.class)
	public Boolean ledActive;

	/**
	 * For each non-null field it covers, appends "name=value" in declaration order; e.g. with only
	 * doorOpen=false and keyOverrideActive=true set, the result is "SensorStatus [doorOpen=false,
	 * keyOverrideActive=true]".
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SensorStatus [");
		if (rexActive != null) {
			builder.append("rexActive=");
			builder.append(rexActive);
			builder.append(", ");
		}
		if (fdrActive != null) {
			builder.append("fdrActive=");
			builder.append(fdrActive);
			builder.append(", ");
		}
		if (tamperOpen != null) {
			builder.append("tamperOpen=");
			builder.append(tamperOpen);
			builder.append(", ");
		}
		if (magTamperDetected != null) {
			builder.append("magTamperDetected=");
			builder.append(magTamperDetected);
			builder.append(", ");
		}
		if (readerTamperDetected != null) {
			builder.append("readerTamperDetected=");
			builder.append(readerTamperDetected);
			builder.append(", ");
		}
		if (rtccStatus != null) {
			builder.append("rtccStatus=");
			builder.append(rtccStatus);
			builder.append(", ");
		}
		if (locked != null) {
			builder.append("locked=");
			builder.append(locked);
			builder.append(", ");
		}
		if (primaryBatteryStatus != null) {
			builder.append("primaryBatteryStatus=");
			builder.append(primaryBatteryStatus);
			builder.append(", ");
		}
		if (rtcBatteryStatus != null) {
			builder.append("rtcBatteryStatus=");
			builder.append(rtcBatteryStatus);
			builder.append(", ");
		}
		if (doorOpen != null) {
			builder.append("doorOpen=");
			builder.append(doorOpen);
			builder.append(", ");
		}
		if (deadBoltExtended != null) {
			builder.append("deadBoltExtended=");
			builder.append(deadBoltExtended);
			builder.append(", ");
		}
		if (ipbActive != null) {
			builder.append("ipbActive=");
			builder.append(ipbActive);
			builder.append(", ");
		}
		if (aux != null) {
			builder.append("aux=");
			builder.append(aux);
			builder.append(", ");
		}
		if (alarm != null) {
			builder.append("alarm=");
			builder.append(alarm);
			builder.append(", ");
		}
		if (lockClutched != null) {
			builder.append("lockClutched=");
			builder.append(lockClutched);
			builder.append(", ");
		}
		if (renActive != null) {
			builder.append("renActive=");
			builder.append(renActive);
			builder.append(", ");
		}
		if (relActive != null) {
			builder.append("relActive=");
			builder.append(relActive);
			builder.append(", ");
		}
		// This is the closing entry, so no separator follows it before the bracket.
		if (keyOverrideActive != null) {
			builder.append("keyOverrideActive=");
			builder.append(keyOverrideActive);
		}
		builder.append("]");
		return builder.toString();
	}

}
