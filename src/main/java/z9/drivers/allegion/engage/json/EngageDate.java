package z9.drivers.allegion.engage.json;

import z9.obfuscation.Obfuscate;

/**
 * A date as the locks send it, e.g. a manufacture date; serialized as a bare string by
 * {@link z9.drivers.allegion.engage.json.serializers.EngageDateSerializer}.
 */
@Obfuscate
public class EngageDate {

	/**
	 * YYYYMMDD
	 */
	public String date;
	
	public EngageDate() {
	}
	
	/**
	 * 
	 * @param date YYYYMMDD
	 */
	public EngageDate(String date) {
		this.date = date;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EngageDate [");
		if (date != null) {
			builder.append("date=");
			builder.append(date);
		}
		builder.append("]");
		return builder.toString();
	}
}
