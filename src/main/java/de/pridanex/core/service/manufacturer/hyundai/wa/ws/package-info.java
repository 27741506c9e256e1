/**
 * Nachrichtentypen der WA-Web-Services (Kopf, Ergebnis, Fehlerliste und Antworten)
 */
@XmlSchema(namespace = "http://wa.hyundai.manufacturer.service.core.pridanex.de/", elementFormDefault = XmlNsForm.QUALIFIED)
package de.pridanex.core.service.manufacturer.hyundai.wa.ws;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
