/*
 * Registry that creates empty instances of the two root elements and their shared content type.
 * The service interface lists it in @XmlSeeAlso.
 */
package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public DIHMessage createDIHMessage() {
        return new DIHMessage();
    }

    public DIHMessageContent createDIHMessageContent() {
        return new DIHMessageContent();
    }

    public DIHMessageResponse createDIHMessageResponse() {
        return new DIHMessageResponse();
    }

}
