/*
 * Binds the header of a message content, which bundles a document environment, a creation time, a
 * sender, a destination and an authorization. Each of these is a separate JAXB type, and the dih
 * ObjectFactory can create all of them. The setters store the given reference without copying it.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Children are written in the order documentEnv, creationDateTime, sender, destination,
 * authorization. A null child is left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeadArea", propOrder = {
    "documentEnv",
    "creationDateTime",
    "sender",
    "destination",
    "authorization"
})
public class HeadArea {

    @XmlElement(name = "DocumentEnv")
    protected DocumentEnv documentEnv;

    // @XmlSchemaType maps the calendar to xs:dateTime, so it is read and written in that schema
    // type's lexical form instead of as a plain string.
    @XmlElement(name = "CreationDateTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDateTime;

    @XmlElement(name = "Sender")
    protected Sender sender;

    @XmlElement(name = "Destination")
    protected Destination destination;

    @XmlElement(name = "Authorization")
    protected Authorization authorization;

    public DocumentEnv getDocumentEnv() {
        return documentEnv;
    }

    public void setDocumentEnv(DocumentEnv value) {
        this.documentEnv = value;
    }

    public XMLGregorianCalendar getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(XMLGregorianCalendar value) {
        this.creationDateTime = value;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender value) {
        this.sender = value;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination value) {
        this.destination = value;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization value) {
        this.authorization = value;
    }
}
