/*
 * Wraps one LockState under the JSON key "lockState", forming the middle level of the body that
 * LockControlRequest builds; the empty constructor is there for Gson.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class LockControl {
	
	@SerializedName("lockState")
	public LockState lockState;
	
	public LockControl() {
	}
	
	public LockControl(LockState lockState) {
		this.lockState = lockState;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LockControl [");
		if (lockState != null) {
			builder.append("lockState=");
			builder.append(lockState);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
