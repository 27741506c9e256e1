/*
 * Parses one pipe-separated header record of eight fields into an immutable bean with an invoice
 * number, an order number, a history flag, a sales date and three integer amounts. parse splits
 * the line, enforces the field count and the optional header marker, then consumes the columns
 * strictly in sequence through the col counter, so statement order defines the column mapping.
 * Numbers that Integer.parseInt rejects and TransformationException from trimAndUnescape are
 * rethrown as DMSFormatException, with the field name in the message where a number failed.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.otc;

import static de.lanvotix.cobol.CobolUtils.trimAndUnescape;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Objects;

public class DMSHeader {
	private int invoiceNumber;
	private int orderNumber;
	private boolean history;
	private LocalDate salesDate;
	private int rabatt;
	private int fracht;
	private int steuer;

	public static DMSHeader parse(String line) throws DMSFormatException {
		// A null header name makes the two-argument overload skip the marker comparison.
		return parse(line, null);
	}

	public static DMSHeader parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		final int cols = 8;
		// With limit -1 a line ending in a separator still yields eight values, so an empty last
		// value goes on to the field check instead of failing the count.
		String[] values = line.split("\\|", -1);
		if (values.length != cols) {
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		}
		DMSHeader entity = new DMSHeader();
		String s;
		try {
			int col = 0;
			// region --- Header ---
			s = trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}
			// endregion

			entity.history = "J".equalsIgnoreCase(trimAndUnescape("C61HEPA-HIST", values[col++], FieldCharakteristic.NON_EMPTY));

			s = trimAndUnescape("C61HEPA-RENR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// A leading sign is accepted, so "-5" parses to -5; values beyond the int range
				// throw and are reported under this field's name.
				entity.invoiceNumber = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-RENR' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61HEPA-AUFNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.orderNumber = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-AUFNR' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61HEPA-REDAT", values[col++], FieldCharakteristic.NON_EMPTY);
			// The date text must match the shared yyyyMMdd formatter, meaning eight digits in
			// year, month, day order.
			entity.salesDate = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);

			s = trimAndUnescape("C61HEPA-RABATT", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// The three amount columns follow in the order rabatt, fracht, steuer, each with
				// its own message so a bad line points to one column.
				entity.rabatt = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-RABATT' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61HEPA-FRACHT", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.fracht = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-FRACHT' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61HEPA-STEUER", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.steuer = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-STEUER' war nicht numerisch: " + s, e);
			}

			return entity;
		} catch (TransformationException e) {
			// Wraps the helper's exception so callers handle a single checked exception type.
			throw new DMSFormatException(e);
		}
	}

	/**
	 * Private so that instances are created only by parse.
	 */
	private DMSHeader() {
	}

	public int getInvoiceNumber() {
		return invoiceNumber;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public boolean isHistory() {
		return history;
	}

	public LocalDate getSalesDate() {
		return salesDate;
	}

	public int getRabatt() {
		return rabatt;
	}

	public int getFracht() {
		return fracht;
	}

	public int getSteuer() {
		return steuer;
	}
}
