/*
 * Connects the server to a COBOL-based DMS installation and manages its paths, runtime settings,
 * company data and exclusive lock. The constructor resolves and checks the directory tree below
 * the configured dms.path, reads the binary version file and builds the %NAME% path map used for
 * placeholder replacement. initEngine then sets JVM-wide ISCobol system properties, proves the
 * c-tree connection by reading one PPMO record and loads override credentials; startEngine
 * registers the generic message receiver and the Hibernate classes. The company list and the
 * company data-sharing configuration come lazily from the proxy and the COBOL engine and are
 * cached in fields; the sharing configuration is also stored as JSON in the database
 * configuration, and listeners are told about every company whose settings changed. The expected
 * order is constructor, initEngine, startEngine, startEngineDelayed, and getDmsProxy and
 * getFileIOProxy refuse to work before INITIALIZED.
 */
package de.pridanex.core.dms.cobol.iscobol;

import com.iscobol.rts.IscobolRuntimeException;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.LockContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerStarter;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.dms.CompanyInformation;
import de.pridanex.core.dms.CompanyJointlyData;
import de.pridanex.core.dms.CompanyJointlyDataException;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.DMSUpdateListener;
import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.FileIOProxy;
import de.pridanex.core.dms.GenericDMSMessageReceiver;
import de.pridanex.core.dms.LockException;
import de.pridanex.core.dms.WeeklyCleanupTask;
import de.pridanex.core.dms.cobol.CobolRuntime;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.iscobol.files.SystemFiles;
import de.pridanex.core.dms.cobol.iscobol.io.FileFactory;
import de.pridanex.core.dms.cobol.iscobol.io.FileHandle;
import de.pridanex.core.dms.cobol.iscobol.io.OpenMode;
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.utils.NativeLibs;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.ExecutionResult;
import de.renvofen.commons.crypt.CrypterException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.globals.Version;
import de.lanvotix.j2c.io.FileException;
import de.lanvotix.j2c.io.PpmoFile;
import de.lanvotix.j2c.io.PpmoRec;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die DMSEngine. Sie nimmt zum einen die Konfiguration des DMS auf,
 * kümmert sich zum anderen aber um die Kommunikation mit dem DMS.
 */
public class ISCobolDMSEngine extends AbstractServerEngine implements ConfigurationListener, DMSEngine {

	/** Der Logger */
	private static final Logger LOG = LoggerFactory.getLogger(ISCobolDMSEngine.class);
	
	/**
	 * Names replaced by replaceCobolVariables. Each name needs an entry in cobolPathVariables, and
	 * buildCobolPathVariables supplies one for every name in this set.
	 */
	public static final Set<String> CobolPathVariablesNames;
	/**
	 * Company-scoped names, which replaceCompanyCobolVariables resolves one level deeper with the
	 * company number as a subdirectory.
	 */
	public static final Set<String> CobolCompanyPathVariablesNames;
	
	public static final String DMS_COBOL_CONFIG = "CBLCONFI";
	/**
	 * Of these file names, only this one is read within this class: checkSP2Configuration looks
	 * for it directly below the DMS base path and may rewrite it.
	 */
	public static final String DMS_SP2_CONFIG = "sp2.cfg";
	public static final String DMS_QPR_CONFIG = "qpr.cfg";
	public static final String PRIDANEX_COBOL_CONFIG = "srv-conf.cfg";
	public static final String PRIDANEX_QPR_CONFIG = "srv-qpr.cfg";
	public static final String PRIDANEX_SP2_CONFIG = "srv-sp2.cfg";
	
	/**
	 * Binary file below the DMS base path holding six big-endian ints that checkDMSPaths reads
	 * into currentVersion.
	 */
	private static final String VERSION_FILE = "version.dat";
	/**
	 * Key under which the sharing configuration of all companies is stored as one JSON string in
	 * the database configuration.
	 */
	private static final String PARAM_SETTINGS = "dms.DMSEngine#companyJointlyDataConfiguration";
	
	/**
	 * Flag names copied as booleans from the COBOL response into a company's JSON config when that
	 * company refers to another company without a separate address file.
	 */
	private static final Set<String> dataTypes = new HashSet<>();
	static {
		dataTypes.add("gemeinsameKundenDaten");
		dataTypes.add("gemeinsameFahrzeugDaten");
		dataTypes.add("gemeinsameInteressenten");
		dataTypes.add("gemeinsameMietWagen");
		dataTypes.add("gemeinsameTabellen");
		dataTypes.add("gemeinsameHerstellerCodes");
		dataTypes.add("gemeinsameTexte");
		dataTypes.add("gemeinsameArbeitswerte");
		dataTypes.add("gemeinsameMitarbeiter");
		dataTypes.add("gemeinsameTeileStammDaten");
		dataTypes.add("gemeinsameFibuUebergabe");
		dataTypes.add("gemeinsameReifenLager");
		dataTypes.add("gemeinsameRabattGruppen");
		
		// The same local variable is reused for both sets. Each set is wrapped unmodifiable, so
		// the public constants cannot be changed by callers.
		HashSet<String> variableNames = new HashSet<>();
		variableNames.add("PROG-BASIS-VERZEICHNIS");
		variableNames.add("PROG-BILDER-VERZEICHNIS");
		variableNames.add("PROG-BIN-VERZEICHNIS");
		variableNames.add("PROG-LLPRO-VERZEICHNIS");
		variableNames.add("PROG-PAN-VERZEICHNIS");
		variableNames.add("LOKAL-BASIS-VERZEICHNIS");
		variableNames.add("LOKAL-DATEN-VERZEICHNIS");
		variableNames.add("LOKAL-LLPRO-VERZEICHNIS");
		variableNames.add("LOKAL-LL-VERZEICHNIS");
		variableNames.add("LOKAL-DOKU-VERZEICHNIS");
		variableNames.add("LOKAL-FOTOS-VERZEICHNIS");
		variableNames.add("LOKAL-TEMP-VERZEICHNIS");
		variableNames.add("LOKAL-TRANSFER-VERZEICHNIS");
		variableNames.add("LOKAL-BILDER-VERZEICHNIS");
		CobolPathVariablesNames = Collections.unmodifiableSet(variableNames);
		
		variableNames = new HashSet<>();
		// Only these two names get the company-number subdirectory appended, e.g. company 3 yields
		// ".../dokumente/kunden/3".
		variableNames.add("LOKAL-KUND-VERZEICHNIS");
		variableNames.add("LOKAL-KFZ-VERZEICHNIS");
		CobolCompanyPathVariablesNames = Collections.unmodifiableSet(variableNames);
	}
	
	/**
	 * Prueft, ob der angegebene Pfad ein gültiger DMS-Pfad ist.
	 */
	public static boolean ValidatePath(String basePath) {
		// A path is accepted only when the base, its tmp and its dokument subdirectories all exist
		// as writable directories. Unlike checkDMSPaths, this looks for dokument directly below
		// the base path.
		File dmsBasePath = new File(basePath);
		if (!checkDirectory(dmsBasePath)) {
			return false;
		}
		
		File dmsTmpPath = new File(dmsBasePath, "tmp");
		if (!checkDirectory(dmsTmpPath)) {
			return false;
		}
		
		File dmsDokumentPath = new File(dmsBasePath, "dokument");
		if (!checkDirectory(dmsDokumentPath)) {
			return false;
		}
		
		return true;
	}
	
