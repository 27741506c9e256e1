/*
 * Wraps one legacy service instance. The constructor creates the instance by reflection and hands
 * it the server context. After that, initialize, start and shutdown drive it, with two flags
 * gating each step. start runs only after a successful initialize and never twice in a row, and
 * shutdown acts only while the service is running. Exceptions from the service are logged and
 * never rethrown, so callers cannot tell a failed step from a successful one except through the
 * flags.
 */
package de.pridanex.core.service.old;

import de.pridanex.core.ServerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hält die Instanz eines alten Dienstes und ihren Zustand. Fehler im Lebenszyklus werden nur
 * protokolliert.
 */
public class ServerServiceInformationOld {

	private static final Logger LOG = LoggerFactory.getLogger(ServerServiceInformationOld.class);

	private final ServerServiceOld service;
	private boolean initialized = false;
	private boolean running = false;

	@SuppressWarnings("deprecation")
	public ServerServiceInformationOld(ServerContext serverContext, Class<? extends ServerServiceOld> clazz) throws InstantiationException, IllegalAccessException {
		// Class.newInstance needs an accessible no-argument constructor and is deprecated, hence
		// the suppression; instantiation failures reach the caller as the declared checked
		// exceptions.
		this.service = clazz.newInstance();
		this.service.setServerContext(serverContext);
	}

	public ServerServiceOld getService() {
		return service;
	}

	public void initialize() {
		try {
			service.initialize();
			// Set only when initialize returns normally, so a failed initialization blocks every
			// later start until initialize is called again and succeeds.
			initialized = true;
		} catch (Exception e) {
			LOG.error("Fehler bei der Initialisierung des alten Service " + service.getServiceName() + ": " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Startet nur einen erfolgreich initialisierten und noch nicht laufenden Dienst.
	 */
	public void start() {
		if (!initialized || running) {
			return;
		}
		try {
			service.start();
			running = true;
		} catch (Exception e) {
			LOG.error("Fehler beim Starten des alten Service " + service.getServiceName() + ": " + e.getLocalizedMessage(), e);
		}
	}

	public void shutdown() {
		if (!running) {
			return;
		}
		try {
			service.shutdown();
		} catch (Exception e) {
			LOG.error("Fehler beim Stoppen des alten Service " + service.getServiceName() + ": " + e.getLocalizedMessage(), e);
		}
		// Reset even when the service's shutdown throws, so a later start call, with initialized
		// still true, runs the service again.
		running = false;
	}
}
