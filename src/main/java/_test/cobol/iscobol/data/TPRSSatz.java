package _test.cobol.iscobol.data;

import java.time.LocalDateTime;

/**
 * Ein TPRS-Satz mit Herstellercode, Nummer und Zeitpunkt
 */
record TPRSSatz(String hc, long nr, LocalDateTime date) {
}
