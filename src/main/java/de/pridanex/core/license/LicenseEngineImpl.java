package de.pridanex.core.license;

import de.pridanex.api.license.ClientLicense;
import de.pridanex.api.license.LicenseException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.bravania.shared.license.LicenseV2;

import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lizenz-Engine. Auf diesem System liegt keine Lizenz vor und es wird keine erzeugt: alles, was eine
 * Lizenz voraussetzt, wird mit einer {@link LicenseException} abgelehnt.
 */
public class LicenseEngineImpl extends AbstractServerEngine implements LicenseEngine {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseEngineImpl.class);

	private static final String NO_LICENSE = "Für diesen Server liegt keine gültige Lizenz vor";

	/**
	 * serverContext is not kept, because nothing here reads server state.
	 */
	public LicenseEngineImpl(ServerContext serverContext) {
	}

	@Override
	public String getEngineName() {
		return "License Engine";
	}

	@Override
	public LicenseV2 getLicense() {
		// Unchecked because getLicense declares no checked exception. The LicenseException cause
		// carries the reason for callers.
		throw new IllegalStateException(NO_LICENSE, new LicenseException(NO_LICENSE));
	}

	@Override
	public LocalDate getExpiresOn() throws LicenseException {
		throw new LicenseException(NO_LICENSE);
	}

	@Override
	public ClientLicense requestClientLicense(ClientType clientType) throws LicenseException {
		// Every refused request is logged as a warning.
		LOG.warn("Client-Lizenz (" + clientType + ") abgelehnt: " + NO_LICENSE);
		throw new LicenseException(NO_LICENSE);
	}

	@Override
	public void releaseClientLicense(ClientLicense clientLicense) {
		// Ohne Lizenz wird keine Client-Lizenz vergeben, also ist auch keine freizugeben
	}

	@Override
	public int getMaxLicenseCount(int firma, ClientType clientType) {
		// Zero for every company and type, matching the refusal in requestClientLicense.
		return 0;
	}
}
