/*
 * Acts as the DIH sub-service of the Hyundai service under the id DIH. It owns the master data
 * context, which start creates and shutdown releases, and two JAXB context loaders for the parts
 * master and service master transport types. configChange checks the DIH settings of each company
 * in a pending configuration change.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.ObjectFactory;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.service.manufacturer.hyundai.dih.masterdata.MasterDataContext;
import de.pridanex.shared.JAXBContextLoader;

import java.util.List;

public class DIHContext extends AbstractDynamicSubService<HyundaiService> {
	private MasterDataContext masterDataContext;
	/**
	 * Both loaders are created together with this object, before start, and stay for its whole
	 * lifetime.
	 */
	private JAXBContextLoader partsMasterTransportJAXBContextLoader = JAXBContextLoader.newInstance(ObjectFactory.class);
	private JAXBContextLoader serviceMasterTransportJAXBContextLoader = JAXBContextLoader.newInstance(_generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport.ObjectFactory.class);

	public DIHContext(HyundaiService hyundaiService) {
		super(hyundaiService);
	}

	@Override
	public HyundaiService getService() {
		return this.service;
	}

	@Override
	public String getSubServiceId() {
		return "DIH";
	}

	@Override
	public void start() throws ServiceException {
		this.masterDataContext = new MasterDataContext(this);
		this.masterDataContext.start();
	}

	@Override
	public void shutdown() {
		this.masterDataContext.shutdown();
		this.masterDataContext = null;
	}

	public MasterDataContext getMasterDataContext() {
		return masterDataContext;
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		List<Firma>                   firmen = this.service.getServerContext().getDmsEngine().getFirmen();
		ConfigurationChangeEntry      entry = null;

		for (Firma f : firmen) {
			// The check uses the new values of the change; enabling DIH needs both a non-empty
			// sender code and a non-empty authorization key.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dih.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkCompanySenderCode      = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dih.sender-code");
				ConfigurationChangeEntry checkCompanyAuthorizationKey = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dih.authorization-key");

				if (checkCompanySenderCode.getNewValue().isNotEmpty() && checkCompanyAuthorizationKey.getNewValue().isNotEmpty()) {
					// On success all four DIH keys of the company, including the master data sync
					// date, are marked OK together.
					event.setOkTestResults(f.getFirmenNr(),
										   new String[]{
												   "company[{company}].dih.enabled",
												   "company[{company}].dih.sender-code",
												   "company[{company}].dih.authorization-key",
												   "company[{company}].dih.masterdata-sync-date"});
				} else {
					// Only the enabled entry carries the error: enabling DIH with a sender code
					// but an empty authorization key fails here, and the other three keys get no
					// result.
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "DIH in Firma " + f.getFirmenNr() + " benötigt den SenderCode und den AuthorizationKey");
				}
			} else {
				// With DIH disabled the sender code and key are not checked, so empty values are
				// accepted.
				event.setOkTestResults(f.getFirmenNr(),
									   new String[]{
											   "company[{company}].dih.enabled",
											   "company[{company}].dih.sender-code",
											   "company[{company}].dih.authorization-key",
											   "company[{company}].dih.masterdata-sync-date"});
			}
		}
	}

	public JAXBContextLoader getPartsMasterTransportJAXBContextLoader() {
		return partsMasterTransportJAXBContextLoader;
	}

	public JAXBContextLoader getServiceMasterTransportJAXBContextLoader() {
		return serviceMasterTransportJAXBContextLoader;
	}
}
