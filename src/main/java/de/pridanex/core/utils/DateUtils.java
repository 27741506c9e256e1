/*
 * Shared date patterns, plus conversions between epoch milliseconds, Date, FileTime and
 * LocalDateTime. Every conversion goes through the JVM's default zone, so the same instant yields
 * different local times on hosts set to different zones.
 */
package de.pridanex.core.utils;

import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Datumsformate und Umrechnungen zwischen den Datumstypen. Die SimpleDateFormat-Fabriken liefern je
 * Aufruf eine neue (nicht threadsichere) Instanz; die DateTimeFormatter sind threadsicher.
 */
public final class DateUtils {

	public static final DateTimeFormatter dateTimeFormatter_yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
	public static final DateTimeFormatter dateTimeFormatter_yyyyMMddHHmmss = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	public static final DateTimeFormatter dateTimeFormatter_yyyyMMdd_T_HHmm = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm");
	public static final DateTimeFormatter dateTimeFormatter_dd_MM_yyyy = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	public static final DateTimeFormatter dateTimeFormatter_DefaultFullDateWithShortTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
	/**
	 * The trailing X prints the zone offset, e.g. "Z" for UTC or "+01" one hour east, so it needs
	 * a value that carries an offset; a LocalDateTime cannot be formatted with it.
	 */
	public static final DateTimeFormatter dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ss_SSSX = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");

	private DateUtils() {
	}

	public static SimpleDateFormat createDateFormat_DefaultFullDateWithTime() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	public static SimpleDateFormat creeateDateFormat_ShortDayOfWeekInMonthWithYearAndFullTime() {
		return new SimpleDateFormat("EE, dd.MM.yyyy HH:mm:ss");
	}

	public static SimpleDateFormat createDateFormat_HH_mm_ss() {
		return new SimpleDateFormat("HH:mm:ss");
	}

	public static SimpleDateFormat createDateFormat_dd_MM_yyyy() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	public static SimpleDateFormat createDateformat_MM_yyyy() {
		return new SimpleDateFormat("MM.yyyy");
	}

	public static SimpleDateFormat createDateFormat_ddMMyyyyHHmmss() {
		return new SimpleDateFormat("ddMMyyyyHHmmss");
	}

	public static SimpleDateFormat createDateFormat_ddMMyyyyHHmmssSSS() {
		return new SimpleDateFormat("ddMMyyyyHHmmssSSS");
	}

	public static SimpleDateFormat createDateFormat_yyyyMMddHHmm() {
		return new SimpleDateFormat("yyyyMMddHHmm");
	}

	/**
	 * Interprets the epoch value in the system default zone, e.g. 0 gives 1970-01-01T01:00 on a
	 * host set to Central European Time.
	 */
	public static LocalDateTime asLocalDateTime(long epochMillis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
	}

	/**
	 * A null Date fails with NullPointerException, and so does a null FileTime in the next
	 * overload.
	 */
	public static LocalDateTime asLocalDateTime(Date date) {
		return asLocalDateTime(date.getTime());
	}

	public static LocalDateTime asLocalDateTime(FileTime fileTime) {
		return asLocalDateTime(fileTime.toMillis());
	}

	/**
	 * Inverse of asLocalDateTime. A local time that falls in a daylight-saving gap is shifted
	 * forward by the length of the gap, and one in an overlap takes the earlier offset, so a round
	 * trip can change the value.
	 */
	public static Date asDate(LocalDateTime localDateTime) {
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}
}
