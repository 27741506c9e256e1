package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.endpoint.service.Service;

/**
 * Eine Engine, die Services für die Gegenstellen anbietet.
 */
public interface EndpointEngine {

	/**
	 * The service is reachable by the remote side under its service name.
	 */
	void addService(Service service);

	void removeService(Service service);
}
