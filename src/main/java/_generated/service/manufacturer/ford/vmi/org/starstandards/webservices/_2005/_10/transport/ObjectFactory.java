/*
 * JAXB registry for this package, also named in the port interface's XmlSeeAlso; it returns new,
 * empty request and response objects.
 */
package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public PullMessageType createPullMessageType() {
        return new PullMessageType();
    }

    public PullMessageResponse createPullMessageResponse() {
        return new PullMessageResponse();
    }

}
