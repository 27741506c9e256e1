package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;

import jakarta.xml.bind.JAXBException;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Ruft die Standard-Codes (Schadens- und Arbeitscodes) für OWS ab und übergibt sie dem DMS.
 */
public class GetStandardCodes {

	private static final Logger LOG = LoggerFactory.getLogger(GetStandardCodes.class);

	private final FordService fordService;
	private final OWSContext owsContext;
	private final StarTransportClient client;

	public GetStandardCodes(FordService fordService, OWSContext owsContext) {
		this.fordService = fordService;
		this.owsContext = owsContext;
		this.client = new StarTransportClient(fordService);
	}

	void start() throws JAXBException {
		owsContext.getGscTransportJAXBContextLoader().getContext();
	}

	void shutdown() {
	}

	void executeGetStandardCodes() {
		for (CompanyConfiguration companyConfiguration : fordService.getCompanyConfigurations()) {
			if (!companyConfiguration.isOwsEnabled() || companyConfiguration.getSiteCode() == null) {
				continue;
			}
			int companyCode = companyConfiguration.getFirma().getFirmenNr();
			Path file = null;
			try {
				Element response = client.pullMessage(companyConfiguration.getSiteCode(), "urn:ford/star/services/v1/GenericPull", "Show", "StandardCodes", 100);
				owsContext.getGscTransportJAXBContextLoader().createUnmarshaller().unmarshal(response);
				file = client.writeToDmsTmp(response, "owsStandardCodes");
				fordService.getServerContext().getDmsEngine().getDmsProxy().fordOWSImport(companyCode, file);
				LOG.info("OWS Standard-Codes für Firma " + companyCode + " an das DMS übergeben");
			} catch (OWSException | JAXBException | CobolRuntimeException | RuntimeException e) {
				LOG.error("Fehler beim Abruf der OWS Standard-Codes für Firma " + companyCode, e);
			} finally {
				RequestClaimStatus.deleteQuietly(file);
			}
		}
	}
}
