/*
 * Checks CobolUtils.trimAndUnescape on exported field text: trimming, escape handling, and the
 * NULL and NON_EMPTY rules for blank fields.
 */
package de.lanvotix.cobol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

class CobolUtilsTest {

	@Test
	void trimsAndUnescapesExportFields() throws TransformationException {
		// Surrounding spaces are removed, \p turns into | and a doubled backslash turns into one.
		assertEquals("Müller | Söhne", CobolUtils.trimAndUnescape("C61SOLD-NAME", "  Müller \\p Söhne   ", FieldCharakteristic.NON_EMPTY));
		assertEquals("a\\b", CobolUtils.trimAndUnescape("a\\\\b"));
		assertNull(CobolUtils.trimAndUnescape("C61SOLD-IDENT", "     ", FieldCharakteristic.NULL));
	}

	@Test
	void emptyMandatoryFieldIsAnError() {
		// A blank NON_EMPTY field throws, and the message names the field.
		TransformationException e = assertThrows(TransformationException.class,
				() -> CobolUtils.trimAndUnescape("C61HEOR-AUFNR", "      ", FieldCharakteristic.NON_EMPTY));
		assertEquals("Das Feld 'C61HEOR-AUFNR' darf nicht leer sein", e.getMessage());
	}
}
