/**
 * Places every type of this package in the dmsupdate namespace, with qualified elements.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.pridanex.de/update/dmsupdate", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package de.pridanex.core.update.dms.xml.update;
