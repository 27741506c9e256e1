/*
 * Optional finance section of a report header that wraps at most one Financing element. A null
 * financing field marshals to an empty SoldFinance element.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoldFinanceType", propOrder = {
    "financing"
})
public class SoldFinanceType {

    @XmlElement(name = "Financing")
    protected FinancingABIEType financing;

    public FinancingABIEType getFinancing() {
        return financing;
    }

    public void setFinancing(FinancingABIEType value) {
        this.financing = value;
    }
}
