/*
 * Holds the content entries of a pull response; each entry becomes one content element, and the
 * list is created lazily.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShowVehicleInitiativePaymentInvoicePayload", propOrder = {
    "content"
})
public class ShowVehicleInitiativePaymentInvoicePayload {

    @XmlElement(name = "content")
    protected List<ShowVehicleInitiativePaymentInvoiceContent> content;

    // Returns the live list and creates it if null, so an empty payload yields an empty list
    // rather than null.
    public List<ShowVehicleInitiativePaymentInvoiceContent> getContent() {
        if (content == null) {
            content = new ArrayList<>();
        }
        return this.content;
    }
}
