/*
 * Wraps at most one nested person element under a party. RetailDeliveryReportingHeaderType uses
 * this type for both its sales-person and buyer party lists, and the person in turn carries only
 * identifier elements.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyABIEType", propOrder = {
    "specifiedPerson"
})
public class PartyABIEType {

    @XmlElement(name = "SpecifiedPerson")
    protected PersonType specifiedPerson;

    public PersonType getSpecifiedPerson() {
        return specifiedPerson;
    }

    public void setSpecifiedPerson(PersonType value) {
        this.specifiedPerson = value;
    }
}
