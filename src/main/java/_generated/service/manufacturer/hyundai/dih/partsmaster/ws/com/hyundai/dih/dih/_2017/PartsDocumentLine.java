/*
 * One line of a parts master: a single PartsCharacteristic plus any number of PartPricingGroup
 * entries. PartsMaster holds these lines in a list.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartsDocumentLine", propOrder = {
    "partsCharacteristic",
    "partPricingGroup"
})
public class PartsDocumentLine {

    @XmlElement(name = "PartsCharacteristic")
    protected PartsCharacteristic partsCharacteristic;

    @XmlElement(name = "PartPricingGroup")
    protected List<PartPricingGroup> partPricingGroup;

    public PartsCharacteristic getPartsCharacteristic() {
        return partsCharacteristic;
    }

    public void setPartsCharacteristic(PartsCharacteristic value) {
        this.partsCharacteristic = value;
    }

    // Creates the list when null and returns the live list, so it is never null. A line without
    // PartPricingGroup elements gives an empty list.
    public List<PartPricingGroup> getPartPricingGroup() {
        if (partPricingGroup == null) {
            partPricingGroup = new ArrayList<>();
        }
        return this.partPricingGroup;
    }
}
