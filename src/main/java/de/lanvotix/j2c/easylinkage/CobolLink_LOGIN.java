package de.lanvotix.j2c.easylinkage;

import com.iscobol.types.CobolVar;

/**
 * Programm LOGIN: meldet einen Benutzer (Kürzel, Passwort) in einer Firma mit der Sitzung und dem
 * Port des Clients am DMS an. antwort enthält danach die Anmeldeinformationen als JSON.
 */
public class CobolLink_LOGIN extends CobolLink {

	public final CobolVar sysFirmNr;
	public final CobolVar sysBnc;
	public final CobolVar sysPass;
	public final CobolVar sysSitzung;
	public final CobolVar sysPort;
	public final CobolVar antwort;

	public CobolLink_LOGIN() {
		// Company two digits, user code three characters, password and session 20 each, port five
		// characters as text, answer 4000 characters of JSON.
		this(pic9(2), picX(3), picX(20), picX(20), picX(5), picX(4000));
	}

	private CobolLink_LOGIN(CobolVar firma, CobolVar bnc, CobolVar pass, CobolVar sitzung, CobolVar port, CobolVar antwort) {
		// Order of the arguments must match the LINKAGE SECTION of LOGIN.
		super("LOGIN", firma, bnc, pass, sitzung, port, antwort);
		this.sysFirmNr = firma;
		this.sysBnc = bnc;
		this.sysPass = pass;
		this.sysSitzung = sitzung;
		this.sysPort = port;
		this.antwort = antwort;
	}
}
