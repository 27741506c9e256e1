package de.pridanex.core.dms;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.db.dmsmirror.CustomerType;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.records.DatenaustauschverwaltungBCM;
import de.pridanex.core.dms.records.ERechnungSettings;
import de.pridanex.core.dms.records.PSADDCDailyResult;
import de.pridanex.shared.security.User;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Country;
import de.lanvotix.globals.print.PrintVariation;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;
import de.bravania.shared.entity.werkstatt.Auftrag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Every operation on the DMS goes through this interface. Nearly all methods are scoped to a
 * companyId and report failures as DMSRuntimeException or CobolRuntimeException.
 */
public interface DMSProxy {

	/**
	 * Same signature as DMSEngine.getFirmen.
	 */
	List<Firma> getFirmen() throws DMSRuntimeException;
	/**
	 * Looks up the FibuType for a single company.
	 */
	FibuType getFibuType(int companyId) throws DMSRuntimeException;
	
	
	/**
	 * Ermittelt die Kundennummer des DMS
	 * 
	 * @return Kundennummer
	 * @throws DMSRuntimeException
	 */
	int getDmsKdnr() throws DMSRuntimeException;
	
	
	/**
	 * Ermittelt den Firmenkürzel des Mandanten
	 * 
	 * @return Firmenkürzel
	 */
	public String getDmsKunde() throws DMSRuntimeException;


	
	/**
	 * Beendet eine Sitzung im DMS
	 * 
	 * @param companyId
	 * @param sessionId
	 * @throws DMSRuntimeException
	 */
	void logout(int companyId, String sessionId) throws DMSRuntimeException;
	
	
	/**
	 * Gibt ein Array der in der Datenbank verwendeten Hersteller zurück
	 * 
	 * @param companyId
	 * @return Array der Hersteller
	 * @throws DMSRuntimeException
	 * @throws IOException
	 */
	JSONArray getHersteller(int companyId) throws DMSRuntimeException, IOException;
	
	
	/**
	 * Abfrage der Parameter einer Firma
	 * 
	 * @param companyId
	 * @return Parameter
	 * @throws DMSRuntimeException
	 * @throws IOException 
	 */
	JSONObject getParameter(int companyId) throws DMSRuntimeException, IOException;
	
	
	/**
	 * Abfrage des Parameters <code>parameter</code> der Firma @param companyId
	 * 
	 * @param companyId
	 * @param parameter
	 * @param ifNull
	 * @return Wert des Parameters
	 * @throws DMSRuntimeException
	 * @throws IOException 
	 */
	int getParameter(int companyId, String parameter, int ifNull) throws DMSRuntimeException, IOException;
	
	
	/**
	 * Abfrage des Hersteller-Objektes mit dem key @param code 
	 * 
	 * @param companyId
	 * @param code
	 * @return Hersteller in Form eines JSON-Objektes
	 * @throws DMSRuntimeException
	 * @throws IOException 
	 */
	JSONObject getHersteller(int companyId, String code)  throws DMSRuntimeException, IOException;
	
	
	/**
	 * Abfrage des Marken-Kurzzeichens bei übergebenem HC
	 * 
	 * @param companyId
	 * @param code
	 * @return Marke
	 */
	Brand getBrandFromHC(int companyId, String code) throws DMSRuntimeException, IOException;
	
	
	
	/**
	 * 
	 * Hole Statuszahlen für die Firma
	 * @param companyId 
	 * @return JSONObjekt
	 * @throws CobolRuntimeException
	 */
	JSONObject getStatusData(int companyId) throws CobolRuntimeException;
	
	
	/**
	 * 
	 * Liste der Module der Firma
	 * @param companyId
	 * 
	 */
	String getModules(int companyId) throws DMSRuntimeException;
	
	
	/**
	 * Prüft, ob das Modul für die Firma aktiviert ist
	 * @param companyId
	 * @param MODNr 
	 */
	boolean isModuleEnabled(int companyId, int MODNr) throws DMSRuntimeException;
	
	
	/**
	 * Abfrage der Firmeninformationen
	 * 
	 * @param companyId
	 * @throws DMSRuntimeException
	 */
	CompanyInformation getCompanyInformation(int companyId) throws DMSRuntimeException;
	
	
	/**
	 * 
	 * Belegbezeichnungen der Werkstatt
	 * @param companyId
	 */
	Map<Integer, String> getBelegbezeichnungenWerkstatt(int companyId) throws DMSRuntimeException;
	
