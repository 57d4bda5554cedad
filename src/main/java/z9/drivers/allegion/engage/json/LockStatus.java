/*
 * Reads the lock's reported state from "currentLockState". It uses LockState_Status, not the
 * LockState_State enum used for requests, so reported and requested states are separate types and
 * cannot be swapped without a compile error.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.LockState_Status;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class LockStatus {
	
	@SerializedName("currentLockState")
	public LockState_Status currentLockState;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockStatus [");
		if (currentLockState != null) {
			builder.append("currentLockState=");
			builder.append(currentLockState);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
