/*
 * Reads the first line of an inbound file and takes the first run of 14, 12 or 8 digits that
 * parses as a date-time or date as its creation time. A match earlier in the line wins over a
 * longer one later. parseFileHeader is the only way to create an instance.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kopfsatz (erste Zeile) einer Datei im Ford-Inhouse-Format mit dem Erstellungszeitpunkt. Gesucht
 * wird der erste Zeitstempel "yyyyMMddHHmmss", sonst "yyyyMMddHHmm", sonst ein Datum "yyyyMMdd".
 */
public class InhouseHeader {

	/**
	 * The lookarounds stop a match from sitting inside a longer digit run, so a 13-digit run
	 * matches nothing. At each position 14 digits are tried before 12 and then 8.
	 */
	private static final Pattern TIMESTAMP = Pattern.compile("(?<!\\d)(\\d{14}|\\d{12}|\\d{8})(?!\\d)");

	private final LocalDateTime erstellung;

	private InhouseHeader(LocalDateTime erstellung) {
		this.erstellung = erstellung;
	}

	public static InhouseHeader parseFileHeader(Path file, DCDSHubInboundFile type) throws IOException {
		String line;
		// ISO-8859-1 maps every byte to a character, so reading the line never fails on malformed
		// bytes.
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
			line = reader.readLine();
		}
		if (line != null) {
			Matcher m = TIMESTAMP.matcher(line);
			while (m.find()) {
				String ts = m.group(1);
				// An invalid run, such as one with month 13, is skipped and the search moves on to
				// the next match.
				try {
					// A 12-digit run gets seconds zero. An 8-digit run becomes midnight of that
					// day.
					switch (ts.length()) {
					case 14:
						return new InhouseHeader(LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
					case 12:
						return new InhouseHeader(LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
					default:
						return new InhouseHeader(java.time.LocalDate.parse(ts, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay());
					}
				} catch (DateTimeParseException e) {
					// keine gültige Zeitangabe, weiter suchen
				}
			}
		}
		// Reached for an empty file, for a line with no fitting digit run, or when every run is
		// invalid.
		throw new IOException("Im Kopfsatz der " + type.getBCMCode() + "-Datei " + file.getFileName() + " wurde kein Erstellungszeitpunkt gefunden");
	}

	public LocalDateTime getErstellung() {
		return erstellung;
	}
}
