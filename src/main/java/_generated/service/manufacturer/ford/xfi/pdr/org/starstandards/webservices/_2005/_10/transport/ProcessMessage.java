/*
 * Anonymous-type root element that JAX-WS uses as the request wrapper for processMessage, carrying
 * the retail delivery payload as its single payload child.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payload"
})
@XmlRootElement(name = "ProcessMessage")
public class ProcessMessage {

    // Filled from the payload argument of processMessage; the header manifest is not part of this
    // wrapper.
    @XmlElement(name = "payload", required = true)
    protected ProcessRetailDeliveryReportingPayload payload;

    public ProcessRetailDeliveryReportingPayload getPayload() {
        return payload;
    }

    public void setPayload(ProcessRetailDeliveryReportingPayload value) {
        this.payload = value;
    }
}
