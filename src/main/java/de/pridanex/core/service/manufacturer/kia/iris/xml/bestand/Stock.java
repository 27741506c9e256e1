/*
 * Root element stock: a creation timestamp, the sending system and the sender, followed by any
 * further elements. Callers fill it through the setters and marshal it with JAXB.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestand;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;
import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "creationDateTime",
    "sendingSystem",
    "sender",
    "any"
})
@XmlRootElement(name = "stock")
public class Stock {

    // Marshalled in xs:dateTime form.
    @XmlElement(name = "creationDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDateTime;

    // The schema requires all three named parts, so each must be set before marshalling to get a
    // valid document.
    @XmlElement(name = "sendingSystem", required = true)
    protected SendingSystemType sendingSystem;

    @XmlElement(name = "sender", required = true)
    protected SenderTypeBt sender;

    // Arbitrary DOM elements, written after sender in list order.
    @XmlAnyElement
    protected List<Element> any;

    public void setCreationDateTime(XMLGregorianCalendar value) {
        this.creationDateTime = value;
    }

    public void setSendingSystem(SendingSystemType value) {
        this.sendingSystem = value;
    }

    public void setSender(SenderTypeBt value) {
        this.sender = value;
    }
}
