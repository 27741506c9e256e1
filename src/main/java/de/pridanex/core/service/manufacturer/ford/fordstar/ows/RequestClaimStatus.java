package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;

import jakarta.xml.bind.JAXBException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Ruft Status und Abgleich der Garantieanträge bei OWS ab und übergibt sie dem DMS.
 */
public class RequestClaimStatus {

	private static final Logger LOG = LoggerFactory.getLogger(RequestClaimStatus.class);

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

	void start() throws JAXBException {
		owsContext.getSpaTransportJAXBContextLoader().getContext();
	}

	void shutdown() {
	}

	/**
	 * Fragt für jede Firma mit aktivem OWS die Daten ab, prüft die Antwort gegen das
	 * STAR-Transportschema und übergibt sie dem DMS. Der Zeitpunkt des letzten Erfolgs wird je Firma
	 * gespeichert.
	 */
	void executeClaimStatusRequest(ClaimType type) {
		for (CompanyConfiguration companyConfiguration : fordService.getCompanyConfigurations()) {
			if (!companyConfiguration.isOwsEnabled() || companyConfiguration.getSiteCode() == null) {
				continue;
			}
			int companyCode = companyConfiguration.getFirma().getFirmenNr();
			Path file = null;
			try {
				Element response = client.pullMessage(companyConfiguration.getSiteCode(), "urn:ford/star/services/v1/GenericPull", "Show", type.noun, 100);
				owsContext.getSpaTransportJAXBContextLoader().createUnmarshaller().unmarshal(response);
				file = client.writeToDmsTmp(response, "ows" + type);
				fordService.getServerContext().getDmsEngine().getDmsProxy().fordOWSImport(companyCode, file);
				fordService.getSettings().setDate(companyCode, type.lastExecutionParameter, new Date());
				LOG.info("OWS " + type + " für Firma " + companyCode + " an das DMS übergeben");
			} catch (OWSException | JAXBException | CobolRuntimeException | RuntimeException e) {
				LOG.error("Fehler bei der Abfrage OWS " + type + " für Firma " + companyCode, e);
			} finally {
				deleteQuietly(file);
			}
		}
	}

	static void deleteQuietly(Path file) {
		if (file != null) {
			try {
				Files.deleteIfExists(file);
			} catch (java.io.IOException e) {
				LOG.warn("Konnte die Datei " + file + " nicht löschen", e);
			}
		}
	}
}
