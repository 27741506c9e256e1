package de.pridanex.core.service.manufacturer.hyundai.dih.masterdata;

import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractDIHService;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

/**
 * Abfrage des Service-Stamms (Wartungsdaten je Fahrgestellnummer) über DIH. Für den Service-Stamm
 * liegt nur die leere Transport-ObjectFactory vor, keine Web-Service-Beschreibung; die Abfrage
 * meldet daher wie die übrigen noch fehlenden DIH-Abfragen "Not yet implemented".
 */
public class ServiceMasterService extends AbstractDIHService {

	public ServiceMasterService(DIHContext dihContext) {
		super(dihContext);
	}

	public void start() {
		// Kein Cron-Job: der Service-Stamm wird nur auf Anfrage abgefragt
	}

	public void shutdown() {
		// Keine Ressourcen
	}

	/**
	 * Always throws, whatever the parameters; no response object is ever returned.
	 */
	GenericServletResponse queryServiceByVIN(GenericServletParameter servletParameter) throws GenericException {
		throw new GenericException("Not yet implemented");
	}
}
