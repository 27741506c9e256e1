package de.pridanex.services;

import de.pridanex.services.customer.types.ObjectFactory;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * Port-Typ des Customer-Webservice des Central-Servers (Form des JAX-WS-Generators).
 */
@WebService(targetNamespace = Customer.NAMESPACE, name = "CustomerService")
@XmlSeeAlso({ ObjectFactory.class })
public interface CustomerService {
}
