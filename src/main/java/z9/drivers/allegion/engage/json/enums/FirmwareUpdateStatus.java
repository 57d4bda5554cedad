package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * Status of a firmware update.
 */
@Obfuscate
public enum FirmwareUpdateStatus
{
	/** No status. The key-value is the empty string */
	@SerializedName("")
	NONE,

	/** The update was canceled. The key-value is <tt>"canceled"</tt> */
	@SerializedName("canceled")
	CANCELED,

	/** The update process has completed. The key-value is <tt>"completed"</tt> */
	@SerializedName("completed")
	COMPLETED,

	/** The update process is suspended. The key-value is <tt>"suspended"</tt> */
	@SerializedName("suspended")
	SUSPENDED,

	/** The update process is suspended because the battery is low. The key-value is <tt>"suspended-lowbatt"</tt> */
	@SerializedName("suspended-lowbatt")
	SUSPENDED_LOW_BATTERY,

	/** The update process is suspended because the device is busy. The key-value is <tt>"suspended-busy"</tt> */
	@SerializedName("suspended-busy")
	SUSPENDED_BUSY,

	/** The update failed. The key-value is <tt>"failed"</tt> */
	@SerializedName("failed")
	FAILED,

	/** The update process is in progress. The key-value is <tt>"inProgress"</tt> */
	@SerializedName("inProgress")
	IN_PROGRESS,

	/** The update is pending. The key-value is <tt>"pendingUpdate"</tt> */
	@SerializedName("pendingUpdate")
	PENDING_UPDATE,

	/** The update is pending verification. The key-value is <tt>"pendingVerification"</tt> */
	@SerializedName("pendingVerification")
	PENDING_VERIFICATION,

	/** The update is pending verification and the battery is low. The key-value is <tt>"pendingVerification-lowbatt"</tt> */
	@SerializedName("pendingVerification-lowbatt")
	PENDING_VERIFICATION_LOW_BATTERY;
}
