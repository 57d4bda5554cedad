package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * The "Mode n" labels follow declaration order, not the wire strings. Gson uses names, so
 * reordering changes labels but not serialization.
 */
@Obfuscate
public enum RsiCommFailSafeMode
{
	/**
	 * "Mode 0": In case of comm failure to the lock, the lock remains in whatever state it was in,
	 * until a configured timeout is reached, or until the user manually operates the lock.
	 */
	@SerializedName("disbld")
	DISABLED,

	/**
	 * "Mode 1": In case of comm failure to the lock, the reader forces it secure by sending it a momentary unlock command.
	 */
	@SerializedName("sec")
	SECURE,

	/**
	 * "Mode 2": In case of comm failure to the lock, the reader forces it secure by leaving it in whatever state it was in,
	 * including passage. In passage mode, anyone can enter without needing credentials.
	 */
	@SerializedName("safe")
	SAFE
}
