/*
 * Reads DMS repair orders from a line-based file and builds one ProcessRepairOrder document per
 * order. loadRepairOrders parses the file in order: a HEADER line opens a new order, and every
 * following line until the next HEADER belongs to it. Part, labor and sublet lines are grouped
 * into jobs by job number. createDocuments then writes the header, status, customers, vehicle and,
 * for each job, its part lines plus one labor line with nested sublet lines.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.ro;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.xfi.AbstractDataSet;
import de.pridanex.core.service.manufacturer.ford.xfi.AbstractXFIDocumentContext;
import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIInterface;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.AbstractDMSOrderPosition;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderHeader;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderJob;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderPositionLabor;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderPositionPart;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderPositionSublet;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderStatus;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.ro.DMSOrderVehicle;
import de.pridanex.core.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XFI RepairOrder: meldet Werkstattaufträge (Servlet "Ford::RO", Funktion "pushRepairOrder").
 * Ein Auftrag beginnt mit einer Kopfzeile (Satzart "HEADER..."), gefolgt von Status ("STAT..."),
 * Kunden, Fahrzeug ("VEH..."), sowie Teilen ("PARTRO"), Arbeitswerten ("LABOR") und Fremdleistungen
 * ("SUBLET") je Job. Fremdleistungen gehören zum Arbeitswert ihres Jobs.
 */
public class RepairOrderContext extends AbstractXFIDocumentContext {

	/** Ein Werkstattauftrag aus den DMS-Daten */
	static class RepairOrder {
		/**
		 * Set by the HEADER line, so it is never null for an order in the result list.
		 */
		DMSOrderHeader header;
		/**
		 * Status and vehicle stay null when the order has no matching line; a repeated line
		 * replaces the earlier value.
		 */
		DMSOrderStatus status;
		DMSOrderVehicle vehicle;
		/**
		 * Every line that matches no known record type is parsed as a customer and kept in file
		 * order.
		 */
		final List<DMSCustomer> customers = new ArrayList<>();
		/**
		 * LinkedHashMap keeps jobs in the order their job number first appears, and that order is
		 * used for the Job elements.
		 */
		final Map<Integer, DMSOrderJob> jobs = new LinkedHashMap<>();

		/**
		 * Returns the job for the position's job number, creating it on first use. Example: a part
		 * of job 2 with sequence 5 creates job (2, 5). A later labor line for job 2 with sequence
		 * 7 leaves the sequence at 5 but sets the job type from the labor line.
		 */
		DMSOrderJob job(AbstractDMSOrderPosition position) {
			DMSOrderJob job = jobs.computeIfAbsent(position.getJobNr(), nr -> new DMSOrderJob(nr, position.getSequenceNr()));
			job.setJobType(position.getJobType());
			// The sign-out time is only overwritten by a non-null value, so a set time survives
			// later positions that carry none.
			if (position.getJobSignOutDateTime() != null) {
				job.setJobSignOutDateTime(position.getJobSignOutDateTime());
			}
			return job;
		}
	}

	public RepairOrderContext(FordService fordService) {
		// Binds the context to the RO interface with its short name, remote function name and test
		// service URL.
		super(fordService, XFIInterface.RO, "ro", "pushRepairOrder", FordEnvironment.RO_DTM_MOTIVERETAIL_TEST_SERVICE_URL);
	}

	@Override
	protected boolean isEnabled(CompanyConfiguration companyConfiguration) {
		return companyConfiguration.isRoEnabled();
	}

	/**
	 * Fails with the physical line number for format errors, lines before the first HEADER,
	 * sublets without labor, and files without any order.
	 */
	static List<RepairOrder> loadRepairOrders(Path dataFile) throws XFIException {
		List<RepairOrder> orders = new ArrayList<>();
		RepairOrder order = null;
		int lineNr = 0;
		// The DMS file is read as ISO-8859-1, and permitValidChars is applied to each line before
		// it is parsed.
		try (BufferedReader reader = Files.newBufferedReader(dataFile, Charset.forName("ISO8859-1"))) {
			String line;
			while ((line = Utils.permitValidChars(reader.readLine())) != null) {
				// Counted before the blank check, so the number in error messages is the physical
				// line number including empty lines.
				lineNr++;
				if (line.isBlank()) {
					continue;
				}
				String satzart = AbstractDataSet.getSatzart(line);
				try {
					// HEADER, STAT and VEH are matched by prefix; PARTRO, LABOR and SUBLET must
					// match exactly.
					if (satzart.startsWith("HEADER")) {
						order = new RepairOrder();
						order.header = DMSOrderHeader.parse(line);
						orders.add(order);
						continue;
					}
					if (order == null) {
						// Example: a file whose first non-blank line is a STAT record fails here
						// with the number of that line.
						throw new XFIException("Fehler in Zeile " + lineNr + ": Der Auftrag beginnt nicht mit einer Kopfzeile");
					}
					if (satzart.startsWith("STAT")) {
						order.status = DMSOrderStatus.parse(line);
					} else if (satzart.startsWith("VEH")) {
						// The vehicle line is parsed according to the history flag from the
						// order's header.
						order.vehicle = DMSOrderVehicle.parse(line, order.header.isHistory());
					} else if ("PARTRO".equals(satzart)) {
						DMSOrderPositionPart part = DMSOrderPositionPart.parse(line);
						order.job(part).addDMSOrderPositionPart(part);
					} else if ("LABOR".equals(satzart)) {
						DMSOrderPositionLabor labor = DMSOrderPositionLabor.parse(line);
						order.job(labor).setLabour(labor);
					} else if ("SUBLET".equals(satzart)) {
						DMSOrderPositionSublet sublet = DMSOrderPositionSublet.parse(line);
						DMSOrderJob job = order.job(sublet);
						// A sublet is attached to its job's labor, so the LABOR line of that job
						// must come earlier in the file.
						if (job.getLabour() == null) {
							throw new XFIException("Fehler in Zeile " + lineNr + ": Fremdleistung ohne Arbeitswert in Job " + sublet.getJobNr());
						}
						job.getLabour().addDMSOrderSublet(sublet);
					} else {
						// Any other record type is treated as a customer line, parsed with the
						// order's history flag.
						order.customers.add(DMSCustomer.parse(line, order.header.isHistory()));
					}
				} catch (DMSFormatException e) {
					// Adds the line number and record type to parse errors so the faulty line can
					// be found in the DMS file.
					throw new XFIException("Fehler in Zeile " + lineNr + ": Fehler beim Interpretieren der Satzart " + satzart, e);
				}
			}
		} catch (IOException e) {
			throw new XFIException("Fehler beim Einlesen der DMS-Daten", e);
		}
		if (orders.isEmpty()) {
			throw new XFIException("Die DMS-Daten enthalten keinen Auftrag");
		}
		return orders;
	}

