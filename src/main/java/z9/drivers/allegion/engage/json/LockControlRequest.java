/*
 * Top level of a lock control body: Gson turns new LockControlRequest(new LockControl(new
 * LockState(s))) into {"lockControl":{"lockState":{"nextLockState":...}}}, with the requested
 * state nested two levels down.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class LockControlRequest {
	
	@SerializedName("lockControl")
	public LockControl lockControl;

	public LockControlRequest() {
	}
	
	public LockControlRequest(LockControl lockControl) {
		this.lockControl = lockControl;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockControlRequest [");
		if (lockControl != null) {
			builder.append("lockControl=");
			builder.append(lockControl);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
