/*
 * Gson adapter for a Boolean held as a one-letter flag, matched exactly with case, unlike the
 * scheme adapter.
 */
package z9.drivers.allegion.engage.json.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import z9.obfuscation.Obfuscate;

/** A Boolean as the JSON string "T" (true) or "F" (false). */
@Obfuscate
public class TFBooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean>
{
	@Override
	public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context)
	{
		// Writes only the upper-case letters that the reader accepts, so a value round-trips
		// unchanged.
		return new JsonPrimitive(src ? "T" : "F");
	}

	@Override
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		String value = json.getAsString();
		// The comparison is case sensitive: "t" or "true" is not accepted and falls through to the
		// exception.
		if ("T".equals(value)) {
			return true;
		}
		if ("F".equals(value)) {
			return false;
		}
		throw new JsonParseException("Expected T or F: " + value);
	}
}
