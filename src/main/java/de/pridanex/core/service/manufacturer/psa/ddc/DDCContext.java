/*
 * Sub-service of the PSA service that fixes a "ddc" folder under the service work path and creates
 * it when constructed. Start and shutdown only log, and configuration changes are ignored. If the
 * folder cannot be created, the constructor throws DDCException, so any existing instance has its
 * folder in place.
 */
package de.pridanex.core.service.manufacturer.psa.ddc;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSAService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DDC-Schnittstelle des PSA-Pakets. Die Parameter des Service enthalten keine DDC-Einstellungen;
 * der Kontext legt nur sein Arbeitsverzeichnis an und wird mit dem Service gestartet und gestoppt.
 */
public class DDCContext extends AbstractDynamicSubService<PSAService> {

	private static final Logger LOG = LoggerFactory.getLogger(DDCContext.class);

	private final Path workDirectory;

	public DDCContext(PSAService service) throws DDCException {
		super(service);
		this.workDirectory = service.getServiceContext().getWorkPath().resolve("ddc");
		try {
			// createDirectories also succeeds when the folder already exists, so a restart reuses
			// the same folder.
			Files.createDirectories(workDirectory);
		} catch (IOException e) {
			throw new DDCException("Das Arbeitsverzeichnis " + workDirectory + " konnte nicht angelegt werden", e);
		}
	}

	@Override
	public String getSubServiceId() {
		return "DDC";
	}

	@Override
	public void start() throws ServiceException {
		LOG.debug("DDC gestartet, Arbeitsverzeichnis " + workDirectory);
	}

	@Override
	public void shutdown() {
		LOG.debug("DDC gestoppt");
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Keine eigenen Parameter
	}
}
