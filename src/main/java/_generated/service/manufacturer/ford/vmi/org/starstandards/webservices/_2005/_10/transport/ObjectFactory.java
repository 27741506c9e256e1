package _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    private static final QName _PullMessage_QNAME = new QName("http://www.starstandards.org/webservices/2005/10/transport", "PullMessage");

    public ObjectFactory() {
    }

    public PullMessageType createPullMessageType() {
        return new PullMessageType();
    }

    public PullMessageResponse createPullMessageResponse() {
        return new PullMessageResponse();
    }

    @XmlElementDecl(namespace = "http://www.starstandards.org/webservices/2005/10/transport", name = "PullMessage")
    public JAXBElement<PullMessageType> createPullMessage(PullMessageType value) {
        return new JAXBElement<>(_PullMessage_QNAME, PullMessageType.class, null, value);
    }

}
