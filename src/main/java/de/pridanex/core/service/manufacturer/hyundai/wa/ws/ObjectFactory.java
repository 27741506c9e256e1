/*
 * JAXB registry whose methods each return a new, empty instance of one WA message type. It holds
 * no state, so one factory can build any number of responses.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Fabrik der WA-Nachrichtentypen; {@link de.pridanex.core.service.manufacturer.hyundai.wa.AbstractWAService}
 * baut Kopf und Ergebnis über diese Methoden auf.
 */
@XmlRegistry
public class ObjectFactory {

	public TransactionHeader createTransactionHeader() {
		return new TransactionHeader();
	}

	public ResultMessage createResultMessage() {
		return new ResultMessage();
	}

	public ArrayOfError createArrayOfError() {
		return new ArrayOfError();
	}

	public Error createError() {
		return new Error();
	}

	/**
	 * The new response has an empty match list, no header and no result message.
	 */
	public GetCustomerVehiclesResponse createGetCustomerVehiclesResponse() {
		return new GetCustomerVehiclesResponse();
	}
}
