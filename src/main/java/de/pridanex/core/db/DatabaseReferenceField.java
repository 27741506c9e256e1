package de.pridanex.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet ein Feld in {@link DatabaseConstants}, dessen Wert in SQL-Vorlagen für einen Platzhalter eingesetzt wird:
 * Typ 1 für {db:name}, Typ 2 für {tbl:name}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseReferenceField {

	/** Name des Platzhalters */
	String name();

	/** Referenzierungstyp: 1 = Datenbank, 2 = Tabelle */
	int type();
}
