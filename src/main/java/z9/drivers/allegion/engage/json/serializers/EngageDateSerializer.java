/*
 * Gson adapter that writes an EngageDate as its date string and reads one back from a JSON
 * primitive, so the string passes through unchanged both ways.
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

import z9.drivers.allegion.engage.json.EngageDate;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class EngageDateSerializer implements JsonSerializer<EngageDate>, JsonDeserializer<EngageDate>
{
	@Override
	public JsonElement serialize(EngageDate src, Type typeOfSrc, JsonSerializationContext context)
	{
		return new JsonPrimitive(src.date);
	}

	@Override
	public EngageDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		// getAsString turns a JSON number into its text and throws when given a JSON object.
		return new EngageDate(json.getAsString());
	}
}
