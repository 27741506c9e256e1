/*
 * Request payload: a list of content items, each wrapping one retail delivery report, passed as
 * the payload argument of processMessage.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessRetailDeliveryReportingPayload", propOrder = {
    "content"
})
public class ProcessRetailDeliveryReportingPayload {

    @XmlElement(name = "content", required = true)
    protected List<ProcessRetailDeliveryReportingContent> content;

    // Returns the lazily created live list; items are added through it and marshalled as content
    // elements in list order.
    public List<ProcessRetailDeliveryReportingContent> getContent() {
        if (content == null) {
            content = new ArrayList<>();
        }
        return this.content;
    }
}
