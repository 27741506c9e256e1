/*
 * Pricing codes of a document line, DiscountGroup and SK51Group, both held as strings.
 * PartsDocumentLine keeps a list of these next to its single PartsCharacteristic.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartPricingGroup", propOrder = {
    "discountGroup",
    "sk51Group"
})
public class PartPricingGroup {

    @XmlElement(name = "DiscountGroup")
    protected String discountGroup;

    // The field is lower case while the accessors are getSK51Group and setSK51Group. With field
    // access the element name comes from this annotation, not from the accessor names.
    @XmlElement(name = "SK51Group")
    protected String sk51Group;

    public String getDiscountGroup() {
        return discountGroup;
    }

    public void setDiscountGroup(String value) {
        this.discountGroup = value;
    }

    public String getSK51Group() {
        return sk51Group;
    }

    public void setSK51Group(String value) {
        this.sk51Group = value;
    }
}
