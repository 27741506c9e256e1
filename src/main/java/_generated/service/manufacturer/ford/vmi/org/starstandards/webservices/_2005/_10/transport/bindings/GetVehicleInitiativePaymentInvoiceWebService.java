/*
 * Client-side service bound to a WSDL: callers build it from a WSDL URL, then ask it for a
 * StarTransportPortTypes port and call pullMessage on that port.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.bindings;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

@WebServiceClient(name = "GetVehicleInitiativePaymentInvoiceWebService", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport/bindings", wsdlLocation = "/res/service/manufacturer/ford/fordstar/ldsvmi/GetVehicleInitiativePaymentInvoice_VMI.wsdl")
public class GetVehicleInitiativePaymentInvoiceWebService extends Service {

    /**
     * Qualified service name that has to match the service declared in the WSDL.
     */
    private final static QName SERVICE = new QName("http://www.starstandards.org/webservices/2005/10/transport/bindings", "GetVehicleInitiativePaymentInvoiceWebService");

    /**
     * This is the only constructor, so a WSDL URL must always be supplied.
     */
    public GetVehicleInitiativePaymentInvoiceWebService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "GetVehicleInitiativePaymentInvoiceStarTransport")
    public StarTransportPortTypes getGetVehicleInitiativePaymentInvoiceStarTransport(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.starstandards.org/webservices/2005/10/transport/bindings", "GetVehicleInitiativePaymentInvoiceStarTransport"), StarTransportPortTypes.class, features);
    }

}
