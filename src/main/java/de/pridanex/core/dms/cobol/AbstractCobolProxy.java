/*
 * Maps the DMSProxy operations onto COBOL programs run through one CobolRuntime. Each method packs
 * its arguments into fixed-length CobolString fields and numbers, then calls the program with run,
 * runChecked or runOk, or sends a JSON request through generic. Results come back in output
 * fields, in slots of the parameter array, or in files the program writes to names from tmpFile in
 * the DMS temporary directory. runChecked turns every status except 0 and the listed allowed ones
 * into a CobolRuntimeException; methods declaring DMSRuntimeException wrap their checked failures
 * in it.
 */
package de.pridanex.core.dms.cobol;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.db.dmsmirror.CustomerType;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.CompanyInformation;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.FibuType;
import de.pridanex.core.dms.LoginResults;
import de.pridanex.core.dms.SMSAddressType;
import de.pridanex.core.dms.WarrantyModule;
import de.pridanex.core.dms.records.DatenaustauschverwaltungBCM;
import de.pridanex.core.dms.records.ERechnungSettings;
import de.pridanex.core.dms.records.PSADDCDailyResult;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.CobolProgramDefinition;
import de.lanvotix.globals.Country;
import de.lanvotix.globals.print.PrintVariation;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;
import de.bravania.shared.entity.werkstatt.Auftrag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gemeinsame Umsetzung des DMSProxy für beide Laufzeiten: jede Methode ruft ihr DMS-Programm (siehe
 * CobolProgramDefinition) oder eine generische Anfrage über die COBOL-Laufzeit auf und liefert,
 * was das Programm zurückgibt. Dateien übergeben die Programme im Temporärverzeichnis des DMS.
 * Rückgabewert 0 ist Erfolg, 4 heißt "keine Daten"; jeder andere Wert ist ein Fehler mit diesem
 * Status.
 */
