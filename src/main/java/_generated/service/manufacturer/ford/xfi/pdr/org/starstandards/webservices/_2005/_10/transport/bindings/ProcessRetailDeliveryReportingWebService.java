/*
 * JAX-WS client service that loads its WSDL from a classpath resource and hands out proxies for
 * its port. Construct it, then call the port getter to get a StarTransportPortTypes proxy; that
 * proxy's processMessage sends the SOAP request.
 */
package _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.bindings;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ProcessRetailDeliveryReportingWebService", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport/bindings", wsdlLocation = "/res/service/manufacturer/ford/xfi/pdr/ProcessRetailDeliveryReporting.wsdl")
public class ProcessRetailDeliveryReportingWebService extends Service {

    /**
     * Resolved once at class load through getResource, so the WSDL must be on the classpath at
     * exactly this path.
     */
    private final static URL WSDL_LOCATION = ProcessRetailDeliveryReportingWebService.class.getResource("/res/service/manufacturer/ford/xfi/pdr/ProcessRetailDeliveryReporting.wsdl");
    private final static QName SERVICE = new QName("http://www.starstandards.org/webservices/2005/10/transport/bindings", "ProcessRetailDeliveryReportingWebService");

    public ProcessRetailDeliveryReportingWebService() {
        super(WSDL_LOCATION, SERVICE);
    }

    @WebEndpoint(name = "ProcessRetailDeliveryReportingStarTransport")
    public StarTransportPortTypes getProcessRetailDeliveryReportingStarTransport(WebServiceFeature... features) {
        // Any features passed in, such as addressing or MTOM, configure the returned proxy.
        return super.getPort(new QName("http://www.starstandards.org/webservices/2005/10/transport/bindings", "ProcessRetailDeliveryReportingStarTransport"), StarTransportPortTypes.class, features);
    }

}
