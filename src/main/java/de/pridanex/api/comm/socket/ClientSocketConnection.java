package de.pridanex.api.comm.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zeilenweise Sicht auf eine Socket-Verbindung eines Clients der {@link SocketEngine}.
 */
public class ClientSocketConnection {

	private static final Logger LOG = LoggerFactory.getLogger(ClientSocketConnection.class);

	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	public ClientSocketConnection(Socket socket, Charset charset) throws IOException {
		this.socket = socket;
		this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
		// Autoflush only applies to println; println() below uses print and flushes explicitly.
		this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), charset), true);
	}

	/** Liest die nächste Zeile; null am Ende der Verbindung */
	public String readLine() throws IOException {
		// Accepts LF, CR or CRLF as the line end; the line end is not part of the result.
		return in.readLine();
	}

	/** Sendet eine Zeile (mit CRLF) */
	public void println(String line) throws IOException {
		// CRLF is written explicitly, so the line end does not depend on the platform line
		// separator.
		out.print(line + "\r\n");
		out.flush();
		// PrintWriter does not throw on write errors, so checkError after the flush reports them.
		if (out.checkError()) {
			throw new IOException("Fehler beim Senden an " + socket.getRemoteSocketAddress());
		}
	}

	/** Bricht die Verbindung ab */
	public void aboard() {
		try {
			// Closing the socket also makes a readLine that is blocked on another thread fail.
			socket.close();
		} catch (IOException e) {
			LOG.debug("Socket konnte nicht geschlossen werden: " + e.getLocalizedMessage());
		}
	}
}
