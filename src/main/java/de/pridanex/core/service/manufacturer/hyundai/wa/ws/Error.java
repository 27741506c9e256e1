package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Ein Fehler einer WA-Antwort, z.B. Code "DMS_5" mit der Meldung des DMS
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error {

	/**
	 * Fields are read directly through field access; a field left null is left out of the XML.
	 */
	@XmlElement(name = "Code")
	private String code;
	@XmlElement(name = "Message")
	private String message;

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
