/*
 * JAXB registry for the stock document. Each method returns a new empty instance of one bound
 * type, so a context built from this package can create them.
 */
package de.pridanex.core.service.manufacturer.kia.iris.xml.bestand;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Stock createStock() {
        return new Stock();
    }

    public SendingSystemType createSendingSystemType() {
        return new SendingSystemType();
    }

    public SenderTypeBt createSenderTypeBt() {
        return new SenderTypeBt();
    }

    public ContactType createContactType() {
        return new ContactType();
    }

    public ContactNoType createContactNoType() {
        return new ContactNoType();
    }

}
