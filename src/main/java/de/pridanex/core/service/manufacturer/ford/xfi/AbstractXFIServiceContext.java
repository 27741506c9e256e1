package de.pridanex.core.service.manufacturer.ford.xfi;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.PartyABIEType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.PersonType;

import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;

/**
 * Basis der XFI-Kontexte (Sub-Services) des Ford-Dienstes.
 */
public abstract class AbstractXFIServiceContext extends AbstractXFIService {

	protected AbstractXFIServiceContext(FordService fordService) {
		super(fordService);
	}

	/**
	 * Überträgt die Identifikation des Kunden in die Partei: die DMS-Kundennummer (Schema "local")
	 * und, falls vorhanden, die Ford-ID (Schema "FordID"). Weitere Kundendaten werden nicht
	 * übermittelt.
	 */
	protected static void copyCustomerBeanToParty(DMSCustomer customer, PartyABIEType party) {
		// The person is attached to the party even when it gets no ID, that is, when the customer
		// number is 0 and there is no Ford ID.
		PersonType person = starstandardFactory.createPersonType();
		party.setSpecifiedPerson(person);
		// A customer number of 0 counts as absent. When both IDs are present, the "local" ID
		// always comes before the "FordID" one.
		if (customer.getKdnr() != 0) {
			IdentifierType id = createUnqualifiedIdentifier(Integer.toString(customer.getKdnr()));
			id.setSchemeID("local");
			person.getID().add(id);
		}
		if (customer.getFordId() != null) {
			IdentifierType id = createUnqualifiedIdentifier(customer.getFordId());
			id.setSchemeID("FordID");
			person.getID().add(id);
		}
	}
}
