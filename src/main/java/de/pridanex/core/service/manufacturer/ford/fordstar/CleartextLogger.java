/*
 * CXF interceptor that writes message bodies in clear text at the TRACE level of the logger it is
 * given. For outgoing messages it wraps the output stream in a caching stream and logs the cached
 * bytes when that stream closes. For incoming messages it reads the whole input into a cache, logs
 * it, and hands the message a new stream over the cache, so later interceptors still read the full
 * body.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.slf4j.Logger;

/**
 * Protokolliert den Klartext einer Nachricht in der angegebenen Phase auf TRACE-Ebene des
 * übergebenen Loggers (ausgehend nach dem Schreiben, eingehend vor dem Lesen).
 */
public class CleartextLogger extends AbstractPhaseInterceptor<Message> {

	private final Header.Direction direction;
	private final Logger logger;

	public CleartextLogger(String phase, Header.Direction direction, Logger logger) {
		super(phase);
		this.direction = direction;
		this.logger = logger;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		// With TRACE off, nothing is wrapped or buffered, and the message is left as it was.
		if (!logger.isTraceEnabled()) {
			return;
		}
		try {
			if (direction == Header.Direction.DIRECTION_OUT) {
				OutputStream os = message.getContent(OutputStream.class);
				if (os == null) {
					return;
				}
				CacheAndWriteOutputStream cos = new CacheAndWriteOutputStream(os);
				// Setting the wrapper as the message content makes every later writer write
				// through the cache as well as the original stream.
				message.setContent(OutputStream.class, cos);
				cos.registerCallback(new CachedOutputStreamCallback() {
					@Override
					public void onFlush(CachedOutputStream cachedOutputStream) {
					}

					@Override
					public void onClose(CachedOutputStream cachedOutputStream) {
						try {
							// The bytes are decoded as UTF-8 whatever encoding the message
							// declares.
							logger.trace("Ausgehende Nachricht (Klartext):\n" + new String(cachedOutputStream.getBytes(), "UTF-8"));
						} catch (IOException e) {
							logger.trace("Ausgehende Nachricht nicht lesbar", e);
						}
					}
				});
			} else {
				InputStream is = message.getContent(InputStream.class);
				if (is == null) {
					return;
				}
				try (CachedOutputStream cos = new CachedOutputStream()) {
					is.transferTo(cos);
					cos.flush();
					logger.trace("Eingehende Nachricht (Klartext):\n" + new String(cos.getBytes(), "UTF-8"));
					// The original input was used up by transferTo, so the message needs this new
					// stream to be readable again.
					message.setContent(InputStream.class, cos.getInputStream());
				}
			}
		} catch (IOException e) {
			// I/O errors end message processing as a CXF Fault.
			throw new Fault(e);
		}
	}
}
