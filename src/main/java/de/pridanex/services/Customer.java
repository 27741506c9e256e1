/*
 * JAX-WS client for the customer service that needs no WSDL. Its constructor registers three SOAP
 * 1.1 HTTP ports under fixed names in one namespace, all with the same endpoint address. Each
 * getter returns a CustomerService proxy for one port name. These proxies work only because
 * addPort has already run in the constructor.
 */
package de.pridanex.services;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.soap.SOAPBinding;

/**
 * Customer-Webservice des Central-Servers (Form des JAX-WS-Generators). Es wird keine WSDL geladen; die
 * drei Endpunkte (LIVE, QA, DEV) haben die Adresse aus der System-Property {@code central.customer.endpoint}.
 */
@WebServiceClient(name = "Customer", targetNamespace = Customer.NAMESPACE)
public class Customer extends Service {

	public static final String NAMESPACE = "http://services.pridanex.de/customer";
	public static final String DEFAULT_ENDPOINT = "http://localhost:8089/central/CustomerService";

	public static final QName SERVICE = new QName(NAMESPACE, "Customer");
	public static final QName CentralServerCustomer = new QName(NAMESPACE, "CentralServerCustomer");
	public static final QName CentralServerCustomerQA = new QName(NAMESPACE, "CentralServerCustomerQA");
	public static final QName CentralServerCustomerDev = new QName(NAMESPACE, "CentralServerCustomerDev");

	public Customer() {
		// With a null WSDL location, the service learns its ports only from the addPort calls
		// below.
		super(null, SERVICE);
		// The property is read once for each Customer instance. Without it, all three ports use
		// the localhost default address, so the QA and Dev ports reach the same place as the live
		// port.
		String endpoint = System.getProperty("central.customer.endpoint", DEFAULT_ENDPOINT);
		addPort(CentralServerCustomer, SOAPBinding.SOAP11HTTP_BINDING, endpoint);
		addPort(CentralServerCustomerQA, SOAPBinding.SOAP11HTTP_BINDING, endpoint);
		addPort(CentralServerCustomerDev, SOAPBinding.SOAP11HTTP_BINDING, endpoint);
	}

	@WebEndpoint(name = "CentralServerCustomer")
	public CustomerService getCentralServerCustomer() {
		return super.getPort(CentralServerCustomer, CustomerService.class);
	}

	@WebEndpoint(name = "CentralServerCustomerQA")
	public CustomerService getCentralServerCustomerQA() {
		return super.getPort(CentralServerCustomerQA, CustomerService.class);
	}

	@WebEndpoint(name = "CentralServerCustomerDev")
	public CustomerService getCentralServerCustomerDev() {
		return super.getPort(CentralServerCustomerDev, CustomerService.class);
	}
}
