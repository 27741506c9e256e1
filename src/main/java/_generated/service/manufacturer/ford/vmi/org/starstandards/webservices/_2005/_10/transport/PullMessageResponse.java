/*
 * Root response element of pullMessage; its optional payload child holds the returned content
 * entries, is set through the accessors below, and is null when absent.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payload"
})
@XmlRootElement(name = "PullMessageResponse")
public class PullMessageResponse {

    // The element name is lowercase payload, qualified by the package namespace.
    @XmlElement(name = "payload")
    protected ShowVehicleInitiativePaymentInvoicePayload payload;

    public ShowVehicleInitiativePaymentInvoicePayload getPayload() {
        return payload;
    }

    public void setPayload(ShowVehicleInitiativePaymentInvoicePayload value) {
        this.payload = value;
    }
}
