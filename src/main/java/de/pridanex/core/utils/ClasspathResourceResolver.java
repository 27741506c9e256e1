/*
 * Resolves schema imports for a validator. A relative system id is first resolved against the
 * importing schema's base URI; if that fails, or the id is absolute, the bare file name is looked
 * up under /res/xsd/ on the classpath. The returned LSInput only names the URL that was found, and
 * the parser then opens it.
 */
package de.pridanex.core.utils;

import java.net.URI;
import java.net.URL;

import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Löst in XML-Schemata importierte Schemata aus dem Klassenpfad auf (relativ zum importierenden
 * Schema, sonst unter /res/xsd/).
 */
public class ClasspathResourceResolver implements LSResourceResolver {

	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		if (systemId == null) {
			// Without a system id there is nothing to locate; returning null leaves the parser to
			// its default handling.
			return null;
		}
		// Keeps only the last path segment for the classpath fallback, e.g. "types/common.xsd"
		// becomes "common.xsd".
		String name = systemId.contains("/") ? systemId.substring(systemId.lastIndexOf('/') + 1) : systemId;
		URL url = null;
		if (baseURI != null && !URI.create(systemId).isAbsolute()) {
			try {
				url = URI.create(baseURI).resolve(systemId).toURL();
			} catch (IllegalArgumentException | java.net.MalformedURLException e) {
				url = null;
			}
		}
		if (url == null) {
			url = ClasspathResourceResolver.class.getResource("/res/xsd/" + name);
		}
		if (url == null) {
			return null;
		}
		try {
			LSInput input = ((DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS")).createLSInput();
			input.setPublicId(publicId);
			input.setSystemId(url.toString());
			input.setBaseURI(baseURI);
			return input;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Keine DOM-LS-Implementierung verfügbar", e);
		}
	}
}
