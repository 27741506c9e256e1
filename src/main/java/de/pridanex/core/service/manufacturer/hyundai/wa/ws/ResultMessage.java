/*
 * Result part of a WA response: code, message text and error list, written by JAXB from its
 * fields. Here it is only written; each setter replaces the earlier value, and unset parts stay
 * null.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Ergebnis einer WA-Antwort: Code "1" (Erfolg), "12" (Auftrag abgeschlossen), "-1" (Fehler) oder
 * "-99" (nicht implementiert), Meldung und Fehlerliste
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultMessage {

	@XmlElement(name = "Code")
	private String code;
	@XmlElement(name = "Message")
	private String message;
	/**
	 * Null unless setErrors is called.
	 */
	@XmlElement(name = "Errors")
	private ArrayOfError errors;

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setErrors(ArrayOfError errors) {
		this.errors = errors;
	}
}
