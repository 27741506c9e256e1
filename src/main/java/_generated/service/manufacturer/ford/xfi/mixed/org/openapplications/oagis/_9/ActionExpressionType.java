/*
 * An expression made of element text plus an actionCode attribute, both plain strings set through
 * accessors.
 */
package _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionExpressionType", propOrder = {
    "value"
})
public class ActionExpressionType {

    // This is the element's text content, not a child element.
    @XmlValue
    protected String value;

    // Declared required, but the setter accepts null and does not check it; a null attribute is
    // left out when marshalling.
    @XmlAttribute(name = "actionCode", required = true)
    protected String actionCode;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String value) {
        this.actionCode = value;
    }
}
