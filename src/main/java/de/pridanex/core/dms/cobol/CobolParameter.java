package de.pridanex.core.dms.cobol;

import java.util.Arrays;
import java.util.List;

/**
 * Benannte Parameter eines COBOL-Programmaufrufs in fester Reihenfolge. Nach dem Aufruf enthalten
 * sie die vom Programm zurückgegebenen Werte.
 */
public class CobolParameter {

	private final List<String> names;
	private final Object[] values;

	/**
	 * The names are copied, so later changes to the caller's array do not shift the parameters.
	 * Every value starts as null.
	 */
	public CobolParameter(String[] names) {
		this.names = Arrays.asList(names.clone());
		this.values = new Object[names.length];
	}

	/**
	 * Only names given to the constructor are accepted. With duplicate names, only the first one
	 * is set.
	 */
	public void setParameter(String name, Object value) {
		int index = names.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("Unbekannter COBOL-Parameter: " + name);
		}
		values[index] = value;
	}

	/**
	 * Die Werte in Aufrufreihenfolge; Änderungen am Array werden übernommen
	 */
	public Object[] getValues() {
		// Returns the live array, not a copy, so values that the runtime writes back end up here.
		return values;
	}
}
