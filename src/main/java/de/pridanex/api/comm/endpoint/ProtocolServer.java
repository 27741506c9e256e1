package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die lokal angebotenen Services einer Seite, nach Service-Namen. Eingehende Aufrufe werden an den
 * Service des angefragten Namens übergeben.
 */
public class ProtocolServer {

	private static final Logger LOG = LoggerFactory.getLogger(ProtocolServer.class);

	private final Map<String, Service> services = new ConcurrentHashMap<>();

	public void addLocalService(Service service) {
		// A service with an already registered name replaces the previous one.
		services.put(service.getServiceName(), service);
		// The method list is only built when debug logging is on.
		if (LOG.isDebugEnabled()) {
			StringBuilder methods = new StringBuilder();
			for (ServiceMethod method : service.getServiceMethods()) {
				methods.append(' ').append(method.getId()).append(':').append(method.getName());
			}
			LOG.debug("Service '" + service.getServiceName() + "' angemeldet. Methoden:" + methods);
		}
	}

	public void removeLocalService(Service service) {
		// Removes the entry only if the name still maps to this instance, so a service that
		// replaced it stays registered.
		services.remove(service.getServiceName(), service);
	}

	/**
	 * Der Service, über den die Gegenstelle die Identität des Benutzers dieser Verbindung abfragt; er ist
	 * wie jeder andere Service unter seinem Namen erreichbar.
	 */
	public void setUserIdentityService(Service service) {
		addLocalService(service);
	}

	public Service getLocalService(String serviceName) {
		// Null when no service has this name; the session then answers the call with
		// PROTOCOL_ERROR.
		return services.get(serviceName);
	}
}
