/*
 * Pulls warranty claim status or claim reconciliation messages from OWS for every OWS-enabled
 * company and passes them to the DMS. ClaimType pairs the pulled noun with the settings parameter
 * that stores each company's time of last success. executeClaimStatusRequest passes both to
 * StarTransportClient.pullToDms, whose callback writes that time.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;

import jakarta.xml.bind.JAXBException;

import java.util.Date;

/**
 * Ruft Status und Abgleich der Garantieanträge bei OWS ab und übergibt sie dem DMS.
 */
public class RequestClaimStatus {

	public enum ClaimType {
		ClaimStatus("WarrantyClaimStatus", FordEnvironment.PARAM_LAST_CLAIM_STATUS),
		Reconciliation("WarrantyClaimReconciliation", FordEnvironment.PARAM_LAST_RECONCILIATION);

		private final String noun;
		private final String lastExecutionParameter;

		ClaimType(String noun, String lastExecutionParameter) {
			this.noun = noun;
			this.lastExecutionParameter = lastExecutionParameter;
		}
	}

	private final FordService fordService;
	private final OWSContext owsContext;
	private final StarTransportClient client;

	public RequestClaimStatus(FordService fordService, OWSContext owsContext) {
		this.fordService = fordService;
		this.owsContext = owsContext;
		this.client = new StarTransportClient(fordService);
	}

	/**
	 * Only asks the loader for its transport JAXB context, so a JAXBException reaches the caller
	 * before any pull.
	 */
	void start() throws JAXBException {
		owsContext.getSpaTransportJAXBContextLoader().getContext();
	}

	void shutdown() {
	}

	/**
	 * Der Zeitpunkt des letzten Erfolgs wird je Firma gespeichert.
	 */
	void executeClaimStatusRequest(ClaimType type) {
		// The file prefix is "ows" plus the constant name, e.g. "owsClaimStatus". The date is only
		// written from the success callback, so a failed company keeps its previous value.
		client.pullToDms(owsContext.getSpaTransportJAXBContextLoader(), type.noun, "ows" + type, type.toString(),
				companyCode -> fordService.getSettings().setDate(companyCode, type.lastExecutionParameter, new Date()));
	}
}
