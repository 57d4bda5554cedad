package z9.drivers.allegion.engage.json.enums;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * Status of a firmware download.
 */
@Obfuscate
public enum FirmwareDownloadStatus
{
	/** No status. The key-value is the empty string */
	@SerializedName("")
	NONE,

	/** The download request is pending. The key-value is <tt>"pendingDwnld"</tt> */
	@SerializedName("pendingDwnld")
	PENDING_DOWNLOAD,

	/** The download is in progress. The key-value is <tt>"inProgress"</tt> */
	@SerializedName("inProgress")
	IN_PROGRESS,

	/** The download has completed. The key-value is <tt>"completed"</tt> */
	@SerializedName("completed")
	COMPLETED,

	/** Download failed. The key-value is <tt>"failed"</tt> */
	@SerializedName("failed")
	FAILED,

	/** The download request has been canceled. The key-value is <tt>"canceled"</tt> */
	@SerializedName("canceled")
	CANCELED,;
}
