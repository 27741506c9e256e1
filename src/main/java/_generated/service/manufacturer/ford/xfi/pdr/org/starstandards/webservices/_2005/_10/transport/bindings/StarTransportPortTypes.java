/*
 * Service endpoint interface for the single ProcessMessage operation in wrapped style. The request
 * body is the ProcessMessage wrapper and the response body is ProcessMessageResponse, while a
 * PayloadManifest travels in the SOAP header in both directions. @XmlSeeAlso adds both packages'
 * ObjectFactory registries, so the JAXB context built for this interface knows both the transport
 * and the business types.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.bindings;

import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.AcknowledgeRetailDeliveryReportingPayload;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ObjectFactory;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.PayloadManifest;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ProcessRetailDeliveryReportingPayload;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

@WebService(name = "starTransportPortTypes", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport/bindings")
@XmlSeeAlso({
    ObjectFactory.class,
    _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ObjectFactory.class
})
public interface StarTransportPortTypes {

    // Nothing is returned directly: after the call, payload0.value holds the acknowledgement and
    // payloadManifest0.value holds the response header manifest. The action string is sent as the
    // SOAP action of the request. Inputs and outputs share the names payload and payloadManifest,
    // which is why the Java output parameters carry a 0 suffix, and header=true moves both
    // manifests out of the body wrappers into the SOAP header.
    @WebMethod(operationName = "ProcessMessage", action = "http://www.starstandards.org/webservices/2005/10/transport/operations/ProcessMessage")
    @RequestWrapper(localName = "ProcessMessage", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", className = "_generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ProcessMessage")
    @ResponseWrapper(localName = "ProcessMessageResponse", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", className = "_generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ProcessMessageResponse")
    public void processMessage(
        @WebParam(name = "payload", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport")
        ProcessRetailDeliveryReportingPayload payload,
        @WebParam(name = "payloadManifest", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", header = true, partName = "payloadManifest")
        PayloadManifest payloadManifest,
        @WebParam(name = "payload", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", mode = WebParam.Mode.OUT)
        Holder<AcknowledgeRetailDeliveryReportingPayload> payload0,
        @WebParam(name = "payloadManifest", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", header = true, mode = WebParam.Mode.OUT, partName = "payloadManifest")
        Holder<PayloadManifest> payloadManifest0);

}
