/*
 * Models a criterion term: the element's text becomes value, and its operation attribute maps to
 * OperationEnumeratedType.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CriteriaLogicStringType", propOrder = {
    "value"
})
public class CriteriaLogicStringType {

    // This is the element's text content, not a child element.
    @XmlValue
    protected String value;

    // The only allowed value is "and"; a null value leaves the attribute out.
    @XmlAttribute(name = "operation")
    protected OperationEnumeratedType operation;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public OperationEnumeratedType getOperation() {
        return operation;
    }

    public void setOperation(OperationEnumeratedType value) {
        this.operation = value;
    }
}
