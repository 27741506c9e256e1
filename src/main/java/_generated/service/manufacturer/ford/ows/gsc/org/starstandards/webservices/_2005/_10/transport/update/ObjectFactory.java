/*
 * Registry that JAXB scans for this package; its one factory method returns a new, empty
 * PullMessageResponse.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public PullMessageResponse createPullMessageResponse() {
        return new PullMessageResponse();
    }

}
