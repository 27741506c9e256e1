/*
 * Sends repair orders from the DMS to OWS in two stages. pushRepairOrder validates the XML against
 * the DMS JAXB context, archives it in the service file server and moves it into ows/outbox.
 * execute later lists that outbox and sends each file through the STAR transport client with the
 * company's site code, deleting it on success. start must run before either stage, because it sets
 * the outbox path and loads the JAXB context.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.lanvotix.globals.Brand;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Übermittelt Reparaturaufträge (Garantieanträge) des DMS an OWS. Angenommene Aufträge liegen bis
 * zum erfolgreichen Versand im Ausgangsverzeichnis "ows/outbox" des Dienstes
 * (Dateiname: Firma_Mitarbeiter_Zeitstempel.xml).
 */
public class ProcessRepairOrder {

	private static final Logger LOG = LoggerFactory.getLogger(ProcessRepairOrder.class);
	private static final String ADDRESSING_TO = "urn:ford/star/services/v1/OWS/ProcessRepairOrder";

	private final FordService fordService;
	private final OWSContext owsContext;
	private final StarTransportClient client;
	/**
	 * Set by start; until then it is null.
	 */
	private Path outbox;

	public ProcessRepairOrder(FordService fordService, OWSContext owsContext) {
		this.fordService = fordService;
		this.owsContext = owsContext;
		this.client = new StarTransportClient(fordService);
	}

	void start() throws JAXBException {
		// Loading the context here surfaces JAXB setup errors when the service starts, not on the
		// first order.
		owsContext.getDmsJAXBContextLoader().getContext();
		outbox = fordService.getServiceContext().getWorkPath().resolve("ows").resolve("outbox");
	}

	void shutdown() {
	}

	/**
	 * Prüft den Auftrag, archiviert ihn in der Datenbank und übernimmt ihn in das
	 * Ausgangsverzeichnis. Die Datei des DMS wird dabei verschoben.
	 */
	void pushRepairOrder(CompanyConfiguration companyConfiguration, int employeeId, File file) throws OWSException {
		if (companyConfiguration == null || !companyConfiguration.isOwsEnabled()) {
			throw new OWSException("OWS ist für diese Firma nicht aktiviert");
		}
		int companyCode = companyConfiguration.getFirma().getFirmenNr();

		try {
			// The order is unmarshalled only to check it; the result is discarded.
			owsContext.getDmsJAXBContextLoader().createUnmarshaller().unmarshal(file);
		} catch (JAXBException e) {
			throw new OWSException("Der Reparaturauftrag in " + file.getName() + " ist ungültig", e);
		}

		DatabaseFileServer fileServer = fordService.getServiceFileServer();
		try {
			// The order is archived before it is moved, so a failed archive leaves the file where
			// it was and nothing is queued.
			fileServer.createDatabaseFileBuilder().from(file.toPath()).setName(file.getName()).setCompanyCode(companyCode)
					.setMediaType("text/xml").setCreateBy(employeeId)
					.autoDeleteIn(Duration.ofDays(FordService.AUTO_DELETE_OFFSET_DAYS_NORMAL_FILES))
					.withMetadata(fileServer.createMetadataBuilder().setDirection(Metadata.Direction.Outgoing)
							.setBrand(Brand.FORD).withDescription("OWS Reparaturauftrag vom DMS").build())
					.build();
		} catch (DatabaseFileException e) {
			throw new OWSException("Der Reparaturauftrag konnte nicht archiviert werden", e);
		}

		try {
			// If the move fails after archiving, the archived copy exists but the order is not in
			// the outbox.
			Files.createDirectories(outbox);
			// Company 3 and employee 17 give 3_17_<millis>.xml. execute reads the company back
			// from the text before the first underscore.
			Files.move(file.toPath(), outbox.resolve(companyCode + "_" + employeeId + "_" + System.currentTimeMillis() + ".xml"));
		} catch (IOException e) {
			throw new OWSException("Der Reparaturauftrag konnte nicht übernommen werden", e);
		}
		LOG.info("Reparaturauftrag der Firma " + companyCode + " (Mitarbeiter " + employeeId + ") zum Versand vorgesehen");
	}

	/**
	 * Sendet alle Aufträge des Ausgangsverzeichnisses in der Reihenfolge ihres Eingangs. Nicht
	 * versendbare Aufträge bleiben für den nächsten Lauf liegen.
	 */
	void execute() {
		if (!Files.isDirectory(outbox)) {
			return;
		}
		List<Path> files;
		try (Stream<Path> stream = Files.list(outbox)) {
			// Files are sorted by name as text: orders of one company run in timestamp order, but
			// across companies "10_…" sorts before "3_…".
			files = stream.filter(p -> p.getFileName().toString().endsWith(".xml")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			LOG.error("Das Ausgangsverzeichnis " + outbox + " konnte nicht gelesen werden", e);
			return;
		}

		for (Path file : files) {
			int companyCode = Integer.parseInt(file.getFileName().toString().split("_")[0]);
			CompanyConfiguration companyConfiguration = fordService.getCompanyConfiguration(companyCode);
			// Orders of companies with OWS disabled are skipped and stay in the outbox.
			if (companyConfiguration == null || !companyConfiguration.isOwsEnabled()) {
				LOG.warn("OWS ist für Firma " + companyCode + " nicht aktiviert. Der Auftrag " + file.getFileName() + " wird nicht gesendet");
				continue;
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// The DOM is parsed namespace-aware so element namespaces are kept in the document
				// handed to processMessage.
				factory.setNamespaceAware(true);
				client.processMessage(companyConfiguration.getSiteCode(), ADDRESSING_TO, factory.newDocumentBuilder().parse(file.toFile()));
				// The file is deleted only after processMessage returns. Any of the caught
				// exceptions leaves the file for the next run.
				Files.delete(file);
				LOG.info("Reparaturauftrag " + file.getFileName() + " an OWS übermittelt");
			} catch (OWSException | IOException | SAXException | ParserConfigurationException e) {
				LOG.error("Der Reparaturauftrag " + file.getFileName() + " konnte nicht übermittelt werden", e);
			}
		}
	}
}
