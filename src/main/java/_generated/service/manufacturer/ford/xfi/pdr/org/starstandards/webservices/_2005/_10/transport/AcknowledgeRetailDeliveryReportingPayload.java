/*
 * Response payload that keeps whatever child elements arrive as raw DOM Elements instead of
 * binding them to typed classes.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AcknowledgeRetailDeliveryReportingPayload", propOrder = {
    "any"
})
public class AcknowledgeRetailDeliveryReportingPayload {

    // Without lax mode, JAXB stores every child element as an org.w3c.dom.Element, in arrival
    // order.
    @XmlAnyElement
    protected List<Element> any = new ArrayList<>();
}
