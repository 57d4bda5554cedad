/*
 * Gson adapter for EngageDateTime that writes its time field as a JSON string and rebuilds the
 * object from the string it reads, with no parsing or checks here.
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

import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class EngageDateTimeSerializer implements JsonSerializer<EngageDateTime>, JsonDeserializer<EngageDateTime>
{
	@Override
	public JsonElement serialize(EngageDateTime src, Type typeOfSrc, JsonSerializationContext context)
	{
		return new JsonPrimitive(src.time);
	}

	@Override
	public EngageDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
        // A JSON number is accepted as its text, while a JSON object makes getAsString throw.
        return new EngageDateTime(json.getAsString());
    }
}
