package de.pridanex.core.microservices;

import de.pridanex.core.generic.GenericServlet;

/**
 * Ein Dienst des Servers, der als generisches Modul unter {@link #getModuleName()} erreichbar ist.
 */
public interface Microservice extends GenericServlet {

    /**
     * installGenericService registers the service under this name.
     */
    String getModuleName();
}
