/*
 * SOAP port for pulling messages: pullMessage sends a PullMessageType as the body and returns the
 * PullMessageResponse body, while the payloadManifest header comes back through a Holder. The
 * service class supplies proxies of this interface.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.bindings;

import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.ObjectFactory;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.PayloadManifest;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.PullMessageResponse;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.PullMessageType;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;

/**
 * With bare parameter style, the request and response elements are themselves the SOAP body parts,
 * with no operation wrapper element.
 */
@WebService(name = "starTransportPortTypes", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport/bindings")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Naming the factory here lets the JAXB context also know the package's request, response and
    // header types.
    ObjectFactory.class
})
public interface StarTransportPortTypes {

    // Sends the PullMessage SOAP action; pass in a Holder, which the call fills from the response
    // header, and read its value after the call returns.
    @WebMethod(operationName = "PullMessage", action = "http://www.starstandards.org/webservices/2005/10/transport/operations/PullMessage")
    @WebResult(name = "PullMessageResponse", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", partName = "pullMessageResponse")
    public PullMessageResponse pullMessage(
        @WebParam(name = "PullMessage", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", partName = "pullMessage")
        PullMessageType pullMessage,
        @WebParam(name = "payloadManifest", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", header = true, mode = WebParam.Mode.OUT, partName = "payloadManifest")
        Holder<PayloadManifest> payloadManifest);

}