	/**
	 * Freigabe der Nachtroutine
	 * 
	 * @param companyId
	 * @return Status der Nachtroutine
	 */
	LoginInfosDto.NachtroutineState releaseNachtroutine(int companyId) throws DMSRuntimeException;
	
	
	/**
	 * Überprüft ob das Garantiemodul für die Firma aktiviert ist
	 * 
	 * @param companyId
	 * @param modul zu überprüfender Garantie-Typ
	 * @return true oder false
	 * @throws DMSRuntimeException
	 */
	boolean isWarrantyEnabled( int companyId, WarrantyModule modul) throws DMSRuntimeException;
	
	
	/**
	 * Gibt die relevanten Logininfos über einen Benutzer zurück
	 * 
	 * @param username
	 * @param password
	 * @param company_id
	 * @param dmsClientSessionId
	 * @param clientPort
	 * @return Loginresults
	 * @throws AuthentificationException
	 */
	LoginResults login(String username, String password, int company_id, String dmsClientSessionId, int clientPort) throws AuthentificationException; 
	
	
	/**
	 * Überprüft Benutzer, Passwort und die Firmen-Id in der entsprechenden DMS-Datenbank 
	 * 
	 * @param companyId
	 * @param username
	 * @param password
	 * @return Benutzer und Mitarbeiter
	 */
	Pair<User, EmployeeDto> authUser(String username, String password, int companyId) throws AuthentificationException; 
	
	
	/**
	 * Fetches an order by company, id and date. The date is part of the lookup alongside the id.
	 */
	Auftrag getAuftrag(int companyId, int id, LocalDate date) throws CobolRuntimeException;
	
	/**
	 * Reads the data exchange settings for the company.
	 */
	public DatenaustauschverwaltungBCM getDatenaustauschverwaltungBCM(int companyId) throws CobolRuntimeException;
	
	/**
	 * Reads the e-invoice settings for the company.
	 */
	public ERechnungSettings getERechnungSettings(int companyId) throws CobolRuntimeException;
	
	
	/**
	 * Exportiert die Netconnection-Daten der Firma
	 * 
	 * @param companyId
	 * @return Datei
	 */
	File exportNetconnectionData(int companyId) throws DMSRuntimeException; 

	
	/**
	 * Sucht die Hersteller zur angegebenen Marke
	 * 
	 * @param companyId
	 * @param brand
	 * @return Hersteller
	 */
	JSONArray findHersteller(int companyId, Brand brand) throws DMSRuntimeException, IOException;


	/**
	 * Exportiert die Fahrzeuge der Firma
	 * 
	 * @param companyId
	 * @param date
	 * @return Datei
	 */
	Path getVehicles(int companyId, LocalDateTime date) throws CobolRuntimeException, IOException;


	/**
	 * Exportiert die Termine der Firma
	 * 
	 * @param companyId
	 * @param date
	 * @return Datei
	 */
	Path getAppointments(int companyId, LocalDateTime date) throws CobolRuntimeException, IOException; 


	/**
	 * Schreibt einen Eintrag ins SMS-Protokoll
	 * 
	 * @param companyId
	 * @param connectionId	 
	 * @param phoneNumber
	 * @param message
	 * @param addressType
	 * @param referenceId
	 * @param displayName
	 * @param email
	 * @param Url
	 * @param action
	 * @throws DMSRuntimeException
	 */
	void insertSMSLog(int companyId, long connectionId, String phoneNumber, String message, SMSAddressType addressType, int referenceId, String displayName, String email, String Url, String action)
			throws DMSRuntimeException;
	
	
	/**
	 * Legt einen neuen Kunden im DMS an
	 * 
	 * @param addressType
	 * @param companyId
	 * @param lastName
	 * @param firstName
	 * @param street
	 * @param zipCode
	 * @param city
	 * @param phone
	 * @param country
	 * @param login
	 * @return Liefert die neuen IDs zurück
	 * @throws CobolRuntimeException
	 */
	Pair<Integer, Integer> createCustomer(CustomerType addressType, int companyId, String lastName, String firstName, String street, String zipCode, String city, String phone, Country country, String login) throws CobolRuntimeException;
	
	
	/**
	 * Legt eine Kontaktadresse am DMS an
	 * 
	 * @param addressType
	 * @param companyId
	 * @param id
	 * @param lastName
	 * @param firstName
	 * @param street
	 * @param zipCode
	 * @param city
	 * @param birthDate
	 * @param phone
	 * @param email
	 * @param gender
	 * @return ContactAddressId
	 */
	public int createContactPerson(CustomerType addressType, int companyId, int id, String lastName, String firstName, String street, String zipCode, String city, Date birthDate, String phone, String email, Character gender) throws CobolRuntimeException;
	
	
	/**
	 * Exportiert die Mitarbeiter der Firma
	 * 
	 * @param companyId
	 * @return MitarbeiterListe
	 */
	JSONArray exportMitarbeiter(int companyId, LocalDateTime timestamp) throws DMSRuntimeException;
	
	
	/**
	 * Exportiert Kontakte/Kunden für Appointment SMS
	 * 
	 * @param companyId
	 * @param date
	 * @throws DMSRuntimeException
	 */
	File exportAppointmentSMSCustomers(int companyId, Date date) throws DMSRuntimeException;
	
	
	/**
	 * Exportiert Kontakte/Kunden für Geburtstags SMS
	 * 
	 * @param companyId
	 * @param date
	 * @throws DMSRuntimeException
	 */
	File exportBirthdaySMSCustomers(int companyId, Date date) throws DMSRuntimeException;
	
	
	/**
	 * Ermittelt die gelöschten Datensätze
	 * 
	 * @param companyId
	 * @param date
	 * @return Datei mit den gelöschten Datensätzen
	 */
	@Nullable
	Path getDeletedRecords(int companyId, @Nullable Date date) throws CobolRuntimeException, IOException;
	
	
	/**
	 * Export aller Kontakte
	 * 
	 * @param addressType
	 * @param companyId
	 * @param date
	 * @return Datei mit den Kontakten
	 */
	File getContactPersons(CustomerType addressType, int companyId, Date date) throws CobolRuntimeException, IOException;
	
	
	/**
	 *  Exportiert Kunden/Kontakte (Rechungsadressen)
	 *	
	 * @param companyId
	 * @param date
	 */
	File getCustomers(int companyId, Date date) throws CobolRuntimeException, IOException;
	
	
	/**
	 * ToyotaEFA Ansprechpartner Daten für das DMS erstellen und Datei zurückliefern
	 * 
	 * @return Liefert Dateinamen zurück
	 * @throws IOException 
	 */
	Triplet<File, LocalDate, String> toyotaEfa(int companyId, LocalDateTime lastModified) throws CobolRuntimeException, IOException;
	
	
	/**
	 * VW ELSA Update
	 * 
	 */
	String vwELSA(int companyId, String tempPath_aeFileNames) throws CobolRuntimeException;
	

