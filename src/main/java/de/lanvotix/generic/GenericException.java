/*
 * Exception for failed generic requests. It can carry an optional ErrorCode and travels as JSON.
 * Every constructor funnels into the three-argument one, which alone sets errorCode. toJSON writes
 * the error and fromJSON reads it back, but the cause is not carried across.
 */
package de.lanvotix.generic;

import de.lanvotix.ErrorCode;
import org.json.JSONObject;

/**
 * Fehler einer generischen Anfrage. Als JSON: <code>{"error":{"code":"E001","message":"..."}}</code>;
 * ohne Fehlercode fehlt "code".
 */
public class GenericException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public GenericException(String message) {
		this((ErrorCode) null, message, null);
	}

	public GenericException(String message, Throwable cause) {
		this((ErrorCode) null, message, cause);
	}

	public GenericException(Throwable cause) {
		this((ErrorCode) null, cause == null ? null : cause.getLocalizedMessage(), cause);
	}

	public GenericException(ErrorCode errorCode) {
		this(errorCode, errorCode == null ? null : errorCode.getDescription(), null);
	}

	public GenericException(ErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}

	public GenericException(ErrorCode errorCode, Throwable cause) {
		this(errorCode, cause == null ? null : cause.getLocalizedMessage(), cause);
	}

	/**
	 * Fehler mit numerischem Status (z.B. 400), der als Fehlercode übertragen wird
	 */
	public GenericException(int status, String message) {
		// The status becomes its decimal text and goes through ErrorCode.from. For example, 400
		// yields a new code "400" with a null description, which is not equal to any known
		// constant.
		this(ErrorCode.from(String.valueOf(status)), message, null);
	}

	public GenericException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/** @return der Fehlercode oder <code>null</code> */
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public JSONObject toJSON() {
		JSONObject error = new JSONObject();
		if (errorCode != null)
			error.put("code", errorCode.getCode());
		// A null message is written as JSON null so the key is always present. fromJSON's
		// optString turns it back into null.
		error.put("message", getMessage() == null ? JSONObject.NULL : getMessage());
		return new JSONObject().put("error", error);
	}

	/**
	 * Liest einen Fehler aus der JSON-Form von {@link #toJSON()}
	 */
	public static GenericException fromJSON(JSONObject json) {
		// getJSONObject throws a JSONException when "error" is missing or is not an object.
		JSONObject error = json.getJSONObject("error");
		// An ErrorCode is built only when a "code" key is present. Known codes come back as their
		// constants, and any other code becomes a new instance.
		ErrorCode code = error.has("code") ? ErrorCode.from(error.getString("code")) : null;
		return new GenericException(code, error.optString("message", null), null);
	}
}
