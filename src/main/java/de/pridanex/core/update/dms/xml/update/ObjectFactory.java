/*
 * JAXB registry that lets a context built for this package create the root dmsupdate element
 * wrapping an UpdateEntry.
 */
package de.pridanex.core.update.dms.xml.update;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    private static final QName _Dmsupdate_QNAME = new QName("http://www.pridanex.de/update/dmsupdate", "dmsupdate");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "http://www.pridanex.de/update/dmsupdate", name = "dmsupdate")
    public JAXBElement<UpdateEntry> createDmsupdate(UpdateEntry value) {
        // A null scope makes the declaration global, so the element can serve as the document
        // root.
        return new JAXBElement<>(_Dmsupdate_QNAME, UpdateEntry.class, null, value);
    }

}