	/**
	 * The username must not be null. The returned int is the result of the conversion for the
	 * given id.
	 */
	int convertProspectToCustomer (int companyId, int id, @NonNull String username) throws CobolRuntimeException, IOException;

	
	/**
	 * Aktualisiert Ansprechpartner- Kontakte im DMS
	 * 
	 * @param addressType
	 * @param file
	 * @param companyId
	 * @param cleanup
	 * @throws CobolRuntimeException
	 * @throws IOException
	 */
	void updateContactPersons(CustomerType addressType, File file, int companyId, boolean cleanup) throws CobolRuntimeException, IOException;

    /**
     * Imports prospects for the company from the given file.
     */
    void updateProspects(File file, int companyId) throws CobolRuntimeException, IOException;
    
	/**
	 * Imports customers for the company from the given file.
	 */
	void updateCustomers(File file, int companyId) throws CobolRuntimeException, IOException;


	/**
	 * Builds the export for the company and returns the resulting file.
	 */
	File createCarGateExport(int companyId) throws CobolRuntimeException;

	/**
	 * Can also throw FileNotFoundException in addition to CobolRuntimeException.
	 */
	File createEsellerExport(int companyId) throws CobolRuntimeException, FileNotFoundException;

	/**
	 * Removes one contact person, identified by both id and contactPersonId, for the given address
	 * type.
	 */
	void deleteContactPerson(CustomerType addressType, int companyId, int id, int contactPersonId) throws CobolRuntimeException, IOException;

	/**
	 * Takes no companyId, so it is not scoped to a single company.
	 */
	Pair<Path, String> deleteLoginUsers() throws CobolRuntimeException;

	/**
	 * Takes a request string and returns the response as a string.
	 */
	String fiatPrimInterface(int companyId, String request) throws CobolRuntimeException;

	/**
	 * Imports the named file for the company.
	 */
	void fordCustomerUpdateImport(int companyId, String fileName) throws CobolRuntimeException;

	/**
	 * Imports the given path for the company.
	 */
	void fordEcatImport(int companyId, Path file) throws CobolRuntimeException;

	/**
	 * The flag and the parameter are passed through together with the file name.
	 */
	void fordFSA(int companyId, int id, String parameter, boolean flag, String fileName) throws CobolRuntimeException;

	/**
	 * Imports the given path for the company.
	 */
	void fordLDSImport(int companyId, Path file) throws CobolRuntimeException;

	/**
	 * Takes no companyId. Exports everything since the given timestamp.
	 */
	void fordNachfasskontakteExport(LocalDateTime since) throws CobolRuntimeException;

	/**
	 * Unlike most methods here, the request comes before the companyId in the argument order.
	 */
	String fordOnlineServiceBooking(String request, int companyId, String data) throws CobolRuntimeException;

