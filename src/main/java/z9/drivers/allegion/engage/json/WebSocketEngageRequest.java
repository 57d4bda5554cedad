package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

/**
 * The request object.
 */
@Obfuscate
public class WebSocketEngageRequest
{
	/** HTTP method of the request */
	@SerializedName("method")
	public String method;

	/** Path where the action will be performed */
	@SerializedName("path")
	public String path;

	/** Stringified JSON message body */
	@SerializedName("messageBody")
	public String messageBody;

	/** Optional query strings to be appended to the path. */
	@SerializedName("optionalQueryStrings")
	public String optionalQueryStrings;

	/**
	 * Lists only non-null fields. messageBody is already a JSON string and is printed whole, so
	 * its contents reach any log this text goes to.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("WebSocketEngageRequest [");
		if (method != null) {
			builder.append("method=");
			builder.append(method);
			builder.append(", ");
		}
		if (path != null) {
			builder.append("path=");
			builder.append(path);
			builder.append(", ");
		}
		if (messageBody != null) {
			builder.append("messageBody=");
			builder.append(messageBody);
			builder.append(", ");
		}
		// optionalQueryStrings is printed as held and is not joined to path.
		if (optionalQueryStrings != null) {
			builder.append("optionalQueryStrings=");
			builder.append(optionalQueryStrings);
		}
		builder.append("]");
		return builder.toString();
	}
}
