/*
 * Top of the process, ActionCriteria and ActionExpression chain: holds zero or more ActionCriteria
 * elements in document order.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessType", propOrder = {
    "actionCriteria"
})
public class ProcessType {

    @XmlElement(name = "ActionCriteria")
    protected List<ActionCriteriaType> actionCriteria;

    // Creates the list lazily so callers never get null; changes made to it are kept on this
    // object.
    public List<ActionCriteriaType> getActionCriteria() {
        if (actionCriteria == null) {
            actionCriteria = new ArrayList<>();
        }
        return this.actionCriteria;
    }
}
