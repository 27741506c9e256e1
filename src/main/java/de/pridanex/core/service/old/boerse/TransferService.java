package de.pridanex.core.service.old.boerse;

import de.pridanex.core.service.old.ServerServiceOld;

/**
 * Alter Dienst der Fahrzeugbörse; er ist registriert, bringt aber keine eigene Verarbeitung mit.
 */
public class TransferService extends ServerServiceOld {

	@Override
	public String getServiceName() {
		return "Börsen-Transfer";
	}

	/**
	 * All hooks are empty, so starting or stopping has no effect.
	 */
	@Override
	public void start() {
	}

	@Override
	public void shutdown() {
	}
}
