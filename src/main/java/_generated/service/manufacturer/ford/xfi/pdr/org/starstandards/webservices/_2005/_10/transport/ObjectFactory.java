/*
 * JAXB registry for the transport package. StarTransportPortTypes lists it in @XmlSeeAlso so that
 * the binding context learns these classes. Each method just returns a new empty instance, and any
 * lists are created later by their getters.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ProcessMessage createProcessMessage() {
        return new ProcessMessage();
    }

    public ProcessRetailDeliveryReportingPayload createProcessRetailDeliveryReportingPayload() {
        return new ProcessRetailDeliveryReportingPayload();
    }

    public ProcessRetailDeliveryReportingContent createProcessRetailDeliveryReportingContent() {
        return new ProcessRetailDeliveryReportingContent();
    }

    public PayloadManifest createPayloadManifest() {
        return new PayloadManifest();
    }

    public Manifest createManifest() {
        return new Manifest();
    }

}
