package de.lanvotix.j2c.easylinkage;

import com.iscobol.types.CobolVar;

/**
 * Programm GENERICREQUEST: generische Anfrage an das DMS. jsonString enthält die Anfrage als JSON
 * und nach dem Aufruf die Antwort.
 */
public class CobolLink_GENERICREQUEST extends CobolLink {

	public final CobolVar jsonString;

	public CobolLink_GENERICREQUEST() {
		// One buffer of 1,000,000 characters holds both the request and the response.
		this(picX(1_000_000));
	}

	/**
	 * Private, so the field and the passed parameter are always the same object.
	 */
	private CobolLink_GENERICREQUEST(CobolVar jsonString) {
		super("GENERICREQUEST", jsonString);
		this.jsonString = jsonString;
	}
}
