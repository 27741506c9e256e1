/*
 * Holds the criteria lists of a filter; each CriteriaListType becomes one criteriaList element,
 * nesting criteria inside the list.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterCriteriaType", propOrder = {
    "criteriaList"
})
public class FilterCriteriaType {

    @XmlElement(name = "criteriaList")
    protected List<CriteriaListType> criteriaList;

    // Creates the list lazily and returns the live list; callers add to it in place.
    public List<CriteriaListType> getCriteriaList() {
        if (criteriaList == null) {
            criteriaList = new ArrayList<>();
        }
        return this.criteriaList;
    }
}