	private ServerContext serverContext;
	private ISCobolEngine cobolEngine;
	private DMSProxy dmsProxy;
	private FileIOProxy fileIOProxy;
	
	/** Der Basispfad zum DMS */
	private File dmsBasePath;
	/** Der Basis bin Pfad zum DMS */
	private File dmsBinPath;
	/** Der Basis lib Pfad zum DMS */
	private File dmsLibPath;
	/** Der Basis tmp Pfad zum DMS */
	private File dmsTmpPath;
	/** Der Basis config Pfad zum DMS */
	private File dmsConfigPath;
	/** Der Basis Dokument-Pfad zum DMS */
	private File dmsDokumentPath;
	/** Der CPS-Basispfad */
	private Path cpsBasePath;
	/** Der Datenpfad unterhalb des CPS-Basis Pfads */
	private Path dataBasePath;
	/** Der c-tree Datenpfad unterhalb des CPS-Basis Pfads */
	private Path ctreeDataPath;
	/** Der c-tree Verzeichnis-Pfad unterhalb des CPS-Basis Pfads */
	private Path ctreeBinPath;
	
	/**
	 * Becomes true only when checkDMSPaths finishes every step without setting localError.
	 * requestDMSLock and the weekly cleanup registration depend on it.
	 */
	private boolean dmsPathValid = false;
	/**
	 * Non-null only while this engine owns the .lock file it created in requestDMSLock.
	 * releaseDMSLock deletes that file and clears the field.
	 */
	private File dmsLock;
	
	private GenericDMSMessageReceiver genericMessageReceiver;
	
	/**
	 * Filled by initEngine from dms.kdnrkey.override, dms.kdnr and dms.key. The getters return
	 * false or null until then.
	 */
	private boolean overrideKeyEnabled = false;
	private String overrideKdnr = null;
	private String overrideKey = null;
	
	/** Zwischengespeicherte Liste der Firmen */
	private List<Firma> firmen;
	/**
	 * Built once from firmen and then cached; neither cache is ever reset, so later changes to the
	 * company list are not seen.
	 */
	private Map<Integer, Firma> firmenHash;
	/**
	 * Time of the last successful sharing refresh. It is only read when _companyJointlyData is
	 * non-null, and both are set together.
	 */
	private LocalDateTime _companyJointlyDataLastSynchronisation;
	/**
	 * Cache of the sharing configuration by company number. It stays null until the first
	 * successful refresh in getCompanyJointlyDataConfiguration.
	 */
	private Map<Integer, CompanyJointlyData> _companyJointlyData = null;
	
	/** Die aus der Datei version.dat gelesene DMS-Version */
	private Version currentVersion;
	private Version currentDataVersion;
	
	/**
	 * Copy-on-write lists let listeners be added or removed while an event is being dispatched,
	 * without breaking the iteration.
	 */
	private List<DMSEngine.CompanyJointlyDataConfigurationListener> companyJointlyDataConfigurationListeners = new CopyOnWriteArrayList<>();
	private List<DMSUpdateListener> dmsUpdateListeners = new CopyOnWriteArrayList<>();
	
	private BasicISCobolSettings basicSettings;
	
	/**
	 * Filled by buildCobolPathVariables. It stays empty when checkDMSPaths returns before that
	 * step, and the replace methods depend on its entries.
	 */
	private Map<String, Path> cobolPathVariables = new HashMap<>();
	
	/**
	 * Die DMSEngine. Sie nimmt zum einen die Konfiguration des DMS auf,
	 * kümmert sich zum anderen aber um die Kommunikation mit dem DMS.
	 * 
	 * @throws EngineException
	 */
	public ISCobolDMSEngine(ServerContext serverContext) throws EngineException {
		// checkDMSPaths runs before any collaborator is created, so the proxies find the path
		// fields already set. It throws EngineException when version.dat cannot be read, which
		// aborts construction.
		this.serverContext = serverContext;
		checkDMSPaths();
		
		this.cobolEngine = new ISCobolEngine(serverContext);
		this.basicSettings = new BasicISCobolSettings();
		this.genericMessageReceiver = new GenericDMSMessageReceiver(serverContext, this);
		
		this.dmsProxy = new ISCobolProxy(serverContext, this);
		this.fileIOProxy = new ISCobolFileIOProxy(serverContext, this);
		// The SP2 configuration is checked again after every installed DMS update, in addition to
		// the check in startEngine.
		this.addDMSUpdateListener(e -> checkSP2Configuration());
		
		serverContext.addConfigListener(this);
		// CREATED is set only after the config listener is registered and every collaborator has
		// been built.
		setEngineState(EngineState.CREATED);
	}
	
	@Override
	public void addCompanyJointlyDataConfigurationListener(
			CompanyJointlyDataConfigurationListener listener) {
		// Duplicates are detected by identity (==), so the same instance is added once. Removal
		// uses List.remove, which compares with equals.
		boolean isAlreadyRegistered = false;
		for (CompanyJointlyDataConfigurationListener l : this.companyJointlyDataConfigurationListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			this.companyJointlyDataConfigurationListeners.add(listener);
		}
	}
	
	@Override
	public void removeCompanyJointlyDataConfigurationListener(
			CompanyJointlyDataConfigurationListener listener) {
		this.companyJointlyDataConfigurationListeners.remove(listener);
	}
	
	@Override
	public void addDMSUpdateListener(DMSUpdateListener listener) {
		boolean isAlreadyRegistered = false;
		for (DMSUpdateListener l : this.dmsUpdateListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			this.dmsUpdateListeners.add(listener);
		}
	}
	
	@Override
	public void removeDMSUpdateListener(DMSUpdateListener listener) {
		this.dmsUpdateListeners.remove(listener);
	}
	
	@Override
	public void fireDMSUpdatedInstalled(DMSUpdateListener.DMSUpdateEvent event) {
		// Listeners are called in registration order on the caller's thread. An exception from one
		// listener stops the delivery to the rest.
		for (DMSUpdateListener l : this.dmsUpdateListeners) {
			l.dmsUpdateInstalled(event);
		}
	}
	
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Only test results are set here. A valid dms.path change needs a restart; a target that
		// is missing or is not a directory is marked as an error.
		ConfigurationChangeEntry entry = event.getConfigurationChangeEntry("dms.path");
		if (entry.hasChanged()) {
			File dst = new File(entry.getNewValue().getString());
			if (dst.exists()) {
				if (dst.isDirectory()) {
					entry.setTestResult(Result.RestartRequired);
				} else {
					entry.setTestResult(Result.Error, "Ziel ist kein Verzeichnis");
				}
			} else {
				entry.setTestResult(Result.Error, "Ziel existiert nicht");
			}
		} else {
			entry.setTestResult(Result.Ok);
		}
		
		// From here on, entry refers to dms.kdnrkey.override, so the check below uses the new
		// value of the override flag.
		entry = event.getConfigurationChangeEntry("dms.kdnrkey.override");
		if (entry.hasChanged()) {
			entry.setTestResult(Result.RestartRequired);
		} else {
			entry.setTestResult(Result.Ok);
		}
		
