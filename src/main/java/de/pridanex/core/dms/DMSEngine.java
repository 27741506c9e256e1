package de.pridanex.core.dms;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.dms.cobol.CobolRuntime;
import de.pridanex.core.dms.cobol.acucobol.ACUCobolEngine;
import de.pridanex.core.dms.cobol.iscobol.ISCobolEngine;
import de.pridanex.core.engine.ServerEngine;
import de.lanvotix.globals.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends ServerEngine, so an implementation of this interface is also a server engine.
 */
public interface DMSEngine extends ServerEngine {

	
	// Infos über COBOL Variablen
	// ==========================
	
	/**
	 * Basisverzeichnis Programmverzeichnisse
	 */
	String COBOL_VAR_PROG_BASIS_VERZEICHNIS = "PROG-BASIS-VERZEICHNIS";

	/**
	 * Programmverzeichnis Bilder
	 */
	String COBOL_VAR_PROG_BILDER_VERZEICHNIS = "PROG-BILDER-VERZEICHNIS";

	/**
	 * Programmverzeichnis bin
	 */
	String COBOL_VAR_PROG_BIN_VERZEICHNIS = "PROG-BIN-VERZEICHNIS";

	/**
	 * Programmverzeichnis Layouts
	 */
	String COBOL_VAR_PROG_LLPRO_VERZEICHNIS = "PROG-LLPRO-VERZEICHNIS";

	/**
	 * Programmverzeichnis Pan oder Branche
	 */
	String COBOL_VAR_PROG_PAN_VERZEICHNIS = "PROG-PAN-VERZEICHNIS";
	
	/**
	 * Lokales Basisverzeichnis
	 */
	String COBOL_VAR_LOKAL_BASIS_VERZEICHNIS = "LOKAL-BASIS-VERZEICHNIS";

	/**
	 * Lokales Datenverzeichnis
	 */
	String COBOL_VAR_LOKAL_DATEN_VERZEICHNIS = "LOKAL-DATEN-VERZEICHNIS";

	/**
	 * Lokales Layoutverzeichnis
	 */
	String COBOL_VAR_LOKAL_LLPRO_VERZEICHNIS = "LOKAL-LLPRO-VERZEICHNIS";

	/**
	 * Lokales Layoutverzeichnis 2
	 */
	String COBOL_VAR_LOKAL_LL_VERZEICHNIS = "LOKAL-LL-VERZEICHNIS";

	/**
	 * Lokales Dokumentationsverzeichnis
	 */
	String COBOL_VAR_LOKAL_DOKU_VERZEICHNIS = "LOKAL-DOKU-VERZEICHNIS";
	
	/**
	 * Lokales Kundenverzeichnis
	 */
	String COBOL_VAR_LOKAL_KUND_VERZEICHNIS = "LOKAL-KUND-VERZEICHNIS";

	/**
	 * Lokales KFZ-Verzeichnis
	 */
	String COBOL_VAR_LOKAL_KFZ_VERZEICHNIS = "LOKAL-KFZ-VERZEICHNIS";

	/**
	 * Lokales Fotoverzeichnis
	 */
	String COBOL_VAR_LOKAL_FOTOS_VERZEICHNIS = "LOKAL-FOTOS-VERZEICHNIS";

	/**
	 * Lokales Temporärverzeichnis
	 */
	String COBOL_VAR_LOKAL_TEMP_VERZEICHNIS = "LOKAL-TEMP-VERZEICHNIS";

	/**
	 * Lokales Transferverzeichnis
	 */
	String COBOL_VAR_LOKAL_TRANSFER_VERZEICHNIS = "LOKAL-TRANSFER-VERZEICHNIS";

	/**
	 * Lokales Bildverzeichnis
	 */
	String COBOL_VAR_LOKAL_BILDER_VERZEICHNIS = "LOKAL-BILDER-VERZEICHNIS";
	
	
	
	/**
	 * Interface, das über Änderungen in der Konfiguration der firmenübergreifenden Nutzung von Daten benachrichtigt
	 */
	interface CompanyJointlyDataConfigurationListener {
		/**
		 * Receives both the old and the new configuration so a listener can work out what changed
		 * for the given company.
		 */
		void companyJointlyDataConfigurationChanged(int companyId, CompanyJointlyData oldConfig, CompanyJointlyData newConfig);
	}
	
	
	
