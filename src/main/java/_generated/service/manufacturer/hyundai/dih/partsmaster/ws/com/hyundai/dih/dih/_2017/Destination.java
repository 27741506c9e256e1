/*
 * Binds the Destination element of a header to three strings: group code, code and name. In the
 * shown code only HeadArea refers to it, and JAXB reads and writes the fields directly rather than
 * through the accessors.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Elements are written in the order group code, code, name. Any field left null is omitted when
 * marshalling, so an empty Destination produces an element with no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Destination", propOrder = {
    "destinationGroupCode",
    "destinationCode",
    "destinationName"
})
public class Destination {

    @XmlElement(name = "DestinationGroupCode")
    protected String destinationGroupCode;

    @XmlElement(name = "DestinationCode")
    protected String destinationCode;

    @XmlElement(name = "DestinationName")
    protected String destinationName;

    public String getDestinationGroupCode() {
        return destinationGroupCode;
    }

    public void setDestinationGroupCode(String value) {
        this.destinationGroupCode = value;
    }

    public String getDestinationCode() {
        return destinationCode;
    }

    public void setDestinationCode(String value) {
        this.destinationCode = value;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String value) {
        this.destinationName = value;
    }
}
