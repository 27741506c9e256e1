/*
 * Builds the OverTheCounter messages from a DMS file, one ProcessPartsInvoice document per data
 * set. Each document holds a PartsInvoice with a header and one line per part. The header carries
 * invoice and order numbers, date, discount, freight and tax amounts, the sold-to and ship-to
 * customers, and the selling party. The whole file is rejected when it contains no data set.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.otc;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.xfi.AbstractXFIDocumentContext;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIInterface;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.otc.DMSPart;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XFI OverTheCounter: meldet Teileverkäufe über die Theke, ein Dokument je Rechnung (Servlet
 * "Ford::OTC", Funktion "pushOverTheCounter").
 */
public class OverTheCounterContext extends AbstractXFIDocumentContext {

	public OverTheCounterContext(FordService fordService) {
		// Binds the context to the OTC interface with its short name, remote function name and
		// test service URL.
		super(fordService, XFIInterface.OTC, "otc", "pushOverTheCounter", FordEnvironment.OTC_MOTIVERETAIL_TEST_SERVICE_URL);
	}

	@Override
	protected boolean isEnabled(CompanyConfiguration companyConfiguration) {
		// Sending depends on the company's OTC switch.
		return companyConfiguration.isOtcEnabled();
	}

	@Override
	protected List<Document> createDocuments(CompanyConfiguration companyConfiguration, Path dmsFile) throws XFIException {
		List<Document> documents = new ArrayList<>();
		// Every data set becomes its own document, so a file with three invoices yields three
		// messages.
		for (DMSDataSet dataSet : DMSDataSet.loadDataSet(dmsFile)) {
			// The history flag comes from each data set's own header, so history and current
			// invoices can be mixed within one file.
			Element dataArea = createBOD("ProcessPartsInvoice", companyConfiguration, dataSet.getHeader().isHistory());
			Element invoice = add(dataArea, "PartsInvoice", null);
			Element header = add(invoice, "PartsInvoiceHeader", null);
			add(header, "DocumentID", dataSet.getHeader().getInvoiceNumber());
			add(header, "OrderID", dataSet.getHeader().getOrderNumber());
			add(header, "InvoiceDate", dataSet.getHeader().getSalesDate());
			// Discount, freight and tax run through the base class's amount formatting, as do the
			// unit price and cost below.
			add(header, "DiscountAmount", amount(dataSet.getHeader().getRabatt()));
			add(header, "FreightAmount", amount(dataSet.getHeader().getFracht()));
			add(header, "TaxAmount", amount(dataSet.getHeader().getSteuer()));
			// Sold-to and ship-to parties are written by the base class's customer helper from the
			// DMS customer beans.
			addCustomer(header, "SoldToParty", dataSet.getSoldTo());
			addCustomer(header, "ShipToParty", dataSet.getShipTo());
			// The selling party is built here field by field, because it is not a DMS customer.
			Element soldBy = add(header, "SoldByParty", null);
			add(soldBy, "PartsCustomerTypeCode", dataSet.getSoldBy().getPartsCustomerTypeCode());
			add(soldBy, "SaleTypeDescription", dataSet.getSoldBy().getSaleTypeDescription());
			add(soldBy, "SalesPersonID", dataSet.getSoldBy().getSpecifiedPersonId());
			add(soldBy, "STARSID", dataSet.getSoldBy().getStarsId());
			// Invoice lines are siblings of the header inside PartsInvoice, in the order the data
			// set lists the parts.
			for (DMSPart part : dataSet.getParts()) {
				Element line = add(invoice, "PartsInvoiceLine", null);
				Element item = add(line, "ItemIdentificationGroup", null);
				// The part number is sent split into prefix, base and suffix.
				add(item, "PartNumberPrefix", part.getNrPrefix());
				add(item, "PartNumberBase", part.getNrBase());
				add(item, "PartNumberSuffix", part.getNrSuffix());
				add(line, "Description", part.getName());
				add(line, "Quantity", part.getMenge());
				add(line, "UnitPriceAmount", amount(part.getVk()));
				add(line, "UnitCostAmount", amount(part.getEk()));
			}
			documents.add(dataArea.getOwnerDocument());
		}
		// Checked after the loop, since documents stays empty exactly when the file has no data
		// set.
		if (documents.isEmpty()) {
			throw new XFIException("Die DMS-Daten enthalten keinen Datensatz");
		}
		return documents;
	}
}