	/**
	 * Neuen Listener für Änderungen der firmenübergreifenden Nutzung von Daten registrieren
	 * @param listener
	 */
	void addCompanyJointlyDataConfigurationListener(CompanyJointlyDataConfigurationListener listener);

	/**
	 * Listener für Änderungen der firmenübergreifenden Nutzung von Daten löschen
	 * @param listener
	 */
	void removeCompanyJointlyDataConfigurationListener(CompanyJointlyDataConfigurationListener listener);
	

	/**
	 * Neuen DMSUpdateListener registrieren
	 * @param listener
	 */
	void addDMSUpdateListener(DMSUpdateListener listener);

	/**
	 * DMSUpdateListener löschen
	 * @param listener
	 */
	void removeDMSUpdateListener(DMSUpdateListener listener);

	/**
	 * Passes the event on to the registered DMSUpdateListeners.
	 */
	void fireDMSUpdatedInstalled(DMSUpdateListener.DMSUpdateEvent event);

	/**
	 * Globale COBOL-Variablen in Pfad ersetzen
	 * @param path
	 * @return
	 */
	String replaceCobolVariables(String path);

	/**
	 * COBOL-Firmen-Variablen im angegebenen Pfad ersetzen
	 * @param companyId
	 * @param path			Pfad
	 * @return
	 */
	String replaceCompanyCobolVariables(int companyId, String path);
	
	/**
	 * Globale und Firmen-COBOL-Variablen in Pfad ersetzen
	 * @param companyId
	 * @param path			Pfad
	 * @return
	 */
	String replaceCobolVariables(int companyId, String path);



	/**
	 * Environment checks. They decide which of the two engine getters below can return an engine.
	 */
	boolean isACUEnvironment();
	boolean isISEnvironment();
	CobolRuntime getCobolRuntime();
	
	/**
	 * By default this throws. Only an implementation for an ACU environment overrides it to return
	 * an engine, so check isACUEnvironment first.
	 */
	default ACUCobolEngine getACUCobolEngine() throws DMSRuntimeException{
		throw new DMSRuntimeException("Not an ACU Cobol Environment");
	}

	/**
	 * By default this throws. Only an implementation for an ISCobol environment overrides it to
	 * return an engine, so check isISEnvironment first.
	 */
	default ISCobolEngine getISCobolEngine() throws DMSRuntimeException{
		throw new DMSRuntimeException("Not an ISCobol Environment");
	}

	@Override
	String getEngineName();
	/**
	 * Can throw DMSRuntimeException, unlike the file IO proxy and message receiver getters, which
	 * declare no exception.
	 */
	DMSProxy getDmsProxy() throws DMSRuntimeException;
	FileIOProxy getFileIOProxy();
	GenericDMSMessageReceiver getGenericMessageReceiver();

	
	// Infos zu Password-Override
	boolean isOverrideKeyEnabled();
	/**
	 * Belongs to the password override. Look at isOverrideKeyEnabled before relying on this value.
	 */
	String getOverrideKdnr();	
	String getOverrideKey();



	/**
	 * DMS-Basisverzeichnis
	 * @return Verzeichnis
	 */
	File getDmsBasePath();

	/**
	 * DMS-Basisverzeichnis
	 * @return Verzeichnis
	 */
	Path getBasePath();


	/**
	 * Verzeichnis, in dem die Transferinterfaces liegen
	 */
	Path getTransferInterfacesPath();


	/**
	 * Verzeichnis, das für den Transfer verwendet wird
	 * 
	 */
	Path getTransferDataPath();


	/**
	 * Verzeichnis, in dem die Transferinterfaces für die angegebene Firma liegen
	 */
	Path getTransferInterfacesPath(int companyId);


	/**
	 * Verzeichnis, das für den Transfer der angegebenen Firma verwendet wird
	 */
	Path getTransferDataPath(int companyId);



	// Varianten mit short-Firmennummer

	/**
	 * Verzeichnis, in dem die Transferinterfaces für die angegebene Firma liegen
	 */
	Path getTransferInterfacesPath(short companyId);

	/**
	 * Verzeichnis, das für den Transfer der angegebenen Firma verwendet wird
	 */
	Path getTransferDataPath(short companyId);




	/**
	 * DMS-Temporärverzeichnis
	 * @return Verzeichnis
	 */
	File getDmsTmpPath();
	
	/**
	 * Temporäres Verzeichnis
	 * @return tmpPath
	 */
	Path getTmpPath();
	

