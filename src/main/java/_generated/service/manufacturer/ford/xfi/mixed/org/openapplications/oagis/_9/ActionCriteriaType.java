/*
 * One ActionCriteria element holding repeated ActionExpression children; ProcessType lists these,
 * and each expression carries an action code.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionCriteriaType", propOrder = {
    "actionExpression"
})
public class ActionCriteriaType {

    @XmlElement(name = "ActionExpression")
    protected List<ActionExpressionType> actionExpression;

    // Returns the live list and creates it on the first call; there is no setter, so change the
    // list directly.
    public List<ActionExpressionType> getActionExpression() {
        if (actionExpression == null) {
            actionExpression = new ArrayList<>();
        }
        return this.actionExpression;
    }
}
