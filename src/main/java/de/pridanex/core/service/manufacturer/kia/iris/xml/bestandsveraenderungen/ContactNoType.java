/*
 * A single telephone or email entry of an inventory change. value is the element text and type the
 * required type attribute; both are set through setters and read by JAXB from the fields.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contactNoType", propOrder = {
    "value"
})
public class ContactNoType {

    @XmlValue
    protected String value;

    // Takes B or P.
    @XmlAttribute(name = "type", required = true)
    protected BusinessPrivateType type;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(BusinessPrivateType value) {
        this.type = value;
    }
}
