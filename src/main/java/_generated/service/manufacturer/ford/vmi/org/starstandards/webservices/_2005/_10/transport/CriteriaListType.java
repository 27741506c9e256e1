/*
 * Groups the criteria of a filter; the list is bound to repeated criteria elements and is created
 * lazily by its getter.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CriteriaListType", propOrder = {
    "criteria"
})
public class CriteriaListType {

    @XmlElement(name = "criteria")
    protected List<CriteriaType> criteria;

    // Returns the live list and creates it on the first call; there is no setter, so add to the
    // list directly.
    public List<CriteriaType> getCriteria() {
        if (criteria == null) {
            criteria = new ArrayList<>();
        }
        return this.criteria;
    }
}
