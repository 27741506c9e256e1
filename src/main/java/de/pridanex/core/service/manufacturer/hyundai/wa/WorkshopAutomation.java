/*
 * Sub-service "WA" that publishes one CustomerVehicleService at a fixed HTTP path on start and
 * removes it again on shutdown. The service field is non-null only while the service is published,
 * so shutdown does nothing after a failed start or when called twice. Configuration changes only
 * report "wa.enabled" as accepted for every DMS company.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WA (Workshop Automation): veröffentlicht die WA-Web-Services am HTTP-Server. Ob eine Firma sie
 * nutzen darf, prüfen die Web-Services bei jedem Aufruf anhand der DealerID und "wa.enabled".
 */
public class WorkshopAutomation extends AbstractDynamicSubService<HyundaiService> {

	private static final Logger LOG = LoggerFactory.getLogger(WorkshopAutomation.class);

	static final String CUSTOMER_VEHICLE_PATH = "/hyundai/wa/CustomerVehicle";

	/**
	 * Non-null only between a successful publish and shutdown.
	 */
	private CustomerVehicleService customerVehicleService;

	public WorkshopAutomation(HyundaiService service) {
		super(service);
	}

	@Override
	public String getSubServiceId() {
		return "WA";
	}

	@Override
	public void start() throws ServiceException {
		// The web service gets this sub-service as its context.
		customerVehicleService = new CustomerVehicleService(this);
		try {
			service.getServerContext().getHttpServerEngine().addService(customerVehicleService, CUSTOMER_VEHICLE_PATH);
		} catch (HTTPServerException e) {
			// Cleared so that a later shutdown does not try to remove a service that was never
			// added.
			customerVehicleService = null;
			throw new ServiceException("Der WA-Web-Service konnte nicht veröffentlicht werden", e);
		}
		LOG.info("WA-Web-Service unter " + CUSTOMER_VEHICLE_PATH + " veröffentlicht");
	}

	@Override
	public void shutdown() {
		// Makes repeated shutdown, or shutdown after a failed start, harmless.
		if (customerVehicleService != null) {
			service.getServerContext().getHttpServerEngine().removeService(customerVehicleService);
			customerVehicleService = null;
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Die Freischaltung braucht nur die DealerID, die der Hauptdienst für jede Firma annimmt
		for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
			// Marked as ok for each company without any check, and the same in test and live runs,
			// since isTest is not read.
			event.setOkTestResults(f.getFirmenNr(), new String[] { "company[{company}].wa.enabled" });
		}
	}
}
