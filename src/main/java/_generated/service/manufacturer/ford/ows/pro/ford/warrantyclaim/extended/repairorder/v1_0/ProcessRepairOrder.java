/*
 * Root ProcessRepairOrder element whose body is not modelled: its children and attributes are
 * captured raw.
 */
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "any"
})
@XmlRootElement(name = "ProcessRepairOrder")
public class ProcessRepairOrder {

    // Each child element is kept in document order as a DOM Element, and the list starts empty.
    @XmlAnyElement
    protected List<Element> any = new ArrayList<>();
    // Holds every attribute, keyed by qualified name, because no attribute is mapped explicitly.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();
}
