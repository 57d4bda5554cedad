/*
 * Gives the state a lock is asked to take, under "nextLockState", plus a momentary unlock time
 * under "momUnlckTm". The one-argument constructor sets only the target state and leaves the time
 * null.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.drivers.allegion.engage.json.enums.LockState_State;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class LockState {
	@SerializedName("nextLockState")
	public LockState_State nextLockState;

	@SerializedName("momUnlckTm")
	public Integer momentaryUnlockTime;
	
	public LockState() {
	}
	
	public LockState(LockState_State nextLockState) {
		this.nextLockState = nextLockState;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockState [");
		if (nextLockState != null) {
			builder.append("nextLockState=");
			builder.append(nextLockState);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
