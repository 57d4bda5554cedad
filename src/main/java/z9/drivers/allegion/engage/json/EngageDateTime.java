/*
 * Wraps an Engage timestamp string of 12 digits (to the minute) or 14 digits (to the second) and
 * converts it to and from Java and Joda time types. The constructors build the string either by
 * formatting a Date in a given zone or by zero-padding the parts of a SQL date and time. getTime
 * parses the string back in a zone the caller supplies and picks the pattern by length. compareTo
 * orders values by plain string order with empty values first, and the package-level formatter
 * helpers supply the same two patterns for printing and parsing.
 */
package z9.drivers.allegion.engage.json;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Time;
import java.util.Date;

import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import z9.obfuscation.Obfuscate;
import z9.util.Dates;
import z9.util.NullSafe;
import z9.util.Strings;
import z9.util.UnobfuscatedLoggerFactory;

@Obfuscate
@SuppressFBWarnings(value="EQ_COMPARETO_USE_OBJECT_EQUALS")
public class EngageDateTime {
	private final static Logger logger = UnobfuscatedLoggerFactory.getLogger(EngageDateTime.class, "z9.drivers.allegion.engage", "EngageDateTime");

	/**
	 * YYYYMMDDHHMM, or YYYYMMDDHHMMSS optional seconds.
	 */
	public String time;
	
	public EngageDateTime() {
	}
	
	/**
	 * 
	 * @param time YYYYMMDDHHMM, or YYYYMMDDHHMMSS optional seconds
	 */
	public EngageDateTime(String time) {
		this.time = time;
	}
	
	@SuppressWarnings("null")
	public EngageDateTime(@NonNull Date date, boolean withSeconds, @NonNull DateTimeZone timeZone) {
		final DateTimeFormatter dateFormat = DATE_FORMAT(timeZone, withSeconds);
		// The zone decides which wall-clock digits are printed, so one instant yields different
		// strings in different zones.
		this.time = dateFormat.print(new DateTime(date));
	}
	
	/**
	 * No zone applies here, because the digits come straight from the extracted calendar fields;
	 * seconds are appended only when withSeconds is set, so 12:30:45 ends in 1230 or 123045.
	 */
	public EngageDateTime(@NonNull java.sql.Date date, @NonNull Time time, boolean withSeconds) {
		final int year = Dates.extractYear(date);
		final int month = Dates.extractMonth(date);
		final int day = Dates.extractDay(date);
		final int hour = Dates.extractHours(time);
		final int minute = Dates.extractMinutes(time);
		final int second = Dates.extractSeconds(time);
		
		this.time = Strings.leftZeroPad(year, 4) + Strings.leftZeroPad(month, 2) + Strings.leftZeroPad(day, 2) + Strings.leftZeroPad(hour, 2) + Strings.leftZeroPad(minute, 2); 
		if (withSeconds) {
			this.time += Strings.leftZeroPad(second, 2);
		}
	}

	public boolean isEmpty() {
		return NullSafe.isNullOrBlank(time);
	}
	
	/**
	 * Empty values sort before any non-empty value; otherwise the strings compare character by
	 * character, which follows time order only when both have the same length, so 202401011230
	 * sorts before 20240101123000 although both name the same minute.
	 */
	public int compareTo(@NonNull EngageDateTime t) {
		if (isEmpty() && t.isEmpty()) {
			return 0;
		}
		
		if (isEmpty()) {
			return -1;
		}
		
		if (t.isEmpty()) {
			return 1;
		}
		
		return this.time.compareTo(t.time);
	}
	
	/**
	 * Each call builds a new immutable Joda formatter bound to the zone used for printing and
	 * parsing.
	 */
	final static DateTimeFormatter DATE_FORMAT_WITH_SECONDS(@NonNull DateTimeZone timeZone) {
		return DateTimeFormat.forPattern("yyyyMMddHHmmss").withZone(timeZone);
	}
	
	final static DateTimeFormatter DATE_FORMAT_NO_SECONDS(@NonNull DateTimeZone timeZone) {
		return DateTimeFormat.forPattern("yyyyMMddHHmm").withZone(timeZone);
	}

	final static DateTimeFormatter DATE_FORMAT(@NonNull DateTimeZone timeZone, boolean withSeconds) {
		return withSeconds ? DATE_FORMAT_WITH_SECONDS(timeZone) : DATE_FORMAT_NO_SECONDS(timeZone);
	}
	
	/**
	 * Retrieve this time as a JodaTime DateTime.
	 * 
	 * @param timeZone the zone the time is interpreted in
	 * @return The DateTime parsed from the Engage time string, or null if it is empty or of unsupported length
	 */
	@CheckForNull
	public DateTime getTime(@NonNull DateTimeZone timeZone) {
		// Blank strings other than "" are not caught here and fall through to the length check,
		// where a length such as 2 is logged and gives null.
		if (NullSafe.equals(time, "") || NullSafe.equals(time, "0")) {
			return null;
		}

		if (time != null) {
		    // A 13-digit time lacks the last seconds digit; pad it with a zero
		    final String timeToParse = time.length() == 13 ? time + "0" : time;
			// For example 2024010112305 becomes 20240101123050 before its length is checked.
			final int timeToParseLength = timeToParse.length();
			
			if (timeToParseLength == 14) {
				final DateTimeFormatter dateFormat = DATE_FORMAT_WITH_SECONDS(timeZone);
				// Joda's parseDateTime throws IllegalArgumentException when the digits do not form
				// a valid date, such as month 13, and that exception reaches the caller.
				return dateFormat.parseDateTime(timeToParse);
			} else if (timeToParseLength == 12) {
				final DateTimeFormatter dateFormat = DATE_FORMAT_NO_SECONDS(timeZone);
				return dateFormat.parseDateTime(timeToParse);
			} else {
				// Any other length, such as 10 or 15, is logged and falls through to return null.
				logger.warn("Unable to parse time of unsupported length " + timeToParseLength + ": " + timeToParse);
			}
		}
		
		return null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EngageDateTime [");
		if (time != null) {
			builder.append("time=");
			builder.append(time);
		}
		builder.append("]");
		return builder.toString();
	}
}
