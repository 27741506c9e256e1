/*
 * JAXB registry for this package with no factory methods.
 */
package _generated.service.manufacturer.hyundai.dih.servicemaster.ws.com.hyundai.dih.ws.transport;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

}
