package de.pridanex.core.service.manufacturer.psa.speeder;

import de.lanvotix.globals.Brand;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Steuerung der Speeder-Schnittstelle über HTTP (/speeder/Control). Parameter "modus": '1' startet
 * die Initialmeldung für "firma" und "marke" (z.B. CITROEN), '2' bis '4' führen die periodischen
 * Meldungen für alle aktivierten Firmen und Marken aus. Antwort ist eine Textzeile "+OK" oder
 * "-ERR &lt;Code&gt; &lt;Meldung&gt;".
 */
public class ControlServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(ControlServlet.class);

	private final transient SpeederContext context;

	public ControlServlet(SpeederContext context) {
		this.context = context;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain; charset=UTF-8");
		String modus = req.getParameter("modus");
		// Only a single character is accepted. A missing, empty or longer value gets code 1 with
		// status 400.
		if (modus == null || modus.length() != 1) {
			answer(resp, HttpServletResponse.SC_BAD_REQUEST, "-ERR 1 Parameter modus fehlt oder ist ungültig");
			return;
		}

		char mode = modus.charAt(0);
		if (mode == SpeederContext.DMSEXEC_INITIALSTOCK) {
			int company;
			Brand brand;
			try {
				// parseInt(null) throws NumberFormatException, which is an
				// IllegalArgumentException, so a missing firma also reaches the catch.
				company = Integer.parseInt(req.getParameter("firma"));
				// String.valueOf turns a missing marke into "null", so toUpperCase never meets
				// null. The catch then depends on valueOf rejecting unknown names with
				// IllegalArgumentException.
				brand = Brand.valueOf(String.valueOf(req.getParameter("marke")).toUpperCase());
			} catch (IllegalArgumentException e) {
				answer(resp, HttpServletResponse.SC_BAD_REQUEST, "-ERR 2 Parameter firma oder marke fehlt oder ist ungültig");
				return;
			}
			// Die Initialmeldung läuft in einem eigenen Thread; Fehler stehen nur im Log
			context.sendInitialData(company, brand);
			// "+OK" here only means the run was started, not that it succeeded.
			answer(resp, HttpServletResponse.SC_OK, "+OK Initialmeldung gestartet");
			return;
		}

		try {
			// Every other single character goes to the context unchecked. Invalid modes come back
			// as an exception carrying code 3 or 6.
			context.executeCommunicationType(mode);
			answer(resp, HttpServletResponse.SC_OK, "+OK");
		} catch (ExecuteCommunicationTypeException e) {
			LOG.error("Fehler bei der Ausführung von Speeder-Modus " + mode, e);
			answer(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "-ERR " + e.getErrorCode() + " " + e.getMessage());
		}
	}

	/**
	 * The status is set before the writer is used, because it cannot change once the response is
	 * committed.
	 */
	private static void answer(HttpServletResponse resp, int status, String text) throws IOException {
		resp.setStatus(status);
		resp.getWriter().println(text);
	}
}
