/*
 * Runs in the RECEIVE phase and only touches messages whose first Content-Type header has no
 * charset parameter and that carry an InputStream. Such a body is read completely into memory,
 * decoded with readCharset, re-encoded to ISO-8859-1 bytes and put back as the message's
 * InputStream. Every other message passes through unchanged.
 */
package de.pridanex.core.httpserver.ws;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.helpers.HttpHeaderHelper;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.hc.core5.http.ContentType;

/**
 * Dekodiert eingehende Nachrichten, deren Content-Type keinen Charset angibt, mit dem konfigurierten Charset
 * und stellt den Inhalt anschließend als ISO-8859-1 codierten Stream wieder bereit.
 */
@SuppressWarnings("rawtypes")
public class CharsetCorrectionInterceptor extends AbstractPhaseInterceptor<Message> {

	private Charset readCharset; 
	
	public CharsetCorrectionInterceptor(Charset readCharset) {
		// Registering for RECEIVE makes the replacement happen before later phases read the body.
		super(Phase.RECEIVE);
		this.readCharset = readCharset;
	}
	
	@Override
	public void handleMessage(Message message) throws Fault {
		 final Map<String, List<String>> protocolHeaders = 
                CastUtils.cast((Map)message.get(Message.PROTOCOL_HEADERS));
	        if (protocolHeaders != null) {
	            final List<String> contentTypeList = HttpHeaderHelper.getHeader(protocolHeaders, "Content-Type");
	            // Only the first Content-Type value is parsed; further values are ignored.
	            if (contentTypeList != null && contentTypeList.size() > 0) {
	                final ContentType contentType = ContentType.parse(contentTypeList.get(0));
	                
	                if (contentType != null && contentType.getCharset() == null) {
	                    // Kein Charset gesetzt, die Korrektur wird angewendet
	                	InputStream is = message.getContent(InputStream.class);
	                	if (is == null)
	                	{
	                		return;
	                	}
	                	
	                	// Body vollständig einlesen
	                	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	                	
		            	// Closing the buffered wrapper also closes the original stream, which is
		            	// replaced below.
		            	try (BufferedInputStream bin = new BufferedInputStream(is)) {
		            		byte[] buf = new byte [8192];
		            		int len = -1;
		            		while ((len = bin.read(buf)) != -1) {
		            			bout.write(buf, 0, len);
		            		}
		            	} catch (IOException ioex) {
		            		// A read failure aborts message processing as a Fault wrapping the
		            		// IOException.
		            		throw new Fault(ioex);
		            	}
	                	// Body mit dem konfigurierten Charset dekodieren
		    			String body = new String(bout.toByteArray(), readCharset);

		    			// Wieder in einen ISO-8859-1 codierten Stream zurückwandeln
		    			ByteArrayInputStream bin = new ByteArrayInputStream(body.getBytes(Charset.forName("ISO8859-1")));

		    			// For example, with readCharset UTF-8 the bytes C3 A4 decode to U+00E4 and
		    			// leave as the single byte E4. Characters outside ISO-8859-1 are encoded
		    			// as '?'.
		    			message.setContent(InputStream.class, bin);
	                }
	            }
	        }
	}

}
