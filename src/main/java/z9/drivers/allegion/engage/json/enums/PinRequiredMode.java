package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum PinRequiredMode
{
	/**
	 * DISABLED is the only mode valid whatever the pinOnly setting is.
	 */
	@SerializedName("disbld")
	DISABLED,

	/** Only valid when pinOnly is true, as a PIN must be presented before the reader does anything. */
	@SerializedName("GrnRedNoBeep")
	GREEN_RED_NO_BEEP,

	/** Only valid when pinOnly is true, as a PIN must be presented before the reader does anything. */
	@SerializedName("GrnRedBeep2")
	GREEN_RED_BEEP_2
}
