package de.pridanex.services.customer.types;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Factory der Schema-Typen des Customer-Webservice des Central-Servers (Form des JAX-WS-Generators).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Has no factory methods; it is only referenced through XmlSeeAlso on CustomerService.
	 */
	public ObjectFactory() {
	}
}
