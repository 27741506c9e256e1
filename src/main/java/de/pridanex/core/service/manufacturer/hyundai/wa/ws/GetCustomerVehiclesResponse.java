/*
 * Response of the customer/vehicle query, written by JAXB from its fields: a transaction header, a
 * result message and one CustomerVehicle element per match. Header and result message stay null
 * until set. The match list starts empty and is filled in place through its getter.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.CustomerVehicleBean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Antwort der Kunden-/Fahrzeugabfrage
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GetCustomerVehiclesResponse {

	@XmlElement(name = "TransactionHeader")
	private TransactionHeader transactionHeader;
	@XmlElement(name = "ResultMessage")
	private ResultMessage resultMessage;
	/**
	 * Never null; an empty list writes no CustomerVehicle element.
	 */
	@XmlElement(name = "CustomerVehicle")
	private List<CustomerVehicleBean> customerVehicle = new ArrayList<>();

	public TransactionHeader getTransactionHeader() {
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader transactionHeader) {
		this.transactionHeader = transactionHeader;
	}

	public void setResultMessage(ResultMessage resultMessage) {
		this.resultMessage = resultMessage;
	}

	public List<CustomerVehicleBean> getCustomerVehicle() {
		return customerVehicle;
	}
}
