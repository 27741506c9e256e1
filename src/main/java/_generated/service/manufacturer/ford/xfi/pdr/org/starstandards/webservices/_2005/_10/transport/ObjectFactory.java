package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    private static final QName _PayloadManifest_QNAME = new QName("http://www.starstandards.org/webservices/2005/10/transport", "payloadManifest");

    public ObjectFactory() {
    }

    public ProcessMessage createProcessMessage() {
        return new ProcessMessage();
    }

    public ProcessMessageResponse createProcessMessageResponse() {
        return new ProcessMessageResponse();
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

    @XmlElementDecl(namespace = "http://www.starstandards.org/webservices/2005/10/transport", name = "payloadManifest")
    public JAXBElement<PayloadManifest> createPayloadManifest(PayloadManifest value) {
        return new JAXBElement<>(_PayloadManifest_QNAME, PayloadManifest.class, null, value);
    }

}
