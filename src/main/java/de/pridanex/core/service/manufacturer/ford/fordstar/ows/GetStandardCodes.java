/*
 * Fetches the OWS standard codes through a STAR transport client and passes them to the DMS. start
 * loads the code JAXB context early, so setup errors show at startup; the pull uses an empty
 * per-company callback.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.manufacturer.ford.FordService;

import jakarta.xml.bind.JAXBException;

/**
 * Ruft die Standard-Codes (Schadens- und Arbeitscodes) für OWS ab und übergibt sie dem DMS.
 */
public class GetStandardCodes {

	private final OWSContext owsContext;
	private final StarTransportClient client;

	public GetStandardCodes(FordService fordService, OWSContext owsContext) {
		this.owsContext = owsContext;
		this.client = new StarTransportClient(fordService);
	}

	void start() throws JAXBException {
		owsContext.getGscTransportJAXBContextLoader().getContext();
	}

	void shutdown() {
	}

	void executeGetStandardCodes() {
		client.pullToDms(owsContext.getGscTransportJAXBContextLoader(), "StandardCodes", "owsStandardCodes", "Standard-Codes", companyCode -> {
		});
	}
}
