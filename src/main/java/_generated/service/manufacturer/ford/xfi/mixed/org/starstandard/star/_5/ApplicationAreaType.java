/*
 * Message header block holding who sent the message, when it was created, an optional BOD
 * identifier and an optional destination, marshalled in that fixed order. The accessors are plain,
 * so callers fill each part themselves.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationAreaType", propOrder = {
    "sender",
    "creationDateTime",
    "bodid",
    "destination"
})
public class ApplicationAreaType {

    // Required in schema terms, but the setter does not reject a null sender.
    @XmlElement(name = "Sender", required = true)
    protected SenderType sender;

    // Maps to xs:dateTime; an XMLGregorianCalendar can be built with DatatypeFactory, and its
    // timezone is written only if it is set.
    @XmlElement(name = "CreationDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDateTime;

    // Bound to the element BODID, which is why the accessors are named getBODID and setBODID.
    @XmlElement(name = "BODID")
    protected IdentifierType bodid;

    @XmlElement(name = "Destination")
    protected DestinationType destination;

    public SenderType getSender() {
        return sender;
    }

    public void setSender(SenderType value) {
        this.sender = value;
    }

    public XMLGregorianCalendar getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(XMLGregorianCalendar value) {
        this.creationDateTime = value;
    }

    public IdentifierType getBODID() {
        return bodid;
    }

    public void setBODID(IdentifierType value) {
        this.bodid = value;
    }

    public DestinationType getDestination() {
        return destination;
    }

    public void setDestination(DestinationType value) {
        this.destination = value;
    }
}
