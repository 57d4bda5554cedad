/*
 * Gson-mapped subscription message holding a source, an eventing flag and an event payload under
 * the keys "source", "eventingEnabled" and "subscriptionBody".
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class WebSocketEngageSubscription
{
	/** Source of the subscription */
	@SerializedName("source")
	public String source;

	/** Is the eventing enabled */
	@SerializedName("eventingEnabled")
	public Boolean eventingEnabled;

	/** Subscription payload */
	@SerializedName("subscriptionBody")
	public WebSocketEngageEvent subscriptionBody;

	@Override
	public String toString()
	{
		// Null fields are skipped and every field but the last is followed by ", ", so with only
		// source set the result is "WebSocketEngageSubscription [source=x, ]".
		StringBuilder builder = new StringBuilder();
		builder.append("WebSocketEngageSubscription [");
		if (source != null) {
			builder.append("source=");
			builder.append(source);
			builder.append(", ");
		}
		if (eventingEnabled != null) {
			builder.append("eventingEnabled=");
			builder.append(eventingEnabled);
			builder.append(", ");
		}
		if (subscriptionBody != null) {
			builder.append("subscriptionBody=");
			builder.append(subscriptionBody);
		}
		builder.append("]");
		return builder.toString();
	}
}
