package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import z9.drivers.allegion.engage.json.serializers.ZeroOneBooleanSerializer;
import z9.obfuscation.Obfuscate;

/**
 * Container for the credentials to add, update and delete, and the deleteAll flag
 */
@Obfuscate
public class UserRecords
{
	/** Should all UserRecords on device be deleted */
	@JsonAdapter(ZeroOneBooleanSerializer.class)
	@SerializedName("deleteAll")
	public Boolean deleteAll;

	/** Remove existing credentials. */
	@SerializedName("delete")
	public List<UserRecord_Delete> _delete;

	/** Update existing credentials. */
	@SerializedName("update")
	public List<UserRecord> update;

	/** Add new credentials. */
	@SerializedName("add")
	public List<UserRecord> add;

	/**
	 * Builds a debug text listing only the non-null fields, so JSON sections that are absent do
	 * not show up as "null".
	 */
	@Override
	public String toString()
	{
		// Each list prints through its own toString, so every entry appears in full.
		StringBuilder builder = new StringBuilder();
		builder.append("UserRecords [");
		// deleteAll shows here as a Java Boolean, not in the form its JSON adapter writes.
		if (deleteAll != null) {
			builder.append("deleteAll=");
			builder.append(deleteAll);
			builder.append(", ");
		}
		if (_delete != null) {
			builder.append("_delete=");
			builder.append(_delete);
			builder.append(", ");
		}
		if (update != null) {
			builder.append("update=");
			builder.append(update);
			builder.append(", ");
		}
		if (add != null) {
			builder.append("add=");
			builder.append(add);
		}
		builder.append("]");
		return builder.toString();
	}
}
