/*
 * Top of the filter, filterCriteria, criteriaList, criteria and verb/noun chain used in a pull
 * request; its one child is optional, and null omits the element.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterType", propOrder = {
    "filterCriteria"
})
public class FilterType {

    @XmlElement(name = "filterCriteria")
    protected FilterCriteriaType filterCriteria;

    public FilterCriteriaType getFilterCriteria() {
        return filterCriteria;
    }

    public void setFilterCriteria(FilterCriteriaType value) {
        this.filterCriteria = value;
    }
}
