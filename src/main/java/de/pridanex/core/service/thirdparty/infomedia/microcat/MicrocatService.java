/*
 * Sub-service of InfomediaService with no scheduled or runtime work: start and shutdown are empty,
 * and getSubServiceId returns a fixed id. configChange marks each company's enabled key as Ok, so
 * changing that key never fails the configuration test. DMSI_CONFIG_PATH is the resource folder
 * with DMSI_CONFIG_FILENAME appended.
 */
package de.pridanex.core.service.thirdparty.infomedia.microcat;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.thirdparty.infomedia.InfomediaService;

public class MicrocatService extends AbstractDynamicSubService<InfomediaService> {
	
	public static final String DMSI_CONFIG_FILENAME = "DMSi-Configuration.xml"; 
	public static final String DMSI_CONFIG_PATH = "/res/service/thirdparty/infomedia/microcat/"+DMSI_CONFIG_FILENAME;
	
	public static final String PARAM_MICROCAT_COMPATUSERS = "microcat.compat-users";
	
	
	public MicrocatService(InfomediaService service) {
		super(service);
	}

	@Override
	public void start() throws ServiceException {
		
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getSubServiceId() {
		return "Microcat";
	}


	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		for(Firma firma : this.service.getServerContext().getDmsEngine().getFirmen()) {
			final int company = firma.getFirmenNr();
			// This overload takes the company number together with the unresolved key pattern.
			event.setOkTestResults(company, new String[] { "company[{company}].microcat.enabled" });
		}
	}
}
