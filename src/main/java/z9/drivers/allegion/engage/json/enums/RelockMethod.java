package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public enum RelockMethod
{
	/**
	 * Unlike the two door-based methods below, TIMER has no model restriction noted.
	 */
	@SerializedName("tmr")
	TIMER,

	/** BE469-PIV semantics; RW400 uses DOOR_OPEN to emulate BE469-PIV DoorClose. */
	@SerializedName("drOpn")
	DOOR_OPEN,

	/** BE469-PIV only command, as the semantics don't map to some Engage locks. */
	@SerializedName("drCls")
	DOOR_CLOSE
}
