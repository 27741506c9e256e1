/*
 * One manifest entry describing a piece of payload content through attributes: a reference, a
 * namespace URI, an element name and an optional version. PayloadManifest holds a list of these
 * entries.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Manifest")
public class Manifest {

    @XmlAttribute(name = "contentID", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object contentID;

    @XmlAttribute(name = "namespaceURI", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String namespaceURI;

    @XmlAttribute(name = "element", required = true)
    protected String element;

    @XmlAttribute(name = "version")
    protected String version;

    public Object getContentID() {
        return contentID;
    }

    public void setContentID(Object value) {
        this.contentID = value;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String value) {
        this.namespaceURI = value;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String value) {
        this.element = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }
}