public abstract class AbstractCobolProxy implements DMSProxy {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractCobolProxy.class);

	/** Rückgabewert der Programme, wenn es nichts zu liefern gab */
	protected static final int STATUS_KEINE_DATEN = 4;

	/**
	 * Service name for every per-company settings query made through firmaQuery and for the direct
	 * generic calls for data exchange and e-invoice settings.
	 */
	private static final String SERVICE_FIRMA = "Grundeinstellung::Firma";
	private static final DateTimeFormatter DDMMYYYY = DateTimeFormatter.ofPattern("ddMMyyyy");
	private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Time fields are sent as HHmmss, and callers append "00" to get the eight-digit time with
	 * hundredths.
	 */
	private static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HHmmss");

	protected final ServerContext serverContext;
	protected final DMSEngine dmsEngine;
	/**
	 * Every program call and generic request of this proxy goes through this one runtime.
	 */
	private final CobolRuntime runtime;

	protected AbstractCobolProxy(ServerContext serverContext, DMSEngine dmsEngine, CobolRuntime runtime) {
		this.serverContext = serverContext;
		this.dmsEngine = dmsEngine;
		this.runtime = runtime;
	}

	// Hilfsfunktionen
	// ===============

	private static CobolString text(int length) {
		// Empty field of the given length, for output fields the program fills and for the
		// trailing message field most calls pass last.
		return new CobolString(length, "");
	}

	private static CobolString text(int length, String value) {
		return new CobolString(length, value);
	}

	private static String dateText(Date date, DateTimeFormatter format) {
		// A null date becomes "00000000", which the programs receive as "no date". Otherwise the
		// day is taken in the system default zone, so it depends on the server's time zone.
		return date == null ? "00000000" : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(format);
	}

	/**
	 * Ruft das Programm auf und liefert seinen Rückgabewert
	 */
	protected int run(String program, Object... params) throws CobolRuntimeException {
		// callProgram returns the status as text, which is trimmed before parsing, so " 4" gives
		// 4.
		String result = runtime.callProgram(program, params);
		try {
			return Integer.parseInt(result.trim());
		} catch (NumberFormatException e) {
			// A non-numeric status fails here with the raw text in the message, before any status
			// check.
			throw new CobolRuntimeException("Ung\u00fcltiger R\u00fcckgabewert von " + program + ": " + result);
		}
	}

	/**
	 * Ruft das Programm auf; jeder Rückgabewert außer den erlaubten ist ein Fehler. Die Meldung
	 * ist der letzte alphanumerische Parameter.
	 */
	protected int runChecked(String program, int[] allowed, Object... params) throws CobolRuntimeException {
		int status = run(program, params);
		// Status 0 is always accepted; the allowed array only adds further values such as
		// STATUS_KEINE_DATEN.
		if (status == 0) {
			return status;
		}
		for (int a : allowed) {
			if (a == status) {
				return status;
			}
		}
		// The loop overwrites message for every CobolString parameter, so it ends up holding the
		// last text field, in most calls the trailing 256-character message field. For status 12
		// and message "x", the error reads "<program> endete mit Status 12: x".
		String message = "";
		for (Object p : params) {
			if (p instanceof CobolString s) {
				message = s.getValue();
			}
		}
		throw new CobolRuntimeException(status, String.format("%s endete mit Status %d%s", program, status, message.isEmpty() ? "" : ": " + message));
	}

	protected void runOk(String program, Object... params) throws CobolRuntimeException {
		// With no extra allowed values, status 4 is an error here too.
		runChecked(program, new int[0], params);
	}

	/**
	 * Generische Anfrage an das DMS für die Firma
	 */
	protected JSONObject generic(String service, String method, int companyId, Object... keyValues) throws CobolRuntimeException {
		// keyValues must alternate a String key and its value, so its length must be even. The
		// company number is always put first under "firma".
		GenericRequest request = new GenericRequest(service, method);
		request.put("firma", companyId);
		for (int i = 0; i < keyValues.length; i += 2) {
			request.put((String) keyValues[i], keyValues[i + 1]);
		}
		try {
			// Only GenericException is wrapped here; a JSONException from reading the response
			// reaches the caller unchanged.
			return runtime.genericRequest(request).getResponse();
		} catch (GenericException e) {
			throw new CobolRuntimeException("Das DMS meldet einen Fehler bei " + service + "::" + method + ": " + e.getLocalizedMessage(), e);
		}
	}

	private JSONObject firmaQuery(String method, int companyId) throws DMSRuntimeException {
		try {
			// Both CobolRuntimeException and JSONException become DMSRuntimeException, so callers
			// that declare only that type can use these queries.
			return generic(SERVICE_FIRMA, method, companyId);
		} catch (CobolRuntimeException | JSONException e) {
			throw new DMSRuntimeException(e);
		}
	}

	/**
	 * Neue Datei im Temporärverzeichnis des DMS, die ein Programm erzeugen soll
	 */
	protected Path tmpFile(String prefix, int companyId, String extension) {
		// The name is prefix, company and nanoTime joined by "-", plus the extension:
		// tmpFile("cargate", 3, ".csv") gives "cargate-3-<nanoTime>.csv". The nanoTime part tells
		// apart successive calls with the same prefix and company.
		return dmsEngine.getTmpPath().resolve(prefix + "-" + companyId + "-" + System.nanoTime() + extension);
	}

	private static CobolString path(Path file) {
		// The program receives the absolute path in a 256-character field.
		return text(256, file.toAbsolutePath().toString());
	}

	/**
	 * Exportprogramm mit (Firma, Datum, Datei): liefert die Datei oder null, wenn es keine Daten gab
	 */
	private Path export(String program, int companyId, String date, String extension) throws CobolRuntimeException {
		// The file name prefix is the program name up to its last '.', so the program name must
		// contain a dot.
		Path file = tmpFile(program.substring(0, program.lastIndexOf('.')), companyId, extension);
		// Parameter layout: company, 8-character date, file path, message field. Status 4 is
		// accepted as "no data".
		int status = runChecked(program, new int[] { STATUS_KEINE_DATEN }, companyId, text(8, date), path(file), text(256));
		// For status 4 null is returned without looking at the file. For status 0 the file is
		// returned without checking that it exists.
		return status == STATUS_KEINE_DATEN ? null : file;
	}

	private Path exportRequired(String program, int companyId, String date, String extension) throws CobolRuntimeException, IOException {
		Path file = export(program, companyId, date, extension);
		// exportRequired treats "no data" and a missing file alike and fails with an IOException.
		if (file == null || !Files.exists(file)) {
			throw new IOException("Das DMS hat keine Datei erzeugt (" + program + ", Firma " + companyId + ")");
		}
		return file;
	}

	// Firmen und Einstellungen
	// ========================

	@Override
	public List<Firma> getFirmen() throws DMSRuntimeException {
		// The program writes the whole company list into this 500-character output field.
		CobolString liste = text(500);
		try {
			runOk(CobolProgramDefinition.GetFirmen, liste);
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
		// Einträge "nn=Bezeichnung", getrennt durch ";"
		List<Firma> firmen = new ArrayList<>();
		// "1=A;2=B" gives company 1 "A" and company 2 "B". Entries without '=' or starting with
		// '=' are skipped, and a non-numeric number throws NumberFormatException.
		for (String entry : liste.getValue().split(";")) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				Firma firma = new Firma();
				firma.setFirmenNr(Integer.parseInt(entry.substring(0, eq).trim()));
				firma.setBezeichnung(entry.substring(eq + 1).trim());
				firmen.add(firma);
			}
		}
		return firmen;
	}

	@Override
	public FibuType getFibuType(int companyId) throws DMSRuntimeException {
		// An empty or unknown code yields FibuType.NONE through fromCode.
		return FibuType.fromCode(firmaQuery("getFibuTyp", companyId).optString("fibu"));
	}

	private Pair<String, Integer> getCustomerInfo() throws DMSRuntimeException {
		CobolString kunde = text(30);
		CobolString kdnr = text(9);
		try {
			// The first argument is 0, and both outputs come back in the fields. The 9-character
			// customer number is trimmed before parsing, and a parse failure is wrapped like a
			// program error.
			runOk(CobolProgramDefinition.GetCustimerInfo, 0, kunde, kdnr);
			return Pair.with(kunde.getValue(), Integer.parseInt(kdnr.getValue().trim()));
		} catch (CobolRuntimeException | NumberFormatException e) {
			throw new DMSRuntimeException("Die Kundennummer des DMS konnte nicht ermittelt werden", e);
		}
	}

	@Override
	public int getDmsKdnr() throws DMSRuntimeException {
		// With the override enabled, the configured number is used and the DMS is not called at
		// all. getDmsKunde below always asks the DMS.
		if (dmsEngine.isOverrideKeyEnabled()) {
			return Integer.parseInt(dmsEngine.getOverrideKdnr().trim());
		}
		return getCustomerInfo().getValue1();
	}

	@Override
	public String getDmsKunde() throws DMSRuntimeException {
		// Runs the program again on each call and returns only the name part.
		return getCustomerInfo().getValue0();
	}

	@Override
	public JSONArray getHersteller(int companyId) throws DMSRuntimeException, IOException {
		// The whole JSON array of manufacturers must fit into these 8000 characters.
		CobolString antwort = text(8000);
		try {
			runOk(CobolProgramDefinition.GetHersteller, companyId, antwort);
			return new JSONArray(antwort.getValue());
		} catch (CobolRuntimeException | JSONException e) {
			throw new DMSRuntimeException(e);
		}
	}

	@Override
	public JSONObject getParameter(int companyId) throws DMSRuntimeException, IOException {
		// Das Programm schreibt die Parameter nach param<firma>.json im Temporärverzeichnis
		Path file = dmsEngine.getTmpPath().resolve("param" + companyId + ".json");
		try {
			runOk(CobolProgramDefinition.GetParameter, companyId);
			// The program writes the file itself, and it is read as cp1252.
			return new JSONObject(Files.readString(file, Charset.forName("cp1252")));
		} catch (CobolRuntimeException | JSONException e) {
			throw new DMSRuntimeException(e);
		} finally {
			// The file is removed in every case, also after a failed call. An IOException from
			// reading reaches the caller unwrapped.
			Files.deleteIfExists(file);
		}
	}

	@Override
	public int getParameter(int companyId, String parameter, int ifNull) throws DMSRuntimeException, IOException {
		// Runs the program again on each call. A missing key or a JSON null gives ifNull; a value
		// that is not an integer throws JSONException.
		JSONObject parameters = getParameter(companyId);
		return parameters.isNull(parameter) ? ifNull : parameters.getInt(parameter);
	}

	@Override
	public JSONObject getHersteller(int companyId, String code) throws DMSRuntimeException, IOException {
		JSONArray hersteller = getHersteller(companyId);
		for (int i = 0; i < hersteller.length(); i++) {
			JSONObject h = hersteller.getJSONObject(i);
			// Codes are compared trimmed and ignoring case, and the first match wins. A null code
			// never matches, so the result is null.
			if (code != null && code.trim().equalsIgnoreCase(h.optString("code").trim())) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Marke eines Herstellers über seine interne Kennung
	 */
	private static Brand brandOf(JSONObject hersteller) {
		// Without an "interne-kennung" entry there is no brand.
		if (hersteller == null || hersteller.isNull("interne-kennung")) {
			return null;
		}
		for (Brand brand : Brand.values()) {
			// The brand is found by exact string equality of its internal key; no match gives
			// null.
			if (brand.getInternalKey().equals(hersteller.getString("interne-kennung"))) {
				return brand;
			}
		}
		return null;
	}

	@Override
	public Brand getBrandFromHC(int companyId, String code) throws DMSRuntimeException, IOException {
		return brandOf(getHersteller(companyId, code));
	}

	@Override
	public JSONArray findHersteller(int companyId, Brand brand) throws DMSRuntimeException, IOException {
		JSONArray result = new JSONArray();
		JSONArray hersteller = getHersteller(companyId);
		for (int i = 0; i < hersteller.length(); i++) {
			// brandOf gives null for entries without a known brand, so passing brand null collects
			// exactly those entries.
			if (brand == brandOf(hersteller.getJSONObject(i))) {
				result.put(hersteller.getJSONObject(i));
			}
		}
		return result;
	}

	@Override
	public JSONObject getStatusData(int companyId) throws CobolRuntimeException {
		CobolString antwort = text(4000);
		runOk(CobolProgramDefinition.GetStatusData, companyId, antwort);
		try {
			// An empty answer means no status data and yields null instead of a parse error.
			return antwort.getValue().isEmpty() ? null : new JSONObject(antwort.getValue());
		} catch (JSONException e) {
			throw new CobolRuntimeException("Ung\u00fcltige Statusdaten vom DMS", e);
		}
	}

	@Override
	public String getModules(int companyId) throws DMSRuntimeException {
		CobolString module = text(2000);
		try {
			// Here the output field comes before the company number, unlike most other programs.
			runOk(CobolProgramDefinition.GetModules, module, companyId);
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
		return module.getValue();
	}

	@Override
	public boolean isModuleEnabled(int companyId, int MODNr) throws DMSRuntimeException {
		// Ein Zeichen je Modul, beginnend mit Modul 1: "J" = freigeschaltet
		String module = getModules(companyId);
		// One character per module, starting at module 1. For "JNJ", module 3 reads 'J' and is
		// enabled, module 2 is not, and module 0 or 4 lies outside the range and gives false.
		return MODNr >= 1 && MODNr <= module.length() && Character.toUpperCase(module.charAt(MODNr - 1)) == 'J';
	}

	@Override
	public CompanyInformation getCompanyInformation(int companyId) throws DMSRuntimeException {
		JSONObject info = firmaQuery("getFirmeninfo", companyId);
		// An empty email is mapped to null; the other fields are null only when missing.
		return new CompanyInformation(info.optString("name", null), info.optString("name2", null), info.optString("strasse", null),
				info.optString("plz", null), info.optString("ort", null), info.optString("telefon", null),
				info.optString("email", "").isEmpty() ? null : info.getString("email"), info.optString("steuernummer", null),
				info.optString("ustid", null));
	}

	@Override
	public Map<Integer, String> getBelegbezeichnungenWerkstatt(int companyId) throws DMSRuntimeException {
		JSONObject belege = firmaQuery("getBelegbezeichnungen", companyId).getJSONObject("belege");
		Map<Integer, String> result = new HashMap<>();
		for (String key : belege.keySet()) {
			// The JSON keys are document numbers and are parsed as integers; a non-numeric key
			// throws NumberFormatException.
			result.put(Integer.parseInt(key), belege.getString(key));
		}
		return result;
	}

	@Override
	public LoginInfosDto.NachtroutineState releaseNachtroutine(int companyId) throws DMSRuntimeException {
		CobolString status = text(1);
		try {
			runOk(CobolProgramDefinition.Nachfrei, companyId, status);
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
		// "F" means released and "A" means active; every other value, including an empty field,
		// counts as locked.
		switch (status.getValue()) {
		case "F":
			return LoginInfosDto.NachtroutineState.FREIGEGEBEN;
		case "A":
			return LoginInfosDto.NachtroutineState.AKTIV;
		default:
			return LoginInfosDto.NachtroutineState.GESPERRT;
		}
	}

	@Override
	public boolean isWarrantyEnabled(int companyId, WarrantyModule modul) throws DMSRuntimeException {
		JSONArray module = firmaQuery("getGarantie", companyId).getJSONArray("module");
		for (int i = 0; i < module.length(); i++) {
			// Module codes are compared ignoring case, so "ford-ows" also matches FORD_OWS.
			if (modul.getCode().equalsIgnoreCase(module.getString(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public DatenaustauschverwaltungBCM getDatenaustauschverwaltungBCM(int companyId) throws CobolRuntimeException {
		JSONObject bcm = generic(SERVICE_FIRMA, "getDatenaustausch", companyId);
		// Flags the DMS leaves out read as false.
		return new DatenaustauschverwaltungBCM(bcm.optBoolean("komplettpakete"), bcm.optBoolean("arbeitswerte"),
				bcm.optBoolean("teilepreismeldungen"), bcm.optBoolean("vistaOTD"), bcm.optBoolean("vistaOTDWers"),
				bcm.optBoolean("fahrzeugrechnungen"));
	}

	@Override
	public ERechnungSettings getERechnungSettings(int companyId) throws CobolRuntimeException {
		JSONObject settings = generic(SERVICE_FIRMA, "getERechnung", companyId);
		return new ERechnungSettings(settings.optBoolean("aktiv"), settings.optString("format", null));
	}

	// Anmeldung
	// =========

	private static UserRole role(String code) {
		// "S", "A" and "G" select the special roles; any other code, including an empty one, gives
		// UserRole.User.
		switch (code) {
		case "S":
			return UserRole.SuperAdmin;
		case "A":
			return UserRole.Admin;
		case "G":
			return UserRole.Guest;
		default:
			return UserRole.User;
		}
	}

	private static EmployeeDto employee(int companyId, String login, String name, int id) {
		EmployeeDto mitarbeiter = new EmployeeDto();
		mitarbeiter.setId(id);
		mitarbeiter.setCompanyCode(companyId);
		mitarbeiter.setLogin(login);
		mitarbeiter.setFullName(name);
		return mitarbeiter;
	}

	@Override
	public LoginResults login(String username, String password, int company_id, String dmsClientSessionId, int clientPort)
			throws AuthentificationException {
		CobolString antwort = text(4000);
		int status;
		try {
			// run is used instead of runChecked, so the answer is parsed even after a failed login
			// and can supply the DMS message. The port is sent as five digits: 80 becomes "00080".
			status = run(CobolProgramDefinition.Login, company_id, text(3, username), text(20, password), text(20, dmsClientSessionId),
					text(5, String.format("%05d", clientPort)), antwort);
		} catch (CobolRuntimeException e) {
			throw new AuthentificationException("Fehler bei der Anmeldung am DMS", e);
		}
		try {
			JSONObject result = new JSONObject(antwort.getValue());
			// On a non-zero status the DMS "meldung" is thrown, or a fallback text with the
			// status.
			if (status != 0) {
				throw new AuthentificationException(result.optString("meldung", "Anmeldung am DMS abgelehnt (Status " + status + ")"));
			}
			String name = result.getString("name");
			// The display name is required, so a missing "name" ends in the JSONException branch
			// below.
			User user = new DMSUser(username, name, role(result.optString("rolle")), company_id);
			LoginInfosDto infos = new LoginInfosDto();
			infos.setDmsSessionId(result.getString("sitzung"));
			return new LoginResults(user, employee(company_id, username, name, result.optInt("maNr")), infos);
		} catch (JSONException e) {
			// Only JSONException is caught here, so the rejection thrown above reaches the caller
			// unchanged.
			throw new AuthentificationException("Ung\u00fcltige Antwort des DMS bei der Anmeldung (Status " + status + ")", e);
		}
	}

	@Override
	public Pair<User, EmployeeDto> authUser(String username, String password, int companyId) throws AuthentificationException {
		CobolString name = text(35);
		CobolString rolle = text(1);
		int status;
		try {
			status = run(CobolProgramDefinition.Auth, name, text(6, username), text(20, password), rolle, companyId);
		} catch (CobolRuntimeException e) {
			throw new AuthentificationException("Fehler bei der Pr\u00fcfung des Benutzers im DMS", e);
		}
		// Any non-zero status gives the same message, and the program's status is not reported.
		if (status != 0) {
			throw new AuthentificationException("Benutzer oder Passwort falsch");
		}
		// This path has no employee number, so the EmployeeDto always gets id 0.
		return Pair.with(new DMSUser(username, name.getValue(), role(rolle.getValue()), companyId), employee(companyId, username, name.getValue(), 0));
	}

	@Override
	public void logout(int companyId, String sessionId) throws DMSRuntimeException {
		try {
			runOk(CobolProgramDefinition.Logout, companyId, text(20, sessionId), text(256));
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
	}

	@Override
	public Pair<Path, String> deleteLoginUsers() throws CobolRuntimeException {
		// Not tied to a company, so 0 stands in the file name.
		Path file = tmpFile("deleteLoginUsers", 0, ".txt");
		CobolString meldung = text(256);
		runOk(CobolProgramDefinition.DeleteLoginUsers, path(file), meldung);
		return Pair.with(file, meldung.getValue());
	}

	// Werkstatt, Kunden, Fahrzeuge
	// ============================

	@Override
	public Auftrag getAuftrag(int companyId, int id, LocalDate date) throws CobolRuntimeException {
		JSONObject auftrag = generic("Werkstatt::Auftrag", "getAuftrag", companyId, "nummer", id, "datum", date.format(YYYYMMDD));
		// An answer without "nummer" means the order was not found, and null is returned.
		if (!auftrag.has("nummer")) {
			return null;
		}
		return new Auftrag(companyId, auftrag.getInt("nummer"), LocalDate.parse(auftrag.getString("datum"), YYYYMMDD));
	}

	@Override
	public File exportNetconnectionData(int companyId) throws DMSRuntimeException {
		Path file = tmpFile("netconnection", companyId, ".csv");
		try {
			// Status 4 gives null; otherwise the file is returned without checking that it exists.
			int status = runChecked(CobolProgramDefinition.ExportNetconnectionData, new int[] { STATUS_KEINE_DATEN }, companyId, path(file), text(256));
			return status == STATUS_KEINE_DATEN ? null : file.toFile();
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
	}

	@Override
	public Path getVehicles(int companyId, LocalDateTime date) throws CobolRuntimeException, IOException {
		// A null date is sent as "00000000". Status 4 and a missing file both end in an
		// IOException.
		return exportRequired(CobolProgramDefinition.GetCustomerVehicles, companyId, date == null ? "00000000" : date.format(YYYYMMDD), ".json");
	}

	@Override
	public Path getAppointments(int companyId, LocalDateTime date) throws CobolRuntimeException, IOException {
		return exportRequired(CobolProgramDefinition.GetAppointments, companyId, date == null ? "00000000" : date.format(YYYYMMDD), ".csv");
	}

	@Override
	public File getCustomers(int companyId, Date date) throws CobolRuntimeException, IOException {
		return exportRequired(CobolProgramDefinition.GetCustomers, companyId, dateText(date, YYYYMMDD), ".csv").toFile();
	}

	@Override
	public File getProspects(int companyId, Date date) throws CobolRuntimeException, IOException {
		return exportRequired(CobolProgramDefinition.GetProspectes, companyId, dateText(date, YYYYMMDD), ".csv").toFile();
	}

	@Override
	public Path getDeletedRecords(int companyId, Date date) throws CobolRuntimeException, IOException {
		// Unlike the other exports, "no data" returns null here instead of failing.
		return export(CobolProgramDefinition.GetDeletedRecords, companyId, dateText(date, YYYYMMDD), ".csv");
	}

	@Override
	public Pair<File, File> getInvoices(int companyId, Date date) throws CobolRuntimeException, IOException {
		Path kopf = tmpFile("invoices", companyId, ".csv");
		Path positionen = tmpFile("invoicepositions", companyId, ".csv");
		// Both files are returned without checking that the program created them.
		runOk(CobolProgramDefinition.GetInvoices, companyId, text(8, dateText(date, YYYYMMDD)), path(kopf), path(positionen), text(256));
		return Pair.with(kopf.toFile(), positionen.toFile());
	}

	@Override
	public File getSalutationsAddress(int companyId) throws CobolRuntimeException, IOException {
		return exportRequired(CobolProgramDefinition.GetSalutationAddress, companyId, "00000000", ".csv").toFile();
	}

	@Override
	public File getSalutationsLetter(int companyId) throws CobolRuntimeException, IOException {
		return exportRequired(CobolProgramDefinition.GetSalutationLetter, companyId, "00000000", ".csv").toFile();
	}

	private static String art(CustomerType type) {
		return type == CustomerType.PROSPECT ? "I" : "K";
	}

	@Override
	public File getContactPersons(CustomerType addressType, int companyId, Date date) throws CobolRuntimeException, IOException {
		Path file = tmpFile("contactPersons", companyId, ".csv");
		LocalDateTime since = date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		// This program receives only the file name, not the full path, in 40 characters. The time
		// is HHmmss plus "00": 14:05:09 becomes "14050900". A null date sends zeros in both
		// fields.
		runOk(CobolProgramDefinition.GetContactPersons, text(1, art(addressType)), text(40, file.getFileName().toString()), companyId,
				text(8, since == null ? "00000000" : since.format(YYYYMMDD)), text(8, since == null ? "00000000" : since.format(HHMMSS) + "00"));
		return file.toFile();
	}

	@Override
	public Pair<Integer, Integer> createCustomer(CustomerType addressType, int companyId, String lastName, String firstName, String street,
			String zipCode, String city, String phone, Country country, String login) throws CobolRuntimeException {
		// The array is handed to the runtime as the varargs array itself. Slots 10 and 11, which
		// start as 0, are read back afterwards, so they hold whatever the runtime stored there.
		Object[] params = { text(1, art(addressType)), companyId, text(40, lastName), text(40, firstName), text(40, street), text(10, zipCode),
				text(40, city), text(30, phone), text(2, country == null ? "" : country.name()), text(6, login), 0, 0, text(256) };
		runOk(CobolProgramDefinition.CreateCustomer, params);
		return Pair.with((Integer) params[10], (Integer) params[11]);
	}

	@Override
	public int createContactPerson(CustomerType addressType, int companyId, int id, String lastName, String firstName, String street, String zipCode,
			String city, Date birthDate, String phone, String email, Character gender) throws CobolRuntimeException {
		Object[] params = { text(1, art(addressType)), companyId, id, text(40, lastName), text(40, firstName), text(40, street), text(10, zipCode),
				text(40, city), text(8, dateText(birthDate, YYYYMMDD)), text(30, phone), text(60, email), text(1, gender == null ? "" : gender.toString()),
				0, text(256) };
		runOk(CobolProgramDefinition.CreateNewContactPerson, params);
		// Slot 12 is read back after the call; it stays 0 unless the runtime replaced it.
		return (Integer) params[12];
	}

	@Override
	public void updateContactPersons(CustomerType addressType, File file, int companyId, boolean cleanup) throws CobolRuntimeException, IOException {
		// The cleanup flag is sent as "J" or "N".
		runOk(CobolProgramDefinition.ChangeContactPerson, text(1, art(addressType)), path(file.toPath()), companyId, text(1, cleanup ? "J" : "N"),
				text(256));
	}

	@Override
	public void deleteContactPerson(CustomerType addressType, int companyId, int id, int contactPersonId) throws CobolRuntimeException, IOException {
		runOk(CobolProgramDefinition.DeleteContactPerson, text(1, art(addressType)), companyId, id, contactPersonId, text(256));
	}

	@Override
	public void updateProspects(File file, int companyId) throws CobolRuntimeException, IOException {
		runOk(CobolProgramDefinition.ChangeProspect, companyId, path(file.toPath()), text(256));
	}

	@Override
	public void updateCustomers(File file, int companyId) throws CobolRuntimeException, IOException {
		runOk(CobolProgramDefinition.ChangeCustomer, companyId, path(file.toPath()), text(256));
	}

	@Override
	public int convertProspectToCustomer(int companyId, int id, String username) throws CobolRuntimeException, IOException {
		Object[] params = { companyId, id, text(6, username), 0, text(256) };
		runOk(CobolProgramDefinition.ChangeProspectToCustomer, params);
		// Slot 3 is read back after the call, in the same way as in createCustomer.
		return (Integer) params[3];
	}

	@Override
	public JSONArray exportMitarbeiter(int companyId, LocalDateTime timestamp) throws DMSRuntimeException {
		Path file = tmpFile("mitarbeiter", companyId, ".json");
		try {
			runOk(CobolProgramDefinition.ExportMitarbeiter, companyId, text(8, timestamp == null ? "00000000" : timestamp.format(YYYYMMDD)), path(file),
					text(256));
			// The program writes a JSON array to the file, and it is read as cp1252.
			return new JSONArray(Files.readString(file, Charset.forName("cp1252")));
		} catch (CobolRuntimeException | IOException | JSONException e) {
			throw new DMSRuntimeException(e);
		} finally {
			// The file is deleted after reading and also after a failure, so only the parsed array
			// is kept.
			file.toFile().delete();
		}
	}

	// SMS
	// ===

	/**
	 * Termine/Geburtstage: (Datei, Datum ddMMyyyy, Firma, Meldung); 4 = keine Daten
	 */
	private File smsExport(String program, String prefix, int companyId, Date date) throws DMSRuntimeException {
		Path file = tmpFile(prefix, companyId, ".csv");
		try {
			// These programs take the file first, then the date as ddMMyyyy, then the company.
			// Status 4 gives null.
			int status = runChecked(program, new int[] { STATUS_KEINE_DATEN }, path(file), text(8, dateText(date, DDMMYYYY)), companyId, text(256));
			return status == STATUS_KEINE_DATEN ? null : file.toFile();
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
	}

	@Override
	public File exportAppointmentSMSCustomers(int companyId, Date date) throws DMSRuntimeException {
		return smsExport(CobolProgramDefinition.GetTermine, "termine", companyId, date);
	}

	@Override
	public File exportBirthdaySMSCustomers(int companyId, Date date) throws DMSRuntimeException {
		return smsExport(CobolProgramDefinition.GetGeburtstage, "geburtstage", companyId, date);
	}

	@Override
	public void insertSMSLog(int companyId, long connectionId, String phoneNumber, String message, SMSAddressType addressType, int referenceId,
			String displayName, String email, String Url, String action) throws DMSRuntimeException {
		try {
			// The address type is sent as its numeric Satzart value from SMSAddressType.
			runOk(CobolProgramDefinition.SMS_INSERTLOG, companyId, connectionId, text(30, phoneNumber), text(1000, message), addressType.getSatzart(),
					referenceId, text(60, displayName), text(60, email), text(256, Url), text(20, action), text(256));
		} catch (CobolRuntimeException e) {
			throw new DMSRuntimeException(e);
		}
	}

	// Schnittstellen
	// ==============

	@Override
	public Triplet<File, LocalDate, String> toyotaEfa(int companyId, LocalDateTime lastModified) throws CobolRuntimeException, IOException {
		Path file = tmpFile("toyotaEfa", companyId, ".csv");
		CobolString datum = text(8);
		CobolString meldung = text(256);
		runOk(CobolProgramDefinition.TOYOTA_EFA, companyId, text(8, lastModified == null ? "00000000" : lastModified.format(YYYYMMDD)), path(file), datum,
				meldung);
		// A blank date field gives null; otherwise the field must be yyyyMMdd or the parse throws.
		return Triplet.with(file.toFile(), datum.getValue().isBlank() ? null : LocalDate.parse(datum.getValue(), YYYYMMDD), meldung.getValue());
	}

	@Override
	public String vwELSA(int companyId, String tempPath_aeFileNames) throws CobolRuntimeException {
		CobolString antwort = text(256);
		// The 256-character answer field is returned as the program filled it.
		runOk(CobolProgramDefinition.VW_ELSA, companyId, text(256, tempPath_aeFileNames), antwort);
		return antwort.getValue();
	}

	@Override
	public File createCarGateExport(int companyId) throws CobolRuntimeException {
		Path file = tmpFile("cargate", companyId, ".csv");
		runOk(CobolProgramDefinition.CreateCarGateExport, companyId, path(file), text(256));
		return file.toFile();
	}

	@Override
	public File createEsellerExport(int companyId) throws CobolRuntimeException, FileNotFoundException {
		Path file = tmpFile("eseller", companyId, ".csv");
		runOk(CobolProgramDefinition.CreateEsellerExport, companyId, path(file), text(256));
		// This export checks the file and fails when the program created none.
		if (!Files.exists(file)) {
			throw new FileNotFoundException(file.toString());
		}
		return file.toFile();
	}

	private String interfaceCall(String program, String request, int companyId, String data) throws CobolRuntimeException {
		CobolString antwort = text(8000);
		// The request name is sent in 30 characters and the data in 8000. The answer comes back in
		// an 8000-character field.
		runOk(program, text(30, request), companyId, text(8000, data), antwort);
		return antwort.getValue();
	}

	@Override
	public String fiatPrimInterface(int companyId, String request) throws CobolRuntimeException {
		// This interface has no data argument, so an empty field is sent.
		return interfaceCall(CobolProgramDefinition.FIAT_PRIM_INTERFACE, request, companyId, "");
	}

	@Override
	public String fordOnlineServiceBooking(String request, int companyId, String data) throws CobolRuntimeException {
		return interfaceCall(CobolProgramDefinition.FORD_OSB, request, companyId, data);
	}

	@Override
	public String hyundaiWorkshopAutomationCall(String request, int companyId, String data) throws CobolRuntimeException {
		return interfaceCall(CobolProgramDefinition.HYUNDAI_WA_INTERFACE, request, companyId, data);
	}

	/**
	 * Import einer Datei: (Firma, Datei, Meldung)
	 */
	private void importFile(String program, int companyId, String file) throws CobolRuntimeException {
		// Layout shared by several imports: company, file name in 256 characters, message field.
		runOk(program, companyId, text(256, file), text(256));
	}

	@Override
	public void fordCustomerUpdateImport(int companyId, String fileName) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.FORD_XFI_CUSTOMERUPDATE_IMPORT, companyId, fileName);
	}

	@Override
	public void fordEcatImport(int companyId, Path file) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.FORD_ECAT, companyId, file.toString());
	}

	@Override
	public void fordFSA(int companyId, int id, String parameter, boolean flag, String fileName) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.FORD_FSA, companyId, id, text(17, parameter), text(1, flag ? "J" : "N"), text(8000, fileName), text(256));
	}

	@Override
	public void fordLDSImport(int companyId, Path file) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.FORD_LDS, companyId, file.toString());
	}

	@Override
	public void fordNachfasskontakteExport(LocalDateTime since) throws CobolRuntimeException {
		// Not tied to a company. since must be non-null; it is sent as a date plus a time with
		// hundredths set to "00".
		runOk(CobolProgramDefinition.FORD_NACHFASSKONTAKTE, text(8, since.format(YYYYMMDD)), text(8, since.format(HHMMSS) + "00"), text(256));
	}

	@Override
	public void fordOWSImport(int companyId, Path file) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.FORD_OWS, companyId, file.toString());
	}

	@Override
	public void fordVehicleOrderInformation(int companyId, String fileName) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.FORD_VOI, companyId, fileName);
	}

	@Override
	public void fordVMIImport(int companyId, Path file) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.FORD_VMI, companyId, file.toString());
	}

	@Override
	public Pair<Path, Path> irisExport(int companyId, String fileName, char mode) throws CobolRuntimeException {
		CobolString bestand = text(256);
		CobolString veraenderung = text(256);
		runOk(CobolProgramDefinition.IRIS_EXPORT, companyId, text(256, fileName), text(1, String.valueOf(mode)), bestand, veraenderung, text(256));
		// The program returns bare file names, which are resolved against the DMS temporary
		// directory; an empty field gives null for that file.
		return Pair.with(bestand.getValue().isEmpty() ? null : dmsEngine.getTmpPath().resolve(bestand.getValue()),
				veraenderung.getValue().isEmpty() ? null : dmsEngine.getTmpPath().resolve(veraenderung.getValue()));
	}

	@Override
	public void irisImport(int companyId, String fileName, String parameter) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.IRIS_IMPORT, companyId, text(256, fileName), text(256, parameter), text(256));
	}

	private File jlrReport(String program, int companyId, Brand brand, Path file) throws CobolRuntimeException {
		// The brand goes in as its toString value in 20 characters.
		runOk(program, companyId, text(20, brand.toString()), path(file), text(256));
		return file.toFile();
	}

	@Override
	public File jlrRIMGenerateDailyReport(int companyId, Brand brand) throws CobolRuntimeException {
		return jlrReport(CobolProgramDefinition.JLR_RIM_INTERFACE_DAILY_REPORT, companyId, brand, tmpFile("jlrDaily", companyId, ".csv"));
	}

	@Override
	public Pair<File, File> jlrRIMGenerateInitialReport(int companyId, Brand brand) throws CobolRuntimeException {
		Path teile = tmpFile("jlrInitial", companyId, ".csv");
		Path bestand = tmpFile("jlrInitialStock", companyId, ".csv");
		runOk(CobolProgramDefinition.JLR_RIM_INTERFACE_INITIAL_REPORT, companyId, text(20, brand.toString()), path(teile), path(bestand), text(256));
		return Pair.with(teile.toFile(), bestand.toFile());
	}

	@Override
	public File jlrRIMGenerateWeeklyReport(int companyId, Brand brand) throws CobolRuntimeException {
		return jlrReport(CobolProgramDefinition.JLR_RIM_INTERFACE_WEEKLY_REPORT, companyId, brand, tmpFile("jlrWeekly", companyId, ".csv"));
	}

	@Override
	public void jlrRIMImportOrderConfirmation(int companyId, Brand brand, String fileName) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.JLR_RIM_INTERFACE_ORDER_CONFIRMATION, companyId, text(20, brand.toString()), text(256, fileName), text(256));
	}

	@Override
	public String microcatImport(int companyId, String fileName, String parameter) throws CobolRuntimeException {
		CobolString antwort = text(256);
		runOk(CobolProgramDefinition.MICROCAT_INTERFACE, companyId, text(256, fileName), text(256, parameter), antwort);
		return antwort.getValue();
	}

	@Override
	public void print(int companyId, String document, PrintVariation variation, String printer, String parameter1, String parameter2)
			throws CobolRuntimeException {
		runOk(CobolProgramDefinition.PRINT, companyId, text(256, document), text(20, variation.toString()), text(256, printer), text(256, parameter1),
				text(256, parameter2), text(256));
	}

	@Override
	public PSADDCDailyResult psaDDCDaily(int companyId, String parameter1, String parameter2, String parameter3, boolean flag)
			throws CobolRuntimeException, IOException {
		Path file = tmpFile("psaDDC", companyId, ".csv");
		Object[] params = { companyId, text(256, parameter1), text(256, parameter2), text(256, parameter3), text(1, flag ? "J" : "N"), path(file), 0,
				text(256) };
		// Status 4 is accepted. The result then gets no file, together with the number the runtime
		// stored in slot 6.
		int status = runChecked(CobolProgramDefinition.PSA_DDC_DAILY, new int[] { STATUS_KEINE_DATEN }, params);
		return new PSADDCDailyResult(status == STATUS_KEINE_DATEN ? null : file, (Integer) params[6]);
	}

	@Override
	public void psaDDCHistory(int companyId, LocalDate date) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.PSA_DDC_HISTORY, companyId, text(8, date.format(YYYYMMDD)), text(256));
	}

	@Override
	public void psaDDCImport(int companyId, Path file) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.PSA_DDC_IMPORT, companyId, file.toString());
	}

	@Override
	public void psaEDMSImport(int companyId, Path file, String parameter1, String parameter2) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.PSA_EDMS, companyId, path(file), text(256, parameter1), text(256, parameter2), text(256));
	}

	@Override
	public void psaSpeeder(int companyId, Brand brand, char mode) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.PSA_SPEEDER, companyId, text(20, brand.toString()), text(1, String.valueOf(mode)), text(256));
	}

	@Override
	public void resetSystem() throws CobolRuntimeException {
		LOG.info("Setze das Arbeitsverzeichnis der COBOL-Laufzeit zur\u00fcck");
		// Sends the DMS base path as the program's directory argument.
		runOk(CobolProgramDefinition.CHDIR, path(dmsEngine.getBasePath()), text(256));
	}

	@Override
	public void seatAutopart(int companyId, Brand brand, char mode) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.SEAT_AUTOPART, companyId, text(20, brand.toString()), text(1, String.valueOf(mode)), text(256));
	}

	@Override
	public void seatDSMaria(int companyId) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.SEAT_DSMARIA, companyId, text(256));
	}

	@Override
	public void seatSFTP(int companyId, char mode, Path file) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.SEAT_SFTP, companyId, text(1, String.valueOf(mode)), path(file), text(256));
	}

	@Override
	public Pair<File, File> snaponPrism(int companyId, Brand brand, LocalDateTime since) throws CobolRuntimeException, IOException {
		Path teile = tmpFile("prism", companyId, ".csv");
		Path bewegungen = tmpFile("prismMovements", companyId, ".csv");
		// A null since is sent as "00000000". Both files are returned without checking that they
		// exist.
		runOk(CobolProgramDefinition.SNAPON_PRISM, companyId, text(20, brand.toString()), text(8, since == null ? "00000000" : since.format(YYYYMMDD)),
				path(teile), path(bewegungen), text(256));
		return Pair.with(teile.toFile(), bewegungen.toFile());
	}

	@Override
	public void volvoGripImport(int companyId, boolean flag) throws CobolRuntimeException {
		runOk(CobolProgramDefinition.VOLVO_GRIP_IMPORT, companyId, text(1, flag ? "J" : "N"), text(256));
	}

	@Override
	public void volvoVIDA(int companyId, Path file) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.VOLVO_VIDA, companyId, file.toString());
	}

	@Override
	public void vwSAGA(int companyId, String fileName) throws CobolRuntimeException {
		importFile(CobolProgramDefinition.VW_SAGA, companyId, fileName);
	}
}
