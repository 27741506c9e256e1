/*
 * One pair of item classification and item number strings. PartsCharacteristic keeps a list of
 * these, so a single part can carry several pairs, and JAXB binds both fields directly in
 * propOrder order.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartItemGroup", propOrder = {
    "itemClassification",
    "itemNumber"
})
public class PartItemGroup {

    @XmlElement(name = "ItemClassification")
    protected String itemClassification;

    @XmlElement(name = "ItemNumber")
    protected String itemNumber;

    public String getItemClassification() {
        return itemClassification;
    }

    public void setItemClassification(String value) {
        this.itemClassification = value;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String value) {
        this.itemNumber = value;
    }
}
