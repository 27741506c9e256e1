/*
 * Error list of a WA result message, each entry written as an Error element. The list starts empty
 * and callers add to the live list returned by the getter.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Fehlerliste einer WA-Antwort
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArrayOfError {

	@XmlElement(name = "Error")
	private List<Error> error = new ArrayList<>();

	public List<Error> getError() {
		return error;
	}
}
