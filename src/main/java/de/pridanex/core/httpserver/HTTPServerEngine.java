package de.pridanex.core.httpserver;

import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.engine.ServerEngine;

import jakarta.servlet.http.HttpServlet;

import org.apache.cxf.endpoint.Client;

/**
 * Eingebetteter HTTP-Server für Servlets und SOAP-Webservices (CXF) sowie die Konfiguration der
 * SOAP-Clients.
 */
public interface HTTPServerEngine extends ServerEngine {

	/**
	 * Throws HTTPServerException when the path is already taken.
	 */
	void addServlet(HttpServlet servlet, String path) throws HTTPServerException;

	/**
	 * Removes the servlet from every path it is registered under.
	 */
	void removeServlet(HttpServlet servlet);

	/** Veröffentlicht eine JAX-WS-Implementierung unter dem Pfad */
	void addService(Object implementor, String path) throws HTTPServerException;

	void removeService(Object implementor);

	/** Liefert den CXF-Client des Ports mit der Proxy-Konfiguration des Servers */
	Client configureSOAPClient(Object port);

	/** Stellt alle SOAP-Nachrichten eines Client-Ports dem Handler zu */
	void setWSLoggingHandler(Object port, WSLoggingHandler handler);

	/**
	 * Stellt die SOAP-Nachrichten des aktuell im Thread bearbeiteten Webservice-Aufrufs dem Handler zu,
	 * auch die bereits empfangene Anfrage.
	 */
	void setWSLoggingHandler(WSLoggingHandler handler);

	/**
	 * Receives each logged SOAP message as a WSLogEvent.
	 */
	@FunctionalInterface
	interface WSLoggingHandler {
		void handle(WSLogEvent event);
	}
}
