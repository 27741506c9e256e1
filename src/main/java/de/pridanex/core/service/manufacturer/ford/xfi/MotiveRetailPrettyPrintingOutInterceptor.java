/*
 * Reformats the outgoing SOAP message with indentation instead of sending it on one line. In the
 * PRE_STREAM phase, handleMessage swaps the message's output stream for a buffering
 * CachedOutputStream. When that stream is closed, the callback takes the buffered bytes, runs them
 * through prettyPrint, and writes the result to the saved original stream, which it then flushes
 * and closes. Text that cannot be parsed as XML is passed through unchanged.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Sendet die ausgehende SOAP-Nachricht eingerückt (mit der angegebenen Einrückung) statt in einer
 * Zeile. Umgeht bei MotiveRetail den Fehler bei der Transformation des Authorization-Bereichs.
 */
public class MotiveRetailPrettyPrintingOutInterceptor extends AbstractPhaseInterceptor<Message> {

	/**
	 * Number of spaces per nesting level, passed to the transformer's indent-amount property.
	 */
	private final int indent;

	public MotiveRetailPrettyPrintingOutInterceptor(int indent) {
		super(Phase.PRE_STREAM);
		this.indent = indent;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		final OutputStream original = message.getContent(OutputStream.class);
		// Without an output stream there is nothing to buffer, and the message goes out
		// unmodified.
		if (original == null) {
			return;
		}
		CachedOutputStream cache = new CachedOutputStream();
		cache.registerCallback(new CachedOutputStreamCallback() {
			// Intermediate flushes are ignored on purpose: nothing reaches the real stream until
			// close, because the whole document is needed before it can be reformatted.
			@Override
			public void onFlush(CachedOutputStream cos) {
			}

			@Override
			public void onClose(CachedOutputStream cos) {
				try {
					// Decodes the buffer as UTF-8 and encodes the indented result as UTF-8 again,
					// so the transformer's ENCODING setting and the bytes on the wire agree.
					original.write(prettyPrint(new String(cos.getBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
					original.flush();
					original.close();
				} catch (IOException e) {
					// A write failure on the underlying stream surfaces as a CXF Fault, because
					// the callback cannot throw IOException.
					throw new Fault(e);
				}
			}
		});
		message.setContent(OutputStream.class, cache);
	}

	/**
	 * Uses an identity transform: the input is copied unchanged except for whitespace layout.
	 */
	String prettyPrint(String xml) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// INDENT=yes alone does not fix the step width; this processor-specific property sets
			// it, e.g. indent 2 gives two spaces per level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// Kein wohlgeformtes XML: unverändert senden
			return xml;
		}
	}
}