	/**
	 * Imports the given path for the company.
	 */
	void fordOWSImport(int companyId, Path file) throws CobolRuntimeException;

	/**
	 * Processes the named file for the company.
	 */
	void fordVehicleOrderInformation(int companyId, String fileName) throws CobolRuntimeException;

	/**
	 * Imports the given path for the company.
	 */
	void fordVMIImport(int companyId, Path file) throws CobolRuntimeException;

	/**
	 * Returns two files as a pair.
	 */
	Pair<File, File> getInvoices(int companyId, Date date) throws CobolRuntimeException, IOException;

	/**
	 * Exports prospects for the company, based on the given date.
	 */
	File getProspects(int companyId, Date date) throws CobolRuntimeException, IOException;

	/**
	 * Exports address salutations for the company to a file.
	 */
	File getSalutationsAddress(int companyId) throws CobolRuntimeException, IOException;

	/**
	 * Exports letter salutations for the company to a file.
	 */
	File getSalutationsLetter(int companyId) throws CobolRuntimeException, IOException;

	/**
	 * Unlike most methods here, the request comes before the companyId in the argument order.
	 */
	String hyundaiWorkshopAutomationCall(String request, int companyId, String data) throws CobolRuntimeException;

	/**
	 * The mode character chooses the kind of export. Two paths are returned.
	 */
	Pair<Path, Path> irisExport(int companyId, String fileName, char mode) throws CobolRuntimeException;

	/**
	 * Imports the named file for the company, together with a parameter.
	 */
	void irisImport(int companyId, String fileName, String parameter) throws CobolRuntimeException;

	/**
	 * Builds the daily report for the given brand.
	 */
	File jlrRIMGenerateDailyReport(int companyId, Brand brand) throws CobolRuntimeException;

	/**
	 * The initial report is returned as two files.
	 */
	Pair<File, File> jlrRIMGenerateInitialReport(int companyId, Brand brand) throws CobolRuntimeException;

	/**
	 * Builds the weekly report for the given brand.
	 */
	File jlrRIMGenerateWeeklyReport(int companyId, Brand brand) throws CobolRuntimeException;

	/**
	 * Imports an order confirmation file for the given brand.
	 */
	void jlrRIMImportOrderConfirmation(int companyId, Brand brand, String fileName) throws CobolRuntimeException;

	/**
	 * Imports the named file and returns a result string.
	 */
	String microcatImport(int companyId, String fileName, String parameter) throws CobolRuntimeException;

	/**
	 * Prints the document in the given variation on the named printer.
	 */
	void print(int companyId, String document, PrintVariation variation, String printer, String parameter1, String parameter2) throws CobolRuntimeException;

	/**
	 * Can also throw IOException besides CobolRuntimeException.
	 */
	PSADDCDailyResult psaDDCDaily(int companyId, String parameter1, String parameter2, String parameter3, boolean flag) throws CobolRuntimeException,
			IOException;

	/**
	 * Runs for the given date.
	 */
	void psaDDCHistory(int companyId, LocalDate date) throws CobolRuntimeException;

	/**
	 * Imports the given path for the company.
	 */
	void psaDDCImport(int companyId, Path file) throws CobolRuntimeException;

	/**
	 * Imports the given path for the company, with two parameters.
	 */
	void psaEDMSImport(int companyId, Path file, String parameter1, String parameter2) throws CobolRuntimeException;

	/**
	 * The mode character controls the run for the given brand.
	 */
	void psaSpeeder(int companyId, Brand brand, char mode) throws CobolRuntimeException;

	/**
	 * Takes no companyId, so it acts on the whole system rather than one company.
	 */
	void resetSystem() throws CobolRuntimeException;

	/**
	 * The mode character controls the run for the given brand.
	 */
	void seatAutopart(int companyId, Brand brand, char mode) throws CobolRuntimeException;

	/**
	 * Takes only the companyId.
	 */
	void seatDSMaria(int companyId) throws CobolRuntimeException;

	/**
	 * The mode character controls the run for the given file.
	 */
	void seatSFTP(int companyId, char mode, Path file) throws CobolRuntimeException;

	/**
	 * Returns two files covering the period since the given timestamp.
	 */
	Pair<File, File> snaponPrism(int companyId, Brand brand, LocalDateTime since) throws CobolRuntimeException, IOException;

	/**
	 * The flag is passed through to the import.
	 */
	void volvoGripImport(int companyId, boolean flag) throws CobolRuntimeException;

	/**
	 * Processes the given path for the company.
	 */
	void volvoVIDA(int companyId, Path file) throws CobolRuntimeException;

	/**
	 * Processes the named file for the company.
	 */
	void vwSAGA(int companyId, String fileName) throws CobolRuntimeException;
}
