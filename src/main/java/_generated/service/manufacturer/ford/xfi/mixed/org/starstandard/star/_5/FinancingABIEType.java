/*
 * Financing details reduced to one optional FinanceTypeString element kept as a plain string; a
 * null value omits it from the output.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FinancingABIEType", propOrder = {
    "financeTypeString"
})
public class FinancingABIEType {

    // Stored as free text, so no set of allowed values is checked.
    @XmlElement(name = "FinanceTypeString")
    protected String financeTypeString;

    public String getFinanceTypeString() {
        return financeTypeString;
    }

    public void setFinanceTypeString(String value) {
        this.financeTypeString = value;
    }
}
