/*
 * SOAP service interface with one operation: send a DIHMessage and receive a DIHMessageResponse.
 * BARE parameter style puts the DIHMessage root element itself into the SOAP body, without an
 * operation wrapper element.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "PartsMaster", targetNamespace = "http://dih.hyundai.com/ws/transport")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    ObjectFactory.class,
    _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ObjectFactory.class
})
public interface PartsMaster {

    // action sets the SOAPAction of the call. The partName values request and response must match
    // the message parts of the service description.
    @WebMethod(operationName = "DIHMessage", action = "http://dih.hyundai.com/ws/transport/DIHMessage")
    @WebResult(name = "DIHMessageResponse", targetNamespace = "http://dih.hyundai.com/ws/transport", partName = "response")
    public DIHMessageResponse dihMessage(
        @WebParam(name = "DIHMessage", targetNamespace = "http://dih.hyundai.com/ws/transport", partName = "request")
        DIHMessage request);

}
