/**
 * Places every type of this package in the changelog namespace, with qualified elements.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.pridanex.de/update/changelog", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package de.pridanex.core.update.dms.xml.changelog;
