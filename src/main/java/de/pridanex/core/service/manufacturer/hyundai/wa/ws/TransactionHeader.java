/*
 * Carries the DMS code and the UTC timestamp that head every WA response, bound to XML by JAXB
 * through its fields. It has setters only, because marshalling reads the fields directly and
 * writes them as elements qualified by the package namespace.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Kopf jeder WA-Antwort: Kennung des DMS und Zeitpunkt der Antwort (UTC)
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionHeader {

	@XmlElement(name = "DMSCode")
	private String dmsCode;
	@XmlElement(name = "TransactionDateTimeUTC")
	private XMLGregorianCalendar transactionDateTimeUTC;

	public void setDMSCode(String dmsCode) {
		this.dmsCode = dmsCode;
	}

	public void setTransactionDateTimeUTC(XMLGregorianCalendar transactionDateTimeUTC) {
		this.transactionDateTimeUTC = transactionDateTimeUTC;
	}
}
