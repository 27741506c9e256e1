package de.pridanex.core.utils;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;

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
			return null;
		}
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
		return new Input(publicId, url.toString(), baseURI);
	}

	private static final class Input implements LSInput {
		private String publicId;
		private String systemId;
		private String baseURI;

		Input(String publicId, String systemId, String baseURI) {
			this.publicId = publicId;
			this.systemId = systemId;
			this.baseURI = baseURI;
		}

		@Override
		public Reader getCharacterStream() {
			return null;
		}

		@Override
		public void setCharacterStream(Reader characterStream) {
		}

		@Override
		public InputStream getByteStream() {
			return null;
		}

		@Override
		public void setByteStream(InputStream byteStream) {
		}

		@Override
		public String getStringData() {
			return null;
		}

		@Override
		public void setStringData(String stringData) {
		}

		@Override
		public String getSystemId() {
			return systemId;
		}

		@Override
		public void setSystemId(String systemId) {
			this.systemId = systemId;
		}

		@Override
		public String getPublicId() {
			return publicId;
		}

		@Override
		public void setPublicId(String publicId) {
			this.publicId = publicId;
		}

		@Override
		public String getBaseURI() {
			return baseURI;
		}

		@Override
		public void setBaseURI(String baseURI) {
			this.baseURI = baseURI;
		}

		@Override
		public String getEncoding() {
			return null;
		}

		@Override
		public void setEncoding(String encoding) {
		}

		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public void setCertifiedText(boolean certifiedText) {
		}
	}
}
