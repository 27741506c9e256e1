/*
 * JAXB registry in which each method returns a new, empty instance of one header or request type.
 * The transport PartsMaster interface lists it in @XmlSeeAlso, so these classes are part of the
 * JAXB context used for the service calls.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public HeadArea createHeadArea() {
        return new HeadArea();
    }

    public DocumentEnv createDocumentEnv() {
        return new DocumentEnv();
    }

    public Sender createSender() {
        return new Sender();
    }

    public Destination createDestination() {
        return new Destination();
    }

    public Authorization createAuthorization() {
        return new Authorization();
    }

    public RequestArea createRequestArea() {
        return new RequestArea();
    }

}