	@Override
	protected List<Document> createDocuments(CompanyConfiguration companyConfiguration, Path dmsFile) throws XFIException {
		List<Document> documents = new ArrayList<>();
		for (RepairOrder order : loadRepairOrders(dmsFile)) {
			// Each order gets its own document with the history flag from its own header.
			Element dataArea = createBOD("ProcessRepairOrder", companyConfiguration, order.header.isHistory());
			Element repairOrder = add(dataArea, "RepairOrder", null);
			Element header = add(repairOrder, "RepairOrderHeader", null);
			add(header, "DocumentID", order.header.getOrderNumber());
			add(header, "InvoiceID", order.header.getInvoiceNumber());
			add(header, "OrderDate", order.header.getOrderDate());
			// Up to three reason texts; null reasons are skipped, so the header holds between zero
			// and three ReasonText elements.
			for (String reason : new String[] { order.header.getReason1(), order.header.getReason2(), order.header.getReason3() }) {
				if (reason != null) {
					add(header, "ReasonText", reason);
				}
			}
			// Status and vehicle blocks are written only when the order had a matching line.
			if (order.status != null) {
				Element status = add(header, "RepairOrderStatus", null);
				add(status, "StatusText", order.status.getText());
				add(status, "OpenedDateTime", order.status.getOpened());
				add(status, "PromisedDateTime", order.status.getPromised());
				add(status, "CompletedDateTime", order.status.getCompleted());
				add(status, "InvoiceDateTime", order.status.getInvoice());
				add(status, "PickupDateTime", order.status.getPickup());
				add(status, "AppointmentTypeCode", order.status.getAppointmentType());
			}
			for (DMSCustomer customer : order.customers) {
				// One CustomerParty per customer line, in file order.
				addCustomer(header, "CustomerParty", customer);
			}
			if (order.vehicle != null) {
				Element vehicle = add(header, "Vehicle", null);
				add(vehicle, "VehicleID", order.vehicle.getVin());
				add(vehicle, "Model", order.vehicle.getModell());
				add(vehicle, "ModelYear", order.vehicle.getBaujahr());
				add(vehicle, "LicensePlateID", order.vehicle.getKennzeichen());
				add(vehicle, "InDistanceMeasure", order.vehicle.getTachostand());
				add(vehicle, "OutDistanceMeasure", order.vehicle.getTachostandEnde());
				// KMT marks kilometres and SMI statute miles, both taken from the vehicle's
				// odometer unit flag.
				add(vehicle, "DistanceUnitCode", order.vehicle.isTachoKilometer() ? "KMT" : "SMI");
			}
			// Jobs are children of RepairOrder, next to the header, each with all its parts
			// followed by at most one labor line.
			for (DMSOrderJob job : order.jobs.values()) {
				Element jobElement = add(repairOrder, "Job", null);
				add(jobElement, "JobNumberString", job.getJobNr());
				add(jobElement, "JobTypeString", job.getJobType());
				add(jobElement, "SequenceNumber", job.getSequenceNr());
				add(jobElement, "JobCompletionDateTime", job.getJobSignOutDateTime());
				for (DMSOrderPositionPart part : job.getParts()) {
					Element line = add(jobElement, "PartsLine", null);
					add(line, "PartNumberPrefix", part.getNrPrefix());
					add(line, "PartNumberBase", part.getNrBase());
					add(line, "PartNumberSuffix", part.getNrSuffix());
					add(line, "Description", part.getName());
					add(line, "Quantity", part.getMenge());
					add(line, "UnitPriceAmount", amount(part.getVk()));
					add(line, "UnitCostAmount", amount(part.getEk()));
				}
				DMSOrderPositionLabor labor = job.getLabour();
				if (labor != null) {
					Element line = add(jobElement, "LaborLine", null);
					add(line, "LaborOperationID", labor.getNr());
					add(line, "Description", labor.getName());
					add(line, "Quantity", labor.getMenge());
					add(line, "PriceAmount", amount(labor.getVk()));
					add(line, "WorkshopCode", labor.getWorkshopCode());
					// Sublets are nested inside the labor line, matching how loadRepairOrders
					// attached them to the labor.
					for (DMSOrderPositionSublet sublet : labor.getSublets()) {
						Element subletLine = add(line, "SubletLine", null);
						add(subletLine, "SubletID", sublet.getNr());
						add(subletLine, "Description", sublet.getName());
						add(subletLine, "MiscTypeCode", sublet.getMiscType());
						add(subletLine, "PriceAmount", amount(sublet.getVk()));
					}
				}
			}
			documents.add(dataArea.getOwnerDocument());
		}
		// Never empty, because loadRepairOrders throws when the file holds no order.
		return documents;
	}
}
