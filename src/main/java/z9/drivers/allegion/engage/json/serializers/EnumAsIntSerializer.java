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

/** A serializer that lets EnumWithIntValue enums participate in GSON serialization WITHOUT needing to implement a serializer for each one of them.
 * Deserialization returns the enum constant with the matching integer value, or null if there is none. */
@Obfuscate
public class EnumAsIntSerializer implements JsonSerializer<EnumWithIntValue>, JsonDeserializer<EnumWithIntValue>
{
	@Override
	public JsonElement serialize(EnumWithIntValue src, Type typeOfSrc, JsonSerializationContext context)
	{
		return new JsonPrimitive(src.getIntValue());
	}

	@Override
	public EnumWithIntValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		// Non-numeric strings throw NumberFormatException, and fractional numbers truncate, so
		// 16.9 becomes 16.
		int intValue = json.getAsInt();

		// typeOfT must be the concrete enum class for this cast to work. For RsiApmType, 16 yields
		// BE467_FE410, and no match yields null.
		for (Enum<?> e : ((Class<? extends Enum<?>>)typeOfT).getEnumConstants())
		{
			EnumWithIntValue eVal = (EnumWithIntValue)e;

			if (eVal.getIntValue() == intValue)
				return eVal;
		}

		return null;
	}
}
