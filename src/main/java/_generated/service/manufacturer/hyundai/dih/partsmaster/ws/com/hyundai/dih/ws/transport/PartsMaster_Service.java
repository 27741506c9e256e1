/*
 * JAX-WS client entry point: built from the URL of the service description, it hands out port
 * proxies for the PartsMaster interface.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

/**
 * The only constructor requires a URL, so callers must pass the description location themselves.
 */
@WebServiceClient(name = "PartsMaster", targetNamespace = "http://dih.hyundai.com/ws/transport", wsdlLocation = "/res/service/manufacturer/hyundai/dih/webservice/PartsMaster.wsdl")
public class PartsMaster_Service extends Service {

    private final static QName SERVICE = new QName("http://dih.hyundai.com/ws/transport", "PartsMaster");

    public PartsMaster_Service(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "PartsMasterSOAP")
    public PartsMaster getPartsMasterSOAP(WebServiceFeature... features) {
        // Returns a dynamic proxy, and the given features apply to that proxy. The port QName must
        // match a port in the description, or getPort throws.
        return super.getPort(new QName("http://dih.hyundai.com/ws/transport", "PartsMasterSOAP"), PartsMaster.class, features);
    }

}
