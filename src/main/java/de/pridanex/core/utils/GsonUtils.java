package de.pridanex.core.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Lesen von Feldern aus Gson-Objekten mit Prüfung, ob das Feld fehlen darf.
 */
public final class GsonUtils {

	/** NULL: das Feld darf fehlen oder null sein (liefert null); MANDATORY: das Feld muss einen Wert haben */
	public enum FieldCharakteristic {
		NULL, MANDATORY
	}

	private GsonUtils() {
	}

	/**
	 * A null object, a missing field and an explicit JSON null are all treated alike.
	 */
	private static JsonElement get(JsonObject object, String field, FieldCharakteristic characteristic) {
		JsonElement element = object == null ? null : object.get(field);
		if (element == null || element.isJsonNull()) {
			if (characteristic == FieldCharakteristic.MANDATORY) {
				throw new JsonParseException("Pflichtfeld '" + field + "' fehlt");
			}
			return null;
		}
		return element;
	}

	public static JsonObject getJsonObject(JsonObject object, String field, FieldCharakteristic characteristic) {
		JsonElement element = get(object, field, characteristic);
		// If the field is present but not an object, Gson throws IllegalStateException.
		return element == null ? null : element.getAsJsonObject();
	}

	public static String getString(JsonObject object, String field, FieldCharakteristic characteristic) {
		JsonElement element = get(object, field, characteristic);
		// Gson throws for object or array values; numbers and booleans are returned as their text.
		return element == null ? null : element.getAsString();
	}

	/** Ganzzahliges Pflichtfeld */
	public static int getIntegerPrimitive(JsonObject object, String field) {
		// Throws JsonParseException if the field is missing. A non-numeric value fails in Gson
		// instead, e.g. NumberFormatException for "abc".
		return get(object, field, FieldCharakteristic.MANDATORY).getAsInt();
	}
}