		// With the override on, customer number and key are validated separately. With it off,
		// both are marked Ok whatever they contain.
		if (entry.getNewValue().getBoolean()) {
			entry = event.getConfigurationChangeEntry("dms.kdnr");
			
			if (entry.hasChanged()) {
				entry.setTestResult(Result.RestartRequired);
				
				// An empty or null customer number replaces the RestartRequired result set just
				// before with an error.
				if (entry.getNewValue().getString() == null || "".equals(entry.getNewValue().getString())) {
					entry.setTestResult(Result.Error, "Keine Kundennummer angegeben");
				}
				
			} else {
				entry.setTestResult(Result.Ok);
			}

			
			entry = event.getConfigurationChangeEntry("dms.key");
			
			if (entry.hasChanged()) {
				if (entry.getNewValue().isNotEmpty()) {
					entry.setTestResult(Result.RestartRequired);
				} else {
					entry.setTestResult(Result.Error, "Kein Passwort angegeben");
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
		} else {
			event.setOkTestResults("dms.kdnr", "dms.key");
		}
	}
	
	/**
	 * Prueft, ob der angegebene DMS-Pfad gueltig ist und konfiguriert ihn.
	 * 
	 */
	private void checkDMSPaths() throws EngineException {
		// localError collects problems that still let the constructor finish. A missing dms.path
		// or an unwritable base returns early, so every path field stays null and dmsPathValid
		// stays false.
		boolean localError = false;
		String basePath = serverContext.getServerConfig().getString("dms.path");
		if (basePath == null || "".equals(basePath)) {
			LOG.warn("Es wurde noch kein DMS-Basispfad konfiguiert");
			return;
		}
		
		File dmsBasePath = new File(basePath);
		if (!checkDirectory(dmsBasePath)) {
			LOG.error("Angegebener DMS-Basispfad nicht beschreibbar: " + dmsBasePath.getAbsolutePath());
			return;
		}
		
		this.dmsBasePath = dmsBasePath;
		LoggerUtils.debug(LOG, "DMS Basispfad konfiguriert nach {0}", dmsBasePath.getAbsolutePath());
		
		File dmsBinPath = new File(dmsBasePath, "bin");
		if (checkDirectory(dmsBinPath)) {
			this.dmsBinPath = dmsBinPath;
			LoggerUtils.debug(LOG, "DMS Binpfad konfiguriert nach {0}", dmsBinPath.getAbsolutePath());
			
		} else {
			LOG.error("Angegebener DMS-Binpfad nicht beschreibbar: " + dmsBinPath.getAbsolutePath());
			localError = true;
		}
		
		File dmsLibPath = new File(dmsBasePath, "lib");
		if (checkDirectory(dmsLibPath)) {
			this.dmsLibPath = dmsLibPath;
			LoggerUtils.debug(LOG, "DMS Libraries-Pfad konfiguriert nach {0}", dmsLibPath.getAbsolutePath());
		} else {
			LOG.error("Angegebener DMS Libraries-Pfad nicht beschreibbar: " + dmsLibPath.getAbsolutePath());
			localError = true;
		}
		
		// The CPS base is two levels above the DMS base, e.g. dms.path /cps/product/kfz3000 gives
		// /cps. A base path with fewer than two parent levels makes getParent return null here.
		this.cpsBasePath = dmsBasePath.toPath().getParent().getParent();
		if (!Files.exists(cpsBasePath)) {
			LOG.error("CPS-Basispfad nicht gefunden: " + cpsBasePath.toAbsolutePath().toString());
			localError = true;
		}
		
		this.dataBasePath = cpsBasePath.resolve("data");
		if (!Files.exists(dataBasePath)) {
			LOG.error("DATA-Pfad nicht gefunden: " + dataBasePath.toAbsolutePath().toString());
			localError = true;
		}
		
		// The c-tree paths are only checked for existence, not for writability.
		this.ctreeDataPath = cpsBasePath.resolve("db").resolve("data").resolve("ctree").resolve("data");
		if (!Files.exists(ctreeDataPath)) {
			LOG.error("c-tree Daten-Pfad nicht gefunden: " + ctreeDataPath.toAbsolutePath().toString());
			localError = true;
		}
		
		this.ctreeBinPath = cpsBasePath.resolve("db").resolve("program").resolve("c-treeRTG v3.0.2");
		if (!Files.exists(ctreeBinPath)) {
			LOG.error("c-tree Binary-Pfad nicht gefunden: " + ctreeBinPath.toAbsolutePath().toString());
			localError = true;
		}
		
		File dmsTmpPath = new File(dmsBasePath, "tmp");
		if (checkDirectory(dmsTmpPath)) {
			this.dmsTmpPath = dmsTmpPath;
			LoggerUtils.debug(LOG, "DMS Temppfad konfiguriert nach {0}", dmsTmpPath.getAbsolutePath());
		} else {
			LOG.error("Angegebener DMS-Tmppfad nicht beschreibbar: " + dmsTmpPath.getAbsolutePath());
			localError = true;
		}
		
		// Unlike tmp, bin and lib, the document directory is looked up below the data path:
		// /cps/data/kfz3000/dokument.
		File dmsDokumentPath = this.dataBasePath.resolve("kfz3000").resolve("dokument").toFile();
		if (checkDirectory(dmsDokumentPath)) {
			this.dmsDokumentPath = dmsDokumentPath;
			LoggerUtils.debug(LOG, "DMS Dokumentpfad konfiguriert nach {0}", dmsDokumentPath.getAbsolutePath());
		} else {
			LOG.error("Angegebener DMS-Dokumentpfad nicht beschreibbar: " + dmsDokumentPath.getAbsolutePath());
			localError = true;
		}
		
		File dmsConfigPath = new File(dmsBasePath, "config");
		if (checkDirectory(dmsConfigPath)) {
			this.dmsConfigPath = dmsConfigPath;
			LoggerUtils.debug(LOG, "DMS Konfigurationspfad konfiguriert nach {0}", dmsConfigPath.getAbsolutePath());
			
		} else {
			// A missing config directory is created. mkdir creates only this last level, which
			// works because the base already passed checkDirectory.
			if (dmsConfigPath.mkdir()) {
				this.dmsConfigPath = dmsConfigPath;
				LoggerUtils.debug(LOG, "DMS Konfigurationspfad konfiguriert nach {0}", dmsConfigPath.getAbsolutePath());
			} else {
				LOG.error("Angegebener DMS-Dokumentpfad konnte nicht erstellt werden: " + dmsConfigPath.getAbsolutePath());
				localError = true;
			}
		}
		
		// Lesen der Versionsinformation aus der Datei
		File versionFile = new File(dmsBasePath, VERSION_FILE);
		// The six ints are read in fixed order: major, minor, revision, phase, phase level, build.
		// A shorter file ends in EOFException, which is turned into an EngineException that aborts
		// construction.
		try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile))) {
			Version dmsVersion = new Version();
			dmsVersion.setMajor(in.readInt());
			dmsVersion.setMinor(in.readInt());
			dmsVersion.setRevision(in.readInt());
			dmsVersion.setPhaseInt(in.readInt());
			dmsVersion.setPhaselevel(in.readInt());
			dmsVersion.setBuild(in.readInt());
			
			currentVersion = dmsVersion;
		} catch (IOException e) {
			throw new EngineException("Konnte die Versionsinformation aus der Datei "+versionFile.getAbsolutePath()+" nicht auslesen",e);
		}
		
		// Problematische Datei im bin-Verzeichnis loeschen
		File cmll21oc = new File(dmsBinPath, "Cmll21oc.llx");
		// This uses the local bin File, which is built even when the bin check failed, so the
		// delete is still tried.
		if (cmll21oc.exists()) {
			LOG.warn("Achtung: Problematische Datei cmll21oc.llx wird gel\u00f6scht!");
			cmll21oc.delete();
		}
		
		// The placeholder map is built even when localError is set, so replacement works as long
		// as the base path itself was accepted.
		buildCobolPathVariables();
		
		dmsPathValid = !localError;
		
		if (dmsPathValid) {
			// The weekly cleanup task is registered only for a fully valid path set.
			serverContext.getCleanupContext().addWeeklyCleanupListener(new WeeklyCleanupTask(serverContext, this));
		}
	}
	
	private void buildCobolPathVariables() {
		// Every variable is derived from cpsBasePath, e.g. /cps gives PROG-BIN-VERZEICHNIS =
		// /cps/product/kfz3000/bin and LOKAL-TEMP-VERZEICHNIS = /cps/data/kfz3000/tmp.
		Path progBasisPath = cpsBasePath.resolve("product").resolve("kfz3000");
		Path progResourcesPath = progBasisPath.resolve("resources");
		
		Path localBasisPath = cpsBasePath.resolve("data").resolve("kfz3000");
		Path localResourcesPath = localBasisPath.resolve("resources");
		
		cobolPathVariables.put("PROG-BASIS-VERZEICHNIS", progBasisPath);
		cobolPathVariables.put("PROG-BILDER-VERZEICHNIS", progResourcesPath.resolve("bilder"));
		cobolPathVariables.put("PROG-BIN-VERZEICHNIS", progBasisPath.resolve("bin"));
		cobolPathVariables.put("PROG-LLPRO-VERZEICHNIS", progResourcesPath.resolve("llpro"));
		cobolPathVariables.put("PROG-PAN-VERZEICHNIS", progResourcesPath.resolve("pan"));
		
		cobolPathVariables.put("LOKAL-BASIS-VERZEICHNIS", localBasisPath);
		cobolPathVariables.put("LOKAL-DATEN-VERZEICHNIS", localBasisPath.resolve("daten"));
		cobolPathVariables.put("LOKAL-LLPRO-VERZEICHNIS", localResourcesPath.resolve("llpro"));
		cobolPathVariables.put("LOKAL-LL-VERZEICHNIS", localBasisPath.resolve("daten").resolve("ll"));
		cobolPathVariables.put("LOKAL-DOKU-VERZEICHNIS", localBasisPath.resolve("dokumente"));
		cobolPathVariables.put("LOKAL-KUND-VERZEICHNIS", localBasisPath.resolve("dokumente").resolve("kunden"));
		cobolPathVariables.put("LOKAL-KFZ-VERZEICHNIS", localBasisPath.resolve("dokumente").resolve("fahrzeuge"));
		cobolPathVariables.put("LOKAL-FOTOS-VERZEICHNIS", localResourcesPath.resolve("fotos"));
		cobolPathVariables.put("LOKAL-TEMP-VERZEICHNIS", localBasisPath.resolve("tmp"));
		cobolPathVariables.put("LOKAL-TRANSFER-VERZEICHNIS", localBasisPath.resolve("transfer"));
		cobolPathVariables.put("LOKAL-BILDER-VERZEICHNIS", localResourcesPath.resolve("bilder"));
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#replaceCobolVariables(java.lang.String)
	 */
	@Override
	public String replaceCobolVariables(String s) {
		for (String varName : CobolPathVariablesNames) {
			// Each %NAME% becomes the mapped path plus a trailing separator, e.g.
			// "%PROG-BIN-VERZEICHNIS%a.exe" becomes "/cps/product/kfz3000/bin/a.exe". Placeholders
			// that are not in the set are left unchanged.
			s = s.replace("%" + varName + "%", cobolPathVariables.get(varName).toString() + File.separatorChar);
		}
		
		return s;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#replaceCompanyCobolVariables(int, java.lang.String)
	 */
	@Override
	public String replaceCompanyCobolVariables(int companyNumber, String s) {
		for (String varName : CobolCompanyPathVariablesNames) {
			// The company number is resolved as a child directory before the separator is
			// appended: company 7 with LOKAL-KFZ-VERZEICHNIS gives ".../dokumente/fahrzeuge/7/".
			s = s.replace("%" + varName + "%", cobolPathVariables.get(varName).resolve("" + companyNumber).toString() + File.separatorChar);
		}
		
		return s;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#replaceCobolVariables(int, java.lang.String)
	 */
	@Override
	public String replaceCobolVariables(int companyNumber, String s) {
		// General names are replaced first, then the company-scoped ones. The two sets share no
		// names, so the order does not change the result.
		s = replaceCobolVariables(s);
		s = replaceCompanyCobolVariables(companyNumber, s);
		return s;
	}
	
	/**
	 * Liefert true, wenn das DMS mit der ACU Runtime laeuft.
	 * Gibt zur Zeit immer false zurueck!
	 * 
	 * @return Laeuft das DMS mit der ACU Runtime?
	 */
	@Override
	public boolean isACUEnvironment() {
		return false;
	}
	
	/**
	 * Liefert true, wenn das DMS mit der ISCobol Runtime laeuft.
	 * Gibt zur Zeit immer true zurueck!
	 * 
	 * @return Laeuft das DMS mit der ISCobol Runtime?
	 */
	@Override
	public boolean isISEnvironment() {
		return true;
	}
	
	@Override
	public CobolRuntime getCobolRuntime() {
		return cobolEngine;
	}
	
	/**
	 * Liefert die COBOL Schnittstelle
	 * 
	 * @return Die COBOL Schnittstelle
	 * @throws DMSRuntimeException Im Fehlerfall
	 */
	@Override
	public ISCobolEngine getISCobolEngine() throws DMSRuntimeException {
		return cobolEngine;
	}
	
	@Override
	public String getEngineName() {
		return "DMSContext";
	}
	
	/**
	 * Liefert die Dms-Proxy Schnittstelle
	 * 
	 * @return Die Dms-Proxy Schnittstelle
	 * @throws DMSRuntimeException
	 */
	@Override
	public DMSProxy getDmsProxy() throws DMSRuntimeException {
		// A check of the engine state that fails is rethrown unchecked, so callers before
		// initEngine get a DMSRuntimeException instead of an uninitialized proxy.
		try {
			ensureMinimalEngineState(EngineState.INITIALIZED);
		} catch (EngineException e) {
			throw new DMSRuntimeException(e);
		}
		return dmsProxy;
	}
	
	@Override
	public FileIOProxy getFileIOProxy() {
		try {
			ensureMinimalEngineState(EngineState.INITIALIZED);
		} catch (EngineException e) {
			throw new DMSRuntimeException(e);
		}
		return fileIOProxy;
	}
	
	public BasicISCobolSettings getBasicSettings() {
		return basicSettings;
	}
	
	/**
	 * Fuehrt die Initialisierung der Engine durch
	 * 
	 * @throws EngineException Im Fehlerfall
	 * @throws StateException Im Fehlerfall
	 */
	@Override
	public void initEngine() throws EngineException, StateException {
		// The state stays INITIALIZING if any later step throws or the registry branch returns for
		// a reboot.
		setEngineState(EngineState.INITIALIZING);
		
		// A failure of this first native load is only logged. The second load further down is not
		// guarded and lets IllegalStateException propagate.
		try {
			NativeLibs.loadAuto("ctree");
		} catch (IllegalStateException e) {
			LOG.error("Fehler beim Laden der c-tree Native Libraries", e);
		}
		
		// Only for SERVERSTARTER_NET: when the registry entry for the base path had to be
		// corrected, the server reboots. Comparing with the last shutdown reason allows at most
		// one reboot for this reason, so the server cannot loop.
		if (serverContext.getServerStarter() == ServerStarter.SERVERSTARTER_NET) {
			try {
				if (Utils.checkOrUpdateBaseRegistryInformation(getBasePath())) {
					String rebootReason = "Korrektur DMSBasePath in der Registry";
					if (!rebootReason.equals(serverContext.getLastShutdownReason())) {
						serverContext.reboot(rebootReason);
						return;
					}
					LOG.error("Es wurde bereits eine Korrektur der Registry vorgenommen die scheinbar nicht gegriffen hat!");
				}
			} catch (IOException e) {
				LOG.error("Fehler beim Zugriff auf die Registry und somit Fehler bei der Pr\u00fcfung oder Anpassung des hinterlegten DMS-Basis-Pfads", e);
			}
		}
		
		LOG.debug("Konfiguration der ISCobol-Umgebung");
		
		LOG.warn("WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG");
		LOG.warn("Es werden hardcodierte Grundeinstellungen von ISCOBOL vorgenommen!!");
		LOG.warn("WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG ! WARNUNG");
		
		NativeLibs.loadAuto("ctree");
		
		// These are JVM-wide system properties, read by the ISCobol runtime. They must be set
		// before the first file is opened below.
		System.setProperty("iscoboo.CPSSTOPONERROR", "1");
		String ctreeServer = serverContext.getServerConfig().getString("dms.ctree.server");
		// The c-tree server comes from dms.ctree.server; when that value is null or empty, a
		// built-in default is used.
		System.setProperty("iscobol.file.index.server", ctreeServer == null || ctreeServer.isEmpty() ? "#5597@10.0.0.130" : ctreeServer);
		
		System.setProperty("iscobol.file.index", "ctreej");
		System.setProperty("iscobol.file.indexed_file_prefix", ".");
		
		System.setProperty("iscobol.encoding", "cp1252");
		
		// Lizenz-Token
		System.setProperty("iscobol.license.2025", "YOUR_ISCOBOL_LICENSE_KEY");
		
		// Relative Pfade
		System.setProperty("iscobol.root", this.dmsBasePath.getAbsolutePath());
		
		// Groß- oder Kleinschreibung von Dateien
		System.setProperty("iscobol.file.case", "l");
		
		// "Erkennung" von ServerPfaden
		System.setProperty("iscobol.file.prefix_separator", "/");
		
		// Minimaler Verbindungstest zum c-tree
		try (FileHandle<PpmoFile, PpmoRec> handle = FileFactory.openFile(SystemFiles.PPMO, OpenMode.INPUT)) {
			PpmoFile file = handle.getFile();
			PpmoRec record = handle.createRecord();
			file.readNext(record);
		} catch (FileException e) {
			throw new EngineException("Fehler bei der c-tree Verbindungspr\u00fcfung", e);
		} catch (IscobolRuntimeException e) {
			if (e.getLocalizedMessage().contains("init ERROR")) {
				throw new EngineException("Fehler bei der c-tree Verbindungspr\u00fcfung: L\u00e4uft c-tree?", e);
			} else {
				throw new EngineException("Fehler bei der c-tree Verbindungspr\u00fcfung", e);
			}
		}
		
		// Prüfung ob Kundennummer/Key Override-Einstellungen vorliegen
		try {
			// overrideKeyEnabled and overrideKdnr are set before decryption, so a CrypterException
			// leaves the override enabled with a null key and is only logged.
			if (serverContext.getServerConfig().getBoolean("dms.kdnrkey.override")) {
				overrideKeyEnabled = true;
				LOG.warn("KDNR und Key werden aus der Konfiguration verwendet!");
				overrideKdnr = serverContext.getServerConfig().getString("dms.kdnr");
				
				// Entschluesseln des Keys
				overrideKey = new String(serverContext.getServerConfig().getByteArray("dms.key", PSK));
			}
		} catch (CrypterException e) {
			LOG.error("Es konnte kein g\u00fcltiger Key aus der Konfiguration geladen werden", e);
		}
		
		// The COBOL engine is initialized last, and INITIALIZED is set only after every check
		// above has passed.
		this.cobolEngine.initEngine();
		setEngineState(EngineState.INITIALIZED);
	}
	
	/**
	 * Fuehrt den Start der Engine durch. Die Engine wird lauffaehig.
	 * 
	 * @throws EngineException Im Fehlerfall
	 * @throws StateException Im Fehlerfall
	 */
	@Override
	public void startEngine() throws EngineException, StateException {
		setEngineState(EngineState.STARTING);
		
		// The SP2 file is cleaned before the COBOL engine starts.
		checkSP2Configuration();
		
		// Generic messages addressed to "dms" are routed to this engine's receiver from now on.
		serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("dms", genericMessageReceiver);
		
		serverContext.getDatabaseEngine().addHibernateAnnotatedClass(Auko.class);
		serverContext.getDatabaseEngine().addHibernateAnnotatedClass(Adre.class);
		
		this.cobolEngine.startEngine();
		setEngineState(EngineState.STARTED);
	}
	
	void checkSP2Configuration() {
		File sp2Config = new File(dmsBasePath, DMS_SP2_CONFIG);
		if (sp2Config.exists()) {
			Version _7_30 = new Version(7, 30, 0);
			// For DMS customer number 10265, the file is left untouched while the DMS version is
			// below 7.30.0. compareTo > 0 means 7.30.0 is greater, e.g. a current version of 7.29
			// skips all changes.
			if (dmsProxy.getDmsKdnr() == 10265 && _7_30.compareTo(currentVersion) > 0) {
				LOG.warn(String.format("Die Datei %s wird nicht angepasst/korrigiert", sp2Config.getName()));
				return;
			}
			
			String content = null;
			boolean modified = false;
			try {
				content = Utils.readFileContentAsString(sp2Config);
			} catch (IOException e) {
				LOG.error("Fehler beim Auslesen der Datei sp2.cfg zur Pr\u00fcfung der Konfiguration");
				return;
			}
			
			// Prüfung auf Einträge, welche zur Anzeige von dynamischen Panels gedacht sind
			Version _7_26 = new Version(7, 26, 0);
			// The panel entries are removed only from DMS version 7.26.0 on.
			if (_7_26.compareTo(currentVersion) <= 0) {
				if (content.contains("SP2OWD") || content.contains("SP2OHT") || content.contains("SP2OAR")) { 
					LOG.warn(String.format("Die SP2 Konfiguration '%s' enth\u00e4lt Inhalte f\u00fcr dynamische Panels. "
							+ "Erzeuge eine neue %s ohne die Parameter SP2OWD, SP2OHT und SP2OAR",
							sp2Config.getAbsoluteFile(), sp2Config.getName()));
					
					// Bereinigen der ungewünschten Parameter
					content = content.replaceAll("SP2OWD[^\\r\\n]+\\r?\\n?", "");
					content = content.replaceAll("SP2OHT[^\\r\\n]+\\r?\\n?", "");
					content = content.replaceAll("SP2OAR[^\\r\\n]+\\r?\\n?", "");
					modified = true;
				}
			}
			
			if (modified) {
				try {
					// The file is written back only when something was removed, using the platform
					// default charset.
					Utils.writeStringToFile(sp2Config, content, Charset.defaultCharset());
				} catch (IOException e) {
					LOG.error("Datei " + sp2Config.getAbsolutePath() + " konnte nach einer \u00c4nderung nicht neu geschrieben werden", e);
				}
			}
		} else {
			LOG.error("Datei " + sp2Config.getAbsolutePath() + " existiert nicht und kann nicht zur Pr\u00fcfung der Konfiguration ausgelesen werden");
		}
	}
	
	@Override
	public void startEngineDelayed() throws EngineException, StateException {
		// The first sharing refresh runs 10 seconds later on the global timer, but only when
		// exactly one sharing listener is registered. The daily cron job below always forces a
		// refresh.
		if (companyJointlyDataConfigurationListeners.size() == 1) {
			Utils.getGlobalTimer().schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						getCompanyJointlyDataConfiguration(false);
					} catch (CompanyJointlyDataException e) {
						LOG.error("Fehler bei der Synchronisation der Firmendaten", e);
					}
				}
			}, 10 * 1000);
		}
		
		serverContext.getCronEngine().addStaticQuarzJob(new StaticJob() {
			@Override
			public void execute(StaticJobExecutionContext context) throws JobExecutionException {
				try {
					// force=true skips the 23-hour check. The target method is synchronized, so
					// cron and timer runs cannot overlap.
					getCompanyJointlyDataConfiguration(true);
				} catch (CompanyJointlyDataException e) {
					LOG.error("Fehler bei der Synchronisation der Firmendaten", e);
				}
			}
		}, StaticCronTaskIntervall.DAILY);
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#getGenericMessageReceiver()
	 */
	@Override
	public GenericDMSMessageReceiver getGenericMessageReceiver() {
		return genericMessageReceiver;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#isOverrideKeyEnabled()
	 */
	@Override
	public boolean isOverrideKeyEnabled() {
		return overrideKeyEnabled;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#getOverrideKdnr()
	 */
	@Override
	public String getOverrideKdnr() {
		return overrideKdnr;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#getOverrideKey()
	 */
	@Override
	public String getOverrideKey() {
		return overrideKey;
	}
	
	
	private static boolean checkDirectory(File dir) {
		// Returns false both for a missing path and for a regular file, as well as for a directory
		// without write access.
		if(dir.isDirectory() && dir.canWrite()) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#getDmsBasePath()
	 */
	@Override
	public File getDmsBasePath() {
		return dmsBasePath;
	}
	
	@Override
	public Path getBasePath() {
		return dmsBasePath.toPath();
	}
	
	@Override
	public Path getTransferInterfacesPath() {
		// Company 0 stands for the company-independent directory "X".
		return getTransferInterfacesPath((short)0);
	}
	
	@Override
	public Path getTransferDataPath() {
		return getTransferDataPath((short)0);
	}
	
	@Override
	public Path getTransferInterfacesPath(int firma) {
		// The int is narrowed to short: numbers up to 32767 are kept, while 65536 wraps to 0 and
		// thus to "X".
		return getTransferInterfacesPath((short)firma);
	}
	
	@Override
	public Path getTransferDataPath(int firma) {
		return getTransferDataPath((short)firma);
	}
	
	@Override
	public Path getTransferInterfacesPath(short firma) {
		// Result: <base>/transfer/interfaces/X for company 0, otherwise
		// <base>/transfer/interfaces/<company>, e.g. .../interfaces/5.
		Path interfaces = getBasePath().resolve("transfer").resolve("interfaces");
		if (firma == 0) {
			interfaces = interfaces.resolve("X");
		} else {
			interfaces = interfaces.resolve("" + firma);
		}
		return interfaces;
	}
	
	@Override
	public Path getTransferDataPath(short firma) {
		Path interfaces = getBasePath().resolve("transfer").resolve("data");
		if (firma == 0) {
			interfaces = interfaces.resolve("X");
		} else {
			interfaces = interfaces.resolve("" + firma);
		}
		return interfaces;
	}
	
	/**
	 * @return the dmsTmpPath
	 */
	@Override
	public File getDmsTmpPath() {
		return dmsTmpPath;
	}
	
	/**
	 * @return the tmpPath as Path
	 */
	@Override
	public Path getTmpPath() {
		// dmsTmpPath stays null when the tmp check failed, and then this call throws
		// NullPointerException.
		return dmsTmpPath.toPath();
	}
	
	/**
	 * @return the dmsBinPath as Path
	 */
	@Override
	public Path getDmsBinPath() {
		return dmsBinPath.toPath();
	}
	
	/**
	 * @return the dmsLibPath
	 */
	@Override
	public File getDmsLibPath() {
		return dmsLibPath;
	}
	
	/**
	 * @return the serverContext
	 */
	ServerContext getServerContext() {
		return serverContext;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#getDmsDokumentPath()
	 */
	@Override
	public File getDmsDokumentPath() {
		return dmsDokumentPath;
	}
	
	@Override
	public Path getDokumentPath() {
		return dmsDokumentPath.toPath();
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#getDmsDatenPath()
	 */
	@Override
	public File getDmsDatenPath() {
		// Returns the c-tree data directory, not the dataBasePath below the CPS base.
		return ctreeDataPath.toFile();
	}
	
	@Override
	public Path getCpsBasePath() {
		return cpsBasePath;
	}
	
	@Override
	public Path getCtreeBinPath() {
		return ctreeBinPath;
	}
	
	@Override
	public Path getDatenPath() {
		return ctreeDataPath;
	}
	
	/**
	 * @return the dmsConfigPath
	 */
	@Override
	public Path getDmsConfigPath() {
		return dmsConfigPath.toPath();
	}
	
	@Override
	public Version getDmsVersion() {
		return currentVersion;
	}
	
	@Override
	public Version getClientVersion() throws IOException {
		// The version comes from running <base>/setup/client/installer.exe with --getVersions,
		// limited to 30 seconds. Its stdout must be JSON with a javaClient entry.
		Path setupPath = this.getBasePath().resolve("setup").resolve("client");
		Path clientInstaller = setupPath.resolve("installer.exe");
		
		if(!Files.exists(clientInstaller)) {
			// A missing installer is reported before the try block, so it surfaces as
			// IllegalArgumentException, not as IOException.
			throw new IllegalArgumentException("Datei installer.exe wurde nicht gefunden");
		}
		
		try {
			ExecutionResult result = Utils.executeCommand(setupPath, 30000, clientInstaller.toAbsolutePath().toString(), "--getVersions");
			
			if(result.getExitCode() != 0) {
				throw new IOException(String.format("Kein positiver Exit-Code beim Aufruf von 'installer.exe'. ExitCode: %d, Fehlermeldung (kann leer sein): %s", result.getExitCode(), result.getMergedOut()));
			}
			
			JSONObject versions = new JSONObject(result.getOutputString());
			
			return Version.parseString(versions.getString("javaClient"));
		} catch(RuntimeException e) {
			throw new IOException("Fehler bei der Abfrage der lokalen Client-Version", e);
		}
	}
	
	@Override
	public void setDmsVersion(Version dmsVersion) throws IOException {
		throw new IOException("Setzen der DMS-Version ist nicht implementiert");
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#isDmsPathValid()
	 */
	@Override
	public boolean isDmsPathValid() {
		return dmsPathValid;
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#isFirmaExistent(int)
	 */
	@Override
	public boolean isFirmaExistent(int firma) {
		// The first call loads the company list through the proxy and builds the hash.
		return getFirmenHash().containsKey(firma);
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#isLocked()
	 */
	@Override
	public synchronized boolean isLocked() {
		// A lock counts only while this engine created it and the file still exists. Deleting
		// .lock from outside ends the lock.
		return dmsLock != null && dmsLock.exists();
	}
	
	@Override
	public List<Firma> getFirmen() throws DMSRuntimeException {
		// The first result is cached unmodifiable and never reloaded.
		if (this.firmen == null) {
			List<Firma> firmen = this.dmsProxy.getFirmen();
			this.firmen = Collections.unmodifiableList(firmen);
		}
		return firmen;
	}
	
	@Override
	public Map<Integer, Firma> getFirmenHash() throws DMSRuntimeException {
		if (this.firmenHash == null) {
			List<Firma> firmen = this.getFirmen();
			Map<Integer, Firma> firmenHash = new HashMap<>();
			// When two companies share a number, the later one in the list wins.
			for (Firma firma : firmen) {
				firmenHash.put(firma.getFirmenNr(), firma);
			}
			
			this.firmenHash = Collections.unmodifiableMap(firmenHash);
		}
		return firmenHash;
	}
	
	@Override
	public Firma getFirma(int firmennummer) throws DMSRuntimeException {
		return this.getFirmenHash().get(firmennummer);
	}
	
	@Override
	public CompanyInformation getCompanyInformation(int company) throws DMSRuntimeException {
		return dmsProxy.getCompanyInformation(company);
	}

	private void tryRenamePANFile(File pan) throws LockException {
		// The panel file is renamed to <name>.lock and straight back. A rename that fails is taken
		// to mean that another process holds the file. A leftover .lock file or a missing or
		// unwritable panel file fails early with 1410.
		File pan_lock = new File(pan.getParentFile(), pan.getName() + ".lock");
		if (pan_lock.exists()) {
			throw new LockException(1410, "Eine Datei " + pan_lock.getName() + " existiert. Der DMS-Pfad konnte nicht gelockt werden");
		}
		if (!pan.canWrite()) {
			throw new LockException(1410, "Der DMS-Pfad ist nicht beschreibbar und kann daher nicht gesperrt werden");
		}
		if (!pan.renameTo(pan_lock)) {
			throw new LockException(1414, String.format("Unbekannte Module sperren das System! " +
					"Die Datei '%s' konnte nicht nach '%s' umbenannt werden", pan.getAbsolutePath(), pan_lock.getAbsolutePath()));
		}
		if (!pan_lock.renameTo(pan)) {
			throw new LockException(1410, "Die " + pan_lock.getName() + " konnte aus unbekannten Gr\u00fcnden nicht zur\u00fcck nach " + pan.getName()
					+ " umbenannt werden!");
		}
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#requestDMSLock(java.lang.String)
	 */
	@Override
	public synchronized void requestDMSLock(String info) throws LockException {
		// A repeated request while locked returns without error and does not replace the stored
		// info text.
		if (isLocked()) {
			return;
		}
		
		LOG.debug("Locken des DMS wurde angefragt");
		
		if(!isDmsPathValid()) {
			throw new LockException(1410, "Der DMS-Pfad ist nicht g\u00fcltig und kann daher nicht gesperrt werden");
		}
		
		// Lock File erstellen
		try {	
			File lockFile = new File(dmsBasePath, ".lock");			
			// createNewFile creates the lock atomically. An existing file is read (up to 1024
			// chars) to explain the refusal: "nachtroutine" gives 1412, "update" gives 1413,
			// anything else 1410. An empty file yields read length -1, which becomes an empty
			// reason.
			if (!lockFile.createNewFile()) {
				char[] cbuf = new char[1024];
				FileReader in = new FileReader(lockFile);
				int length = in.read(cbuf);
				in.close();
				
				String lockReason = new String(cbuf, 0, Math.max(length, 0));
				if (lockReason != null && lockReason.toLowerCase().startsWith("nachtroutine")) {
					throw new LockException(1412, "Die Nachtroutine ist noch aktiv. Der Lock wurde abgewiesen");
				} else if (lockReason != null && lockReason.toLowerCase().startsWith("update")) {
					throw new LockException(1413, "Eine Updateroutine l\u00e4uft. Der Lock wurde abgewiesen");
				} else {
					throw new LockException(1410, "Der DMS-Pfad wurde bereits gelockt: " + lockReason + ". Der Lock wurde abgewiesen");
				}
			} else {
				// dmsLock is set before info is written, so a later releaseDMSLock removes the
				// file even if the write fails.
				dmsLock = lockFile;
				FileWriter out = new FileWriter(dmsLock);
				out.write(info);
				out.flush();
				out.close();
			}	
			
		} catch (IOException e) {
			throw new LockException(1410, "Fehler beim locken des DMS-Pfads. Die Lock-Datei konnte nicht erstellt werden", e);
		}
		
		try {
			// Erlaubt sind nur Client-Sessions ohne Login-Session oder mit genau einer
			// Login-Session, die genau eine Application-Session der Anwendung 20 hat
			for (ClientSession clientSession : serverContext.getClientEngine().getClientSessions()) {
				List<LoginSession> loginSession = clientSession.getLoginSessions();
				// Sessions with no login, or with one login that has exactly one application
				// session of application 20, are allowed. Any other session refuses the lock with
				// 1411.
				if (clientSession.getLoginSessions().size() == 0 || ((clientSession.getLoginSessions().size() == 1) && (loginSession.get(0).getApplicationSessions().size() == 1) && (loginSession.get(0).getApplicationSessions().get(0).getApplicationId() == 20))) {
					// alles i.O.
				}
				else {
					throw new LockException(1411, "Es sind noch Benutzer angemeldet");
				}
			}
			// rename .pan files

			File r6Pan = new File(dmsBasePath, "pan" + File.separatorChar + "r6.pan");
			File f6Pan = new File(dmsBasePath, "pan" + File.separatorChar + "f6.pan");
			File adminPan = new File(dmsBasePath, "pan" + File.separatorChar + "kfzadmi.pan");
			
			// All three panel files must pass; the first failure stops the rest.
			tryRenamePANFile(r6Pan);
			tryRenamePANFile(f6Pan);
			tryRenamePANFile(adminPan);
			
			LOG.debug("DMS wurde gelockt");
		} catch (LockException e) {
			// Only a failure after our own lock file was created reaches this point, so the
			// release below deletes our file and never a lock file of another process.
			LOG.debug("Lock konnte nicht bezogen werden: " + e.getLocalizedMessage());
			releaseDMSLock();
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.dms.DMSEngine#releaseDMSLock()
	 */
	@Override
	public synchronized void releaseDMSLock() {
		if (!isLocked()) {
			return;
		}
		
		LOG.debug("L\u00f6sen des Locks wurde angefragt");
		if (dmsLock != null) {
			// The file is deleted before the field is cleared; the result of delete is not
			// checked.
			dmsLock.delete();
			dmsLock = null;
		}
		LOG.debug("Lock wurde gel\u00f6st");
	}
	
	@Override
	public CompanyJointlyData getCompanyJointlyDataForCompany(int company) throws CompanyJointlyDataException {
		// This may start a synchronous refresh. It returns null for a company that is missing from
		// the configuration.
		Map<Integer, CompanyJointlyData> data = this.getCompanyJointlyDataConfiguration(false);
		return data.get(company);
	}
	@Override
	public Set<Integer> getCompaniesUsingDataFromCompany(int company)  throws CompanyJointlyDataException {
		Map<Integer, CompanyJointlyData> data = this.getCompanyJointlyDataConfiguration(false);
		Set<Integer> list = new HashSet<>();
		for (CompanyJointlyData companyJointlyData : data.values()) {
			// Every company whose master number equals the given one is collected, regardless of
			// data type.
			if (companyJointlyData.getMasterDataCompanyNumber() == company) {
				list.add(companyJointlyData.getCompanyNumber());
			}
		}
		return list;
	}
	
	@Override
	public Set<Short> getCompaniesUsingDataFromCompany(short company, DataType dataType)  throws CompanyJointlyDataException {
		Map<Integer, CompanyJointlyData> data = this.getCompanyJointlyDataConfiguration(false);
		Set<Short> list = new HashSet<>();
		for (CompanyJointlyData companyJointlyData : data.values()) {
			// The short argument is widened for the comparison, and the result is narrowed back to
			// short.
			if (companyJointlyData.getMasterDataCompanyNumber() == company && companyJointlyData.isSlaveData(dataType)) {
				list.add((short) companyJointlyData.getCompanyNumber());
			}
		}
		return list;
	}
	
	@Override
	public Set<Integer> getCompaniesUsingSameDataAs(int company, DataType dataType) throws CompanyJointlyDataException {
		Set<Integer> list = new HashSet<>();
		Map<Integer, CompanyJointlyData> data = this.getCompanyJointlyDataConfiguration(false);
		// A company that is a slave for the type is resolved through its master, which collects
		// the master and all of its direct slaves. E.g. if 2 and 3 are slaves of 1, asking for 2
		// gives {1, 2, 3}. An unknown company number throws NullPointerException here.
		CompanyJointlyData companyJointlyData = data.get(company);
		if (companyJointlyData.isSlaveData(dataType)) {
			list.addAll(getCompaniesUsingSameDataAs(companyJointlyData.getMasterDataCompanyNumber(), dataType));
		} else {
			list.add(company);
			for (CompanyJointlyData subData : data.values()) {
				if (subData.getCompanyNumber() == company) {
					continue;
				}
				if (subData.getMasterDataCompanyNumber() == company && subData.isSlaveData(dataType)) {
					list.add(subData.getCompanyNumber());
				}
			}
		}
		
		return list;
	}
	
	private synchronized Map<Integer, CompanyJointlyData> getCompanyJointlyDataConfiguration(boolean force) throws CompanyJointlyDataException {
		// A refresh runs when nothing is cached, when forced, or after more than 23 full hours.
		// E.g. last sync 08:00, then next day 07:59 counts 23 hours and returns the cache, while
		// 08:00 counts 24 and refreshes.
		if (this._companyJointlyData == null || force || ChronoUnit.HOURS.between(_companyJointlyDataLastSynchronisation, LocalDateTime.now()) > 23l) {
			// Besides the method's monitor, the shared lock from LockContext is held for the whole
			// refresh and released in finally.
			Lock lock = LockContext.getSharedLock();
			try {
				lock.lock();
				
				Map<Integer, CompanyJointlyData> companyJointlyData = new HashMap<>();
				
				// The stored JSON is read before it is overwritten, so each company's old and new
				// settings can be compared below.
				String data = serverContext.getDatabaseEngine().getDatabaseConfig().getString(PARAM_SETTINGS);
				JSONObject previousConfig = null;
				JSONObject newConfig = new JSONObject();
				if (data != null) {
					previousConfig = new JSONObject(data);
				} else {
					previousConfig = new JSONObject();
				}
				
				List<Firma> firmen = this.getFirmen();
				
				try {
					for (Firma firma : firmen) {
						GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten");
						request.put("firma", firma.getFirmenNr());
						
						GenericResponse response = cobolEngine.genericRequest(request);
						JSONObject responseData = response.getResponse();
						
						// If an own address file name is given, its first character is parsed as
						// the referenced company number, e.g. "2ADRE" gives 2. Only the address
						// sharing is then stored, not the other flags.
						if (!responseData.isNull("andereAdressDateiName")) {
							int verweisAufFirma = Integer.parseInt(responseData.getString("andereAdressDateiName").substring(0, 1));
							JSONObject firmaConfig = new JSONObject();
							newConfig.put(""+firma.getFirmenNr(), firmaConfig);
							
							firmaConfig.put("verweisAufFirma", verweisAufFirma);
							firmaConfig.put("gemeinsameAdre", true);
							
						} else if (responseData.getInt("verweisAufFirma") == 0) {
							newConfig.put(""+firma.getFirmenNr(), JSONObject.NULL);
							
						} else {
							JSONObject firmaConfig = new JSONObject();
							newConfig.put(""+firma.getFirmenNr(), firmaConfig);
							firmaConfig.put("verweisAufFirma", responseData.getInt("verweisAufFirma"));
							for (String dataType : dataTypes) {
								// Every flag in dataTypes must be in the response; a missing one
								// throws JSONException, which aborts the whole refresh.
								firmaConfig.put(dataType, responseData.getBoolean(dataType));
							}
						}
					}
				} catch (JSONException e) {
					throw new CompanyJointlyDataException("Datenfehler", e);
				} catch (CobolRuntimeException e) {
					throw new CompanyJointlyDataException("Fehler w\u00e4hrend der Kommunikation mit dem DMS", e);
				} catch (GenericException e) {
					throw new CompanyJointlyDataException("Fehler bei der Abfrage der Daten", e);
				}

				// Storing happens only after every company was queried, so a failure above leaves
				// both the stored JSON and the cache unchanged.
				serverContext.getDatabaseEngine().getDatabaseConfig().setString(PARAM_SETTINGS, newConfig.toString());
				
				for (Firma firma : firmen) {
					JSONObject previousCompanySettings = null;
					JSONObject newCompanySettings = null;
					// isNull is true for missing keys and for JSON null, so such companies are
					// parsed from a null config.
					if (!previousConfig.isNull(""+firma.getFirmenNr())) {
						previousCompanySettings = previousConfig.getJSONObject(""+firma.getFirmenNr());
					}
					if (!newConfig.isNull(""+firma.getFirmenNr())) {
						newCompanySettings = newConfig.getJSONObject(""+firma.getFirmenNr());
					}
					
					CompanyJointlyData previousSettings = CompanyJointlyData.parseConfig(firma.getFirmenNr(), previousCompanySettings);
					CompanyJointlyData newSettings = CompanyJointlyData.parseConfig(firma.getFirmenNr(), newCompanySettings);
					companyJointlyData.put(firma.getFirmenNr(), newSettings);
					
					// Listeners are called only for companies whose parsed settings differ, while
					// the shared lock is still held and before the new cache is published.
					if (!newSettings.equals(previousSettings)) {
						this.fireCompanyJointlyDataConfigurationChanged(firma.getFirmenNr(), previousSettings, newSettings);
					}
				}
				
				// Timestamp and cache are set together at the end, so the cache is only published
				// after a refresh that succeeded completely.
				this._companyJointlyDataLastSynchronisation = LocalDateTime.now();
				this._companyJointlyData = companyJointlyData;
				
			} finally {
				lock.unlock();
			}
		} else {
			LOG.trace("Ignoriere den Call, da die letzte Synchronisation keine 23h her ist");
		}
		return this._companyJointlyData;
	}
	
	private void fireCompanyJointlyDataConfigurationChanged(int company, CompanyJointlyData previousSettings, CompanyJointlyData newSettings) {
		// This runs inside the caller's lock, so a slow or blocking listener also holds back every
		// other refresh and cache read.
		for (CompanyJointlyDataConfigurationListener listener : this.companyJointlyDataConfigurationListeners) {
			listener.companyJointlyDataConfigurationChanged(company, previousSettings, newSettings);
		}
	}
}
