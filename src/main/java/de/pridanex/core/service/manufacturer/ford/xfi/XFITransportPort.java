/*
 * JAX-WS service interface for the ProcessMessage transport operation, with its JAXB request and
 * response classes nested inside. The request wraps a payload holding any number of content
 * entries. Each entry carries an id attribute and arbitrary DOM elements, so a document is sent as
 * prebuilt DOM without a type-specific binding. The response is kept as raw DOM elements for the
 * caller to interpret.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * STAR-Transport-Schnittstelle (ProcessMessage) für beliebige STAR-Dokumente, die als DOM im
 * Inhalt der Nachricht stehen. Wird von den XFI-Schnittstellen ohne eigene WSDL-Bindung genutzt.
 */
@WebService(name = "starTransportPortTypes", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport/bindings")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface XFITransportPort {

	/**
	 * Namespace shared by the operation's message elements and all nested types.
	 */
	String NS = "http://www.starstandards.org/webservices/2005/10/transport";

	/**
	 * With BARE parameter style, the ProcessMessage element is the entire SOAP body, not a wrapper
	 * around parameters.
	 */
	@WebMethod(operationName = "ProcessMessage", action = "http://www.starstandards.org/webservices/2005/10/transport/operations/ProcessMessage")
	@WebResult(name = "ProcessMessageResponse", targetNamespace = NS, partName = "response")
	ProcessMessageResponse processMessage(@WebParam(name = "ProcessMessage", targetNamespace = NS, partName = "request") ProcessMessage request);

	/**
	 * Nested interface classes are implicitly public and static, so JAXB can instantiate them
	 * directly. Field access binds the public fields without getters.
	 */
	@XmlRootElement(name = "ProcessMessage", namespace = NS)
	@XmlType(name = "ProcessMessage", namespace = NS)
	@XmlAccessorType(XmlAccessType.FIELD)
	class ProcessMessage {
		/**
		 * Initialised so callers can add content without creating the payload first.
		 */
		@XmlElement(name = "payload", namespace = NS)
		public Payload payload = new Payload();
	}

	@XmlType(name = "Payload", namespace = NS)
	@XmlAccessorType(XmlAccessType.FIELD)
	class Payload {
		@XmlElement(name = "content", namespace = NS)
		public List<Content> content = new ArrayList<>();
	}

	@XmlType(name = "Content", namespace = NS)
	@XmlAccessorType(XmlAccessType.FIELD)
	class Content {
		/**
		 * Attribute that identifies the content entry within the payload.
		 */
		@XmlAttribute(name = "id")
		public String id;
		/**
		 * Takes the DOM elements as they are, so any document type can be placed in the content
		 * without a JAXB class for it.
		 */
		@XmlAnyElement
		public List<Element> any = new ArrayList<>();
	}

	@XmlRootElement(name = "ProcessMessageResponse", namespace = NS)
	@XmlType(name = "ProcessMessageResponse", namespace = NS)
	@XmlAccessorType(XmlAccessType.FIELD)
	class ProcessMessageResponse {
		/**
		 * The response body is not bound to types; the caller reads the returned elements itself.
		 */
		@XmlAnyElement
		public List<Element> any = new ArrayList<>();
	}
}
