package de.lanvotix.generic;

import org.json.JSONObject;

/**
 * Ergebnis einer Methode eines generischen Servlets; der Dispatcher verpackt {@link #toJSON()} in
 * eine {@link GenericResponse}.
 */
public interface GenericServletResponse {

	/** Ergebnis einer Methode ohne Rückgabewert */
	GenericServletResponse VOID = JSONObject::new;

	/**
	 * For VOID, each call returns a new empty object.
	 */
	JSONObject toJSON();
}
