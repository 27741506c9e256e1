/*
 * Shared fixed-pattern formatters, plus conversions of LocalDateTime that pass null through as
 * null instead of throwing.
 */
package de.renvofen.commons;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Date formats and conversions; local date-times are taken in the system time zone.
 */
public final class DateUtils {

    /**
     * DateTimeFormatter instances are immutable and thread-safe, so these constants can be shared
     * freely.
     */
    public static final DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    public static final DateTimeFormatter dateTimeFormatter_yyyy_MM_dd = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter dateTimeFormatter_yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * The X pattern letter prints the zone offset, for example Z for UTC or +02 for two hours
     * ahead.
     */
    public static final DateTimeFormatter dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ssX = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");

    private DateUtils() {
    }

    public static Timestamp asSQLTimestamp(LocalDateTime dateTime) {
        return dateTime != null ? Timestamp.valueOf(dateTime) : null;
    }

    public static ZonedDateTime asZonedDateTime(LocalDateTime dateTime) {
        // The system default zone is read on each call, so changing the default zone changes later
        // results.
        return dateTime != null ? dateTime.atZone(ZoneId.systemDefault()) : null;
    }
}
