/*
 * Builds the CustomerUpdate message from a DMS file. createDocuments loads all data sets and puts
 * them into one ProcessCustomerInformation document. Each data set becomes a CustomerInformation
 * entry with the customer party, the vehicle ID (VIN) and the VIN relationship code. Sending and
 * scheduling are left to the base context.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.cu;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.xfi.AbstractXFIDocumentContext;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIInterface;

import java.nio.file.Path;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XFI CustomerUpdate: meldet Halter und Fahrer zu Fahrzeugen (Servlet "Ford::CU", Funktion
 * "pushCustomerUpdate").
 */
public class CustomerUpdateContext extends AbstractXFIDocumentContext {

	public CustomerUpdateContext(FordService fordService) {
		// Binds the context to the CU interface with its short name, remote function name and test
		// service URL.
		super(fordService, XFIInterface.CU, "cu", "pushCustomerUpdate", FordEnvironment.CU_MOTIVERETAIL_TEST_SERVICE_URL);
	}

	@Override
	protected boolean isEnabled(CompanyConfiguration companyConfiguration) {
		// Sending is switched per company configuration; when this returns false, no document is
		// built for that company.
		return companyConfiguration.isCustomerUpdateEnabled();
	}

	@Override
	protected List<Document> createDocuments(CompanyConfiguration companyConfiguration, Path dmsFile) throws XFIException {
		List<DMSDataSet> dataSets = DMSDataSet.loadDataSet(dmsFile);
		// Rejects an empty file before the document is created, because the history flag below
		// reads the first data set.
		if (dataSets.isEmpty()) {
			throw new XFIException("Die DMS-Daten enthalten keinen Datensatz");
		}
		// The history flag of the first data set applies to the whole document, even if later data
		// sets differ.
		Element dataArea = createBOD("ProcessCustomerInformation", companyConfiguration, dataSets.get(0).isHistory());
		for (DMSDataSet dataSet : dataSets) {
			Element information = add(dataArea, "CustomerInformation", null);
			Element detail = add(information, "CustomerInformationDetail", null);
			addCustomer(detail, "CustomerParty", dataSet.getCustomer());
			Element vehicle = add(detail, "Vehicle", null);
			add(vehicle, "VehicleID", dataSet.getVin());
			add(detail, "VINRelationshipCode", dataSet.getVinRelationship());
		}
		// Exactly one document, however many data sets the file holds.
		return List.of(dataArea.getOwnerDocument());
	}
}