	/**
	 * Programm-Verzeichnis 
	 * @return
	 */
	Path getDmsBinPath();
	
	
	/**
	 * DMS-Bibliotheks-Verzeichnis
	 * @return Verzeichnis
	 */
	File getDmsLibPath();

	
	/**
	 * DMS-Dokumenten-Verzeichnis
	 * @return Verzeichnis
	 */
	File getDmsDokumentPath();
	
	/**
	 * DMS-Dokumenten-Verzeichnis
	 */
	Path getDokumentPath();
	

	/**
	 * DMS-Daten-Verzeichnis
	 * @return Verzeichnis
	 */
	File getDmsDatenPath();
	
	/**
	 * CPS Basispfad
	 */
	Path getCpsBasePath();
	
	
	/**
	 * CTREE BIN Pfad
	 */
	Path getCtreeBinPath();

	/**
	 * Verzeichnis mit den Datendateien
	 * @return
	 */
	Path getDatenPath();
	

	/**
	 * Konfigurationsverzeichnis
	 */
	Path getDmsConfigPath();
	
	
	/**
	 * Version der Datenbank
	 * @return Version
	 */
	Version getDmsVersion();
	
	/**
	 * Version des Clients
	 * 
	 * @return Version
	 * @throws IOException
	 */
	public Version getClientVersion() throws IOException;

	
	/**
	 * Setzt in der Datenbank die angegebene Version
	 * 
	 * @param version
	 * @throws IOException
	 */
	void setDmsVersion(Version version) throws IOException;
	

	/**
	 * Prüft die DMS-Pfade
	 * @return
	 */
	boolean isDmsPathValid();
	
	
	/**
	 * Returns a boolean and declares no exception, so it can be used as a check before calls that
	 * throw DMSRuntimeException.
	 */
	boolean isFirmaExistent(int companyId);

	
	/**
	 * Reports the state of the DMS lock that requestDMSLock sets and releaseDMSLock removes.
	 */
	boolean isLocked();

	
	/**
	 * Liste der Firmen aus der Konfigurationsdatei
	 * @return Liste der Firmen
	 */
	List<Firma> getFirmen() throws DMSRuntimeException;

	
	/**
	 * Hashtable der Firmen aus der Konfigurationsdatei
	 * @return Hashtable der Firmen
	 */
	Map<Integer, Firma> getFirmenHash() throws DMSRuntimeException;
	
	
	/**
	 * Firma 
	 * @param companyId
	 * 
	 */
	Firma getFirma(int companyId) throws DMSRuntimeException;
	

	/**
	 * Information über Firma mit der angegebenen Kennnummer
	 * @param companyId
	 * @return Information
	 */
	CompanyInformation getCompanyInformation(int companyId)	throws DMSRuntimeException;

	/**
	 * Erzeugt oder aktualisiert den DMS Lock unter Angabe eines Grunds.
	 *
	 * @param info Grund des Locks, z. B. "update <uuid>"; er steht in der Lock-Datei
	 * @throws LockException 
	 */
	void requestDMSLock(String info) throws LockException;

	/**
	 * Lock löschen
	 */
	void releaseDMSLock();
	
	/**
	 * Returns the data sharing configuration for the company. This is the kind of object that
	 * configuration change listeners receive as old and new values.
	 */
	CompanyJointlyData getCompanyJointlyDataForCompany(int companyId) throws CompanyJointlyDataException;

	/**
	 * Ermittelt für eine Firma, für welche anderen Firmen es die Daten dieser Firma in deren Datenbank verwaltet
	 * @throws CompanyJointlyDataException 
	 */
	Set<Integer> getCompaniesUsingDataFromCompany(int companyId) throws CompanyJointlyDataException;

	/**
	 * Ermittelt für eine Datenbank eines bestimmten DataType's, welche Firmen in dieser Datenbank Daten speichern
	 * @throws CompanyJointlyDataException 
	 */
	Set<Short> getCompaniesUsingDataFromCompany(short company, DataType dataType) throws CompanyJointlyDataException;

	/**
	 * Gibt für eine Firma alle anderen Firmen zurück, die für den angegebenen DataType dieselben Daten wie diese Firma
	 * in deren Datenbank verwalten
	 * @throws CompanyJointlyDataException 
	 */
	Set<Integer> getCompaniesUsingSameDataAs(int companyId, DataType dataType) throws CompanyJointlyDataException;

}
