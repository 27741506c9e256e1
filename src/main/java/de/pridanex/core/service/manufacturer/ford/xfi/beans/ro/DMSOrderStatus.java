/*
 * Turns one pipe-separated order-status record into a read-only value object whose fields can only
 * be filled by the static parse methods. Parse splits the line, insists on exactly 11 columns and
 * optionally matches the first column against an expected header name. It then reads the remaining
 * columns strictly left to right through trimAndUnescape, turning most of them into LocalDateTime
 * values with a shared DateUtils formatter. Conversion errors from the field helper are rethrown
 * as DMSFormatException.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import static de.lanvotix.cobol.CobolUtils.trimAndUnescape;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Objects;

public class DMSOrderStatus {

	/**
	 * Taken from the second column, which is read as NON_EMPTY.
	 */
	private String text;
	/**
	 * This and the other LocalDateTime fields stay null when their column yields null or the
	 * zero-filled value 00000000T0000.
	 */
	private LocalDateTime pickup;
	private LocalDateTime promised;
	private LocalDateTime opened;
	private LocalDateTime completed;
	private LocalDateTime appointScheduledDate;
	private LocalDateTime addition;
	private LocalDateTime invoice;
	private LocalDateTime appointInitDate;
	/**
	 * Holds at most one character, stored as a String, or null when the column gave no type.
	 */
	private String appointmentType;

	/**
	 * Passes a null header name, so any value in the first column is accepted.
	 */
	public static DMSOrderStatus parse(String line) throws DMSFormatException {
		return DMSOrderStatus.parse(line, null);
	}

	/**
	 * A non-null headerName must equal the trimmed first column exactly, using a case-sensitive
	 * equals.
	 */
	public static DMSOrderStatus parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die \u00fcbermittelten Daten waren leer");

		final int cols = 11;
		// Limit -1 keeps trailing empty fields, so "H|T|||||||||" (ten pipes) yields 11 values
		// instead of being cut down to 2.
		String[] values = line.split("\\|", -1);
		if (values.length != cols) {
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tats\u00e4chlich: {1}", cols, values.length));
		}

		DMSOrderStatus entity = new DMSOrderStatus();

		try {
			// col goes up by one on every read, so the read order below must match the column
			// order; adding a field means shifting every later read.
			int col = 0;
			String s = null;

			s = trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			if ((headerName != null) && !headerName.equals(s)) {
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tats\u00e4chlich: {1}", headerName, s));
			}

			entity.text = trimAndUnescape("C61STAT-TEXT", values[col++], FieldCharakteristic.NON_EMPTY);

			s = trimAndUnescape("C61STAT-PICKUP", values[col++], FieldCharakteristic.NULL);
			// The zero-filled value is a placeholder for no date and never reaches the formatter,
			// which would otherwise be given an invalid date.
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.pickup = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-PROMISED", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.promised = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-OPENED", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.opened = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-COMPLETED", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.completed = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-APPOINT-TYPE", values[col++], FieldCharakteristic.NULL);
			// Empty or single-blank values mean no type; otherwise only the first character is
			// kept, so "AB" becomes "A".
			if ((s != null) && !s.equals("") && !s.equals(" ")) {
				entity.appointmentType = "" + s.charAt(0);
			}

			s = trimAndUnescape("C61STAT-APOINT-DATE", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.appointScheduledDate = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-ADDITION", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.addition = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-INVOICE", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.invoice = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			s = trimAndUnescape("C61STAT-APOINT-INIT", values[col++], FieldCharakteristic.NULL);
			if ((s != null) && !s.equals("00000000T0000")) {
				entity.appointInitDate = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			return entity;

		} catch (TransformationException cte) {
			throw new DMSFormatException(cte);
		}
	}

	/**
	 * nur durch {@link  #parse(String) } zu besetzen
	 */
	private DMSOrderStatus() {

	}

	public String getText() {
		return text;
	}

	/**
	 * Null when the pickup column was empty or zero-filled; the other date getters follow the same
	 * rule.
	 */
	public LocalDateTime getPickup() {
		return pickup;
	}

	public LocalDateTime getPromised() {
		return promised;
	}

	public LocalDateTime getOpened() {
		return opened;
	}

	public LocalDateTime getCompleted() {
		return completed;
	}

	public LocalDateTime getAppointScheduledDate() {
		return appointScheduledDate;
	}

	public LocalDateTime getAddition() {
		return addition;
	}

	public LocalDateTime getInvoice() {
		return invoice;
	}

	public LocalDateTime getAppointInitDate() {
		return appointInitDate;
	}

	public String getAppointmentType() {
		return appointmentType;
	}

}
