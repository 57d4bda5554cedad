/*
 * Gson adapter that writes a Boolean as a lower-case scheme name and reads it back, rejecting any
 * other text.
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

/** A secure-connection Boolean as the JSON string "https" (true) or "http" (false), read in any case. */
@Obfuscate
public class HTTP_S_BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean>
{
	@Override
	public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context)
	{
		// Output is always lower case, so a value read as "HTTPS" is written back as "https".
		return new JsonPrimitive(src ? "https" : "http");
	}

	@Override
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		// getAsString also accepts a JSON number or boolean. For example, true becomes the text
		// "true", which matches neither scheme and reaches the exception below.
		String value = json.getAsString();
		if ("https".equalsIgnoreCase(value)) {
			return true;
		}
		if ("http".equalsIgnoreCase(value)) {
			return false;
		}
		// Any unrecognised text fails the whole parse, with the offending value in the message.
		throw new JsonParseException("Expected http or https: " + value);
	}
}
