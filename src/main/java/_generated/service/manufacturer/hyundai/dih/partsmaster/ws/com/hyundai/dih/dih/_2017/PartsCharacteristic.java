/*
 * Describes one part: number, local and global description, package quantity, and repeated Price
 * and PartItemGroup children. It sits inside a PartsDocumentLine. The scalar values have getters
 * and setters, but the two lists are reached only through getters that create them on demand and
 * return the live list.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartsCharacteristic", propOrder = {
    "partNumber",
    "partDescriptionLocal",
    "partDescriptionGlobal",
    "packageQuantity",
    "price",
    "partItemGroup"
})
public class PartsCharacteristic {

    @XmlElement(name = "PartNumber")
    protected String partNumber;

    @XmlElement(name = "PartDescriptionLocal")
    protected String partDescriptionLocal;

    @XmlElement(name = "PartDescriptionGlobal")
    protected String partDescriptionGlobal;

    // BigDecimal keeps the decimal text exactly. For example, 2.50 stays 2.50 with scale 2 and is
    // not rounded through a binary double.
    @XmlElement(name = "PackageQuantity")
    protected BigDecimal packageQuantity;

    // Each Price element becomes one list entry, in document order, so a part may carry several
    // prices.
    @XmlElement(name = "Price")
    protected List<Price> price;

    @XmlElement(name = "PartItemGroup")
    protected List<PartItemGroup> partItemGroup;

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String value) {
        this.partNumber = value;
    }

    public String getPartDescriptionLocal() {
        return partDescriptionLocal;
    }

    public void setPartDescriptionLocal(String value) {
        this.partDescriptionLocal = value;
    }

    public String getPartDescriptionGlobal() {
        return partDescriptionGlobal;
    }

    public void setPartDescriptionGlobal(String value) {
        this.partDescriptionGlobal = value;
    }

    public BigDecimal getPackageQuantity() {
        return packageQuantity;
    }

    public void setPackageQuantity(BigDecimal value) {
        this.packageQuantity = value;
    }

    // Never returns null: the list is created when absent, and the live list is returned. Adding
    // to it, as in getPrice().add(p), is the only way to set prices.
    public List<Price> getPrice() {
        if (price == null) {
            price = new ArrayList<>();
        }
        return this.price;
    }

    // Uses the same pattern as getPrice: an XML part without PartItemGroup elements yields an
    // empty list, and callers add groups through the returned list.
    public List<PartItemGroup> getPartItemGroup() {
        if (partItemGroup == null) {
            partItemGroup = new ArrayList<>();
        }
        return this.partItemGroup;
    }
}
