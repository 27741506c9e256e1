/*
 * Runs the file-based DMS backend on a COBOL runtime. It validates the installation directory
 * tree, reads the installed version and prepares configuration files. It then gives the rest of
 * the server paths, proxies, company lists and an exclusive lock kept in the filesystem. The
 * lifecycle is: constructor (path checks and listener registration), then initEngine (file copies,
 * configuration checks, proxy creation), then startEngine (CBLCONFI and sp2.cfg repair, COBOL
 * engine start), then startEngineDelayed (scheduled company synchronisation). The proxy getters
 * refuse to work before INITIALIZED, and most path getters rely on checkDMSPaths having set the
 * path fields. Per-company shared-data settings are pulled from the COBOL side with generic
 * requests, stored as JSON in the database configuration, cached for about a day and pushed to
 * registered listeners when they change.
 */
package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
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
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.utils.ResourceFile;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.ExecutionResult;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.crypt.CrypterException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.globals.Version;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the DMS engine contract and the configuration listener, so it also judges its
 * own configuration keys in configChange before a restart applies them.
 */
public class ACUDMSEngine extends AbstractServerEngine implements ConfigurationListener, DMSEngine
{
  private static final Logger LOG = LoggerFactory.getLogger(ACUDMSEngine.class);
  
  /**
   * Placeholders that replaceCobolVariables swaps for installation-wide directories. Every entry
   * needs a key in cobolPathVariables, otherwise the map lookup yields null and the replacement
   * call throws.
   */
  public static final Set<String> CobolPathVariablesNames;
  /**
   * Placeholders resolved per company: replaceCompanyCobolVariables adds the company number as an
   * extra path element to the mapped directory.
   */
  public static final Set<String> CobolCompanyPathVariablesNames;
  
  /**
   * Location of the DMS Cobol configuration file relative to the dms installation directory.
   */
  public static final String DMS_COBOL_CONFIG = "CBLCONFI";
  
  /**
   * Location of the SP2 configuration file relative to the dms installation directory
   */
  public static final String DMS_SP2_CONFIG = "sp2.cfg";
  
  /**
   * Location of the QPR configuration file relative to the dms installation directory
   */
  public static final String DMS_QPR_CONFIG = "qpr.cfg";
  
  /**
   * The name of the pridanex specific cobol configuration file relative to the 
   * selected dms installation directory
   */
  public static final String PRIDANEX_COBOL_CONFIG = "srv-conf.cfg";
  
  
  /**
   * The name of the pridanex specific qpr configuration file relative to the 
   * selected dms installation directory
   */
  public static final String PRIDANEX_QPR_CONFIG = "srv-qpr.cfg";
  
  
  /**
   * The name of the pridanex specific sp2 configuration file relative to the 
   * selected dms installation directory
   */
  public static final String PRIDANEX_SP2_CONFIG = "srv-sp2.cfg";
  
  
  /**
   * Used as location to store version information inside the dms installation.
   */
  private static final String VERSION_FILE = "version.dat";
  
  /**
   * Database configuration key under which the last fetched shared-data settings are stored as a
   * JSON object keyed by company number. The stored value is the baseline for spotting changes on
   * the next synchronisation.
   */
  private static final String PARAM_SETTINGS = "dms.DMSEngine#companyJointlyDataConfiguration";
  /**
   * Flag names copied one to one from the COBOL response into a company's JSON settings when that
   * company references another company. The set is filled once in the static block.
   */
  private static final Set<String> dataTypes = new HashSet<>();
  
  private ServerContext serverContext;
  private ACUCobolEngine cobolEngine;
  
  private DMSProxy dmsProxy;
  private FileIOProxy fileIOProxy;
  
  /**
   * Installation directories set by checkDMSPaths. Each stays null when its directory is missing
   * or not writable, and the getters that call toPath on such a null field then throw.
   */
  private File dmsBasePath;
  private File dmsBinPath;
  private File dmsTmpPath;
  private File dmsConfigPath;
  private File dmsDokumentPath;
  private File dmsDatenPath;
  
  /**
   * Lighter check that needs no engine instance: only the base directory and its tmp and dokument
   * subdirectories must be writable directories. checkDMSPaths additionally requires bin and daten
   * and reads version.dat.
   */
  public static boolean ValidatePath(String basePath) {
    File dmsBasePath = new File(basePath);
    
    if(!checkDirectory(dmsBasePath)) {
      return false;
    }
    
    File dmsTmpPath = new File(dmsBasePath, "tmp");
    if(!checkDirectory(dmsTmpPath)) {
      return false;
    }
    
    File dmsDokumentPath = new File(dmsBasePath, "dokument");
    if(!checkDirectory(dmsDokumentPath)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Set at the end of checkDMSPaths. It is false when a required directory or the version
   * comparison failed. In that case initEngine skips the file copies, no weekly cleanup is
   * registered and requestDMSLock refuses.
   */
  private boolean dmsPathValid = false;  
  /**
   * Lock file created by this instance in requestDMSLock; null whenever this instance does not
   * hold the lock.
   */
  private File dmsLock;
  
  private GenericDMSMessageReceiver genericMessageReceiver;
  
  /**
   * Filled in initEngine from dms.kdnrkey.override, dms.kdnr and dms.key, and read by others
   * through the override getters.
   */
  private boolean overrideKeyEnabled = false;
  private String overrideKdnr = null;
  private String overrideKey = null;
  
  /**
   * Loaded from the proxy on first use and kept for the life of this instance; firmenHash is
   * derived from the same list.
   */
  private List<Firma> firmen;
  private Map<Integer, Firma> firmenHash;
  
  /**
   * Cache for getCompanyJointlyDataConfiguration and the time it was filled. The cache is rebuilt
   * after more than 23 whole hours or when forced.
   */
  private LocalDateTime _companyJointlyDataLastSynchronisation;
  private Map<Integer, CompanyJointlyData> _companyJointlyData = null;
  /**
   * Versions read from version.dat in the base and daten directories; setDmsVersion replaces both
   * with new Version objects built from the written value.
   */
  private Version currentVersion;
  private Version currentDataVersion;
  
  /**
   * Copy-on-write lists let listeners be added or removed while a fire loop runs, because each
   * loop walks a snapshot of the list.
   */
  private List<CompanyJointlyDataConfigurationListener> companyJointlyDataConfigurationListeners = new CopyOnWriteArrayList<>();
  private List<DMSUpdateListener> dmsUpdateListeners = new CopyOnWriteArrayList<>();
  
  private BasicACUCobolSettings basicSettings;
  
  /**
   * Maps a placeholder name to its directory; filled by buildCobolPathVariables once the base path
   * is known.
   */
  private Map<String, Path> cobolPathVariables = new HashMap<>();
  
  static {
    // Each key is read with getBoolean from the COBOL response, so a response that lacks any of
    // them makes the synchronisation fail with a JSONException.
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
    
    // Each set is wrapped unmodifiable before the local variable is pointed at a fresh set, so the
    // public constants cannot be altered.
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
    variableNames.add("LOKAL-KUND-VERZEICHNIS");
    variableNames.add("LOKAL-KFZ-VERZEICHNIS");
    CobolCompanyPathVariablesNames = Collections.unmodifiableSet(variableNames);
  }
  
  /**
   * checkDMSPaths runs first and fills the path fields and currentVersion before the COBOL engine,
   * settings and message receiver are created. A version.dat that cannot be read aborts
   * construction with an EngineException. An unconfigured or unwritable base path only logs and
   * leaves the path fields null.
   */
  public ACUDMSEngine(ServerContext serverContext) throws EngineException
  {
    this.serverContext = serverContext;
    
    checkDMSPaths();
    this.cobolEngine = new ACUCobolEngine(serverContext);
    this.basicSettings = new BasicACUCobolSettings(this);
  
    this.genericMessageReceiver = new GenericDMSMessageReceiver(serverContext, this);
    
    // Registered here, so it runs on every installed update. It repairs sp2.cfg for the new
    // version and, for a 7.26 update only, handles the country-code conversion reports found in
    // the tmp directory.
    this.addDMSUpdateListener(e -> {
      checkSP2Configuration();
      
      // Only major and minor are compared, so any 7.26.x revision or build matches.
      if(e.getNewVersion().getMajor() == 7 && e.getNewVersion().getMinor() == 26) {
        DatabaseFileServer databaseFileServer = serverContext.getDatabaseEngine().getFileServer();
        
        // Full conversion reports. Each is stored on the database file server as an archive file
        // that is removed automatically after 365 days. The local copy is deleted in finally even
        // when storing failed.
        Path adreCco = this.getTmpPath().resolve("ADRE-CCO.CSV");
        Path intrCco = this.getTmpPath().resolve("INTR-CCO.CSV");
        
        if(Files.exists(adreCco)) {
          try {
            databaseFileServer.createDatabaseFileBuilder()
              .from(adreCco)
              .setMediaType("text/csv")
              .autoDeleteIn(365, TimeUnit.DAYS)
              .withMetadata(databaseFileServer.createMetadataBuilder()
                  .setDirection(Metadata.Direction.Local)
                  .isArchiveFile()
                  .withDescription("Protokoll der Länderumsetzung (Kunden)")
                  .build())
              .build();
          } catch(DatabaseFileException dbEx) {
            LOG.error(String.format("Datei %s konnte nicht gespeichert werden", adreCco.getFileName().toString()), dbEx);
          } finally {
            try {
              Files.deleteIfExists(adreCco);
            } catch(IOException ioEx) { /* Ignore */ }
          }
        }
        
        if(Files.exists(intrCco)) {
          try {
            databaseFileServer.createDatabaseFileBuilder()
            .from(intrCco)
            .setMediaType("text/csv")
            .autoDeleteIn(365, TimeUnit.DAYS)
            .withMetadata(databaseFileServer.createMetadataBuilder()
                  .setDirection(Metadata.Direction.Local)
                  .isArchiveFile()
                  .withDescription("Protokoll der Länderumsetzung (Interessenten)")
                  .build())
              .build();
          } catch(DatabaseFileException dbEx) {
            LOG.error(String.format("Datei %s konnte nicht gespeichert werden", intrCco.getFileName().toString()), dbEx);
          } finally {
            try {
              Files.deleteIfExists(intrCco);
            } catch(IOException ioEx) { /* Ignore */ }
          }
        }
        
        
        // Reports of records whose country code could not be mapped. They are stored as trace
        // files with no expiry and also attached to a customer notification.
        adreCco = this.getTmpPath().resolve("ADRE-CCO.PRF.CSV");
        intrCco = this.getTmpPath().resolve("INTR-CCO.PRF.CSV");
        
        try {
          List<Attachment> attachments = new ArrayList<>();
          // The mail is sent only when at least one of the two reports exists. The attachment
          // names are fixed to kunden.csv and interessenten.csv, whatever the files are called on
          // disk.
          if(Files.exists(adreCco) || Files.exists(intrCco)) {
            if(Files.exists(adreCco)) {
              try {
                databaseFileServer.createDatabaseFileBuilder()
                  .from(adreCco)
                  .setMediaType("text/csv")
                  .withMetadata(databaseFileServer.createMetadataBuilder()
                      .isTraceFile()
                      .setDirection(Metadata.Direction.Local)
                      .withDescription("Protokoll der Länderumsetzung nicht erkannter Ländercodes (Kunden)")
                      .build())
                  .build();
              } catch(DatabaseFileException dbEx) {
                LOG.error(String.format("Datei %s konnte nicht gespeichert werden", adreCco.getFileName().toString()), dbEx);
              } 

              // Attached even when storing in the database failed, so the customer still gets the
              // list.
              attachments.add(Attachment.fromFile(adreCco.toFile(), "kunden.csv"));
            }
            
            if(Files.exists(intrCco)) {
              try {
                databaseFileServer.createDatabaseFileBuilder()
                .from(intrCco)
                .setMediaType("text/csv")
                .withMetadata(databaseFileServer.createMetadataBuilder()
                    .isTraceFile()
                    .setDirection(Metadata.Direction.Local)
                    .withDescription("Protokoll der Länderumsetzung nicht erkannter Ländercodes (Interessenten)")
                    .build())
                .build();
              } catch(DatabaseFileException dbEx) {
                LOG.error(String.format("Datei %s konnte nicht gespeichert werden", intrCco.getFileName().toString()), dbEx);
              }
              
              attachments.add(Attachment.fromFile(intrCco.toFile(), "interessenten.csv"));
            }
            
            Attachment[] att = attachments.toArray(new Attachment[0]);
            
            serverContext.getMailEngine().sendNotification(
              NotificationType.Information,
              SpecialRecipient.CUSTOMER,
              "Updatesystem",
              "Nicht konforme Länderkennungen",
              "Sehr geehrter Anwender,\n" + 
              "die Aktualisierung auf Version 7.26 enthielt für Kunden- und Interessentenadressen eine " + 
              "Umsetzung der Länderkürzel auf ISO konforme 2-stellige Länderkennungen (ISO 3166 ALPHA-2). " + 
              "Diese eindeutigen Länderkennungen sind für viele Schnittstellen mittlerweile unumgänglich und sind daher " + 
              "im Programm nunmehr über eine entsprechende Auswahlfunktion zu pflegen.\n\n" +
              "(Siehe auch https://de.wikipedia.org/wiki/ISO-3166-1-Kodierliste).\n\n"+
              "In den Datensätzen Ihres Systems wurden einige Datensätze gefunden, die nicht eindeutig einem entsprechenden " + 
              "Land zugeordnet werden konnten. Da wir zwingend konforme Datensätze voraussetzen, wurden diese Datensätze vorerst auf \"DE\" für Deutschland gesetzt.\n\n" + 
              "In der Anlage erhalten Sie eine Liste der betroffenen Datensätze, welche Sie im Nachgang nochmals kontrollieren und gegebenenfalls korrigieren können." , null, att);
          }
        } finally {
          // Both reports are deleted after the notification call returns or throws; errors while
          // deleting are ignored.
          try {
            Files.deleteIfExists(adreCco);
          } catch(IOException ioEx) { /* Ignore */ }
          
          try {
            Files.deleteIfExists(intrCco);
          } catch(IOException ioEx) { /* Ignore */ }
        }
      }
    });
    
    // From here on, configChange is called for configuration edits.
    serverContext.addConfigListener(this);
    
    this.setEngineState(EngineState.CREATED);
  }

  /**
   * Registration compares by identity, so adding the same instance twice has no effect, while two
   * distinct instances that are equal are both kept.
   */
  @Override
  public void addCompanyJointlyDataConfigurationListener(
      CompanyJointlyDataConfigurationListener listener) {
    boolean isAlreadyRegistered = false;
    for(CompanyJointlyDataConfigurationListener l : companyJointlyDataConfigurationListeners) {
      if(l == listener) {
        isAlreadyRegistered = true;
        break;
      }
    }
    
    if(!isAlreadyRegistered)
      companyJointlyDataConfigurationListeners.add(listener);
  }
  
  /**
   * Removal goes by equals, unlike the identity check used when adding.
   */
  @Override
  public void removeCompanyJointlyDataConfigurationListener(
      CompanyJointlyDataConfigurationListener listener) {
    companyJointlyDataConfigurationListeners.remove(listener);
  }
  
  @Override
  public void addDMSUpdateListener(DMSUpdateListener listener) {
    boolean isAlreadyRegistered = false;
    for(DMSUpdateListener l : dmsUpdateListeners) {
      if(l == listener) {
        isAlreadyRegistered = true;
        break;
      }
    }
    
    if(!isAlreadyRegistered)
      dmsUpdateListeners.add(listener);
  }
  
  @Override
  public void removeDMSUpdateListener(DMSUpdateListener listener) {
    dmsUpdateListeners.remove(listener);
  }
  
  /**
   * Listeners run synchronously, in registration order, on the caller's thread. An exception from
   * one skips the rest and reaches the caller.
   */
  @Override
  public void fireDMSUpdatedInstalled(DMSUpdateListener.DMSUpdateEvent event) {
    for(DMSUpdateListener l : dmsUpdateListeners) {
      l.dmsUpdateInstalled(event);
    }
  }
  
  /**
   * Judges pending configuration values without applying them: each entry gets Ok,
   * RestartRequired, or Error with a message. A changed dms.path must name an existing directory.
   * When the new override flag is true, dms.kdnr and dms.key must not be empty. When it is false,
   * both are marked Ok without being inspected.
   */
  @Override
  public void configChange(ConfigurationChangeEvent event, boolean isTest)
      throws ConfigurationChangeException
  {
    ConfigurationChangeEntry entry;
    entry = event.getConfigurationChangeEntry("dms.path");
    if(entry.hasChanged())
    {
      File dst = new File(entry.getNewValue().getString());
      if(dst.exists())
      {
        if(dst.isDirectory())
        {
          entry.setTestResult(Result.RestartRequired);
        }
        else
        {
          entry.setTestResult(Result.Error, "Ziel ist kein Verzeichnis");
        }
      }
      else
      {
        entry.setTestResult(Result.Error, "Ziel existiert nicht");
      }
    }
    else entry.setTestResult(Result.Ok);
    
    entry = event.getConfigurationChangeEntry("dms.kdnrkey.override");
    if(entry.hasChanged())
      entry.setTestResult(Result.RestartRequired);
    else entry.setTestResult(Result.Ok);
    if(entry.getNewValue().getBoolean())
    {
      entry = event.getConfigurationChangeEntry("dms.kdnr");
      if(entry.hasChanged())
      {
        entry.setTestResult(Result.RestartRequired);
        // Replaces the RestartRequired set just above, so an empty customer number takes
        // precedence over the restart hint.
        if(entry.getNewValue().getString() == null ||
           "".equals(entry.getNewValue().getString()))
         entry.setTestResult(Result.Error, "Keine Kundennummer angegeben");
      }
      else entry.setTestResult(Result.Ok);
      
      entry = event.getConfigurationChangeEntry("dms.key");
      if(entry.hasChanged())
      {
        if(entry.getNewValue().isNotEmpty())
          entry.setTestResult(Result.RestartRequired);
        else 
          entry.setTestResult(Result.Error, "Kein Passwort angegeben");
      }
      else entry.setTestResult(Result.Ok);
    }
    else event.setOkTestResults(new String[]{"dms.kdnr", "dms.key"});
  }
  
  /**
   * Resolves the base, bin, daten, tmp, dokument and config directories, reads the version and
   * decides dmsPathValid. Problems with subdirectories are logged and collected in localError, so
   * all of them show up in one pass. Only the config directory is created when it is missing. An
   * empty dms.path or an unwritable base path returns early, leaving every path null and
   * dmsPathValid false.
   */
  private void checkDMSPaths() throws EngineException
  {
    boolean localError = false;
    
    String basePath = serverContext.getServerConfig().getString("dms.path");
    if(basePath == null || "".equals(basePath))
    {
      LOG.warn("Es wurde noch kein DMS-Basispfad konfiguiert");
      return;
    }

    File dmsBasePath = new File(basePath);
    if(!checkDirectory(dmsBasePath)) {
      LOG.error("Angegebener DMS-Basispfad nicht beschreibbar: " + dmsBasePath.getAbsolutePath());
      return;
    }

    this.dmsBasePath = dmsBasePath;
    LoggerUtils.debug(LOG, "DMS Basispfad konfiguriert nach {0}", dmsBasePath.getAbsolutePath());
    
    
    File dmsBinPath = new File(dmsBasePath, "bin");
    if(checkDirectory(dmsBinPath))
    {
      this.dmsBinPath = dmsBinPath;
      LoggerUtils.debug(LOG, "DMS Binpfad konfiguriert nach {0}", dmsBinPath.getAbsolutePath());
    }
    else
    {
      LOG.error("Angegebener DMS-Binpfad nicht beschreibbar: " + dmsBinPath.getAbsolutePath());
      localError = true;
    }
    
    File dmsDatenPath = new File(dmsBasePath, "daten");
    if(checkDirectory(dmsDatenPath))
    {
      this.dmsDatenPath = dmsDatenPath;
      LoggerUtils.debug(LOG, "DMS Datenpfad konfiguriert nach {0}", dmsDatenPath.getAbsolutePath());
    }
    else
    {
      LOG.error("Angegebener DMS-Datenpfad nicht beschreibbar: " + dmsDatenPath.getAbsolutePath());
      localError = true;
    }
    
    File dmsTmpPath = new File(dmsBasePath, "tmp");
    if(checkDirectory(dmsTmpPath))
    {
      this.dmsTmpPath = dmsTmpPath;
      LoggerUtils.debug(LOG, "DMS Temppfad konfiguriert nach {0}", dmsTmpPath.getAbsolutePath());
    }
    else
    {
      LOG.error("Angegebener DMS-Tmppfad nicht beschreibbar: " + dmsTmpPath.getAbsolutePath());
      localError = true;
    }
    
    File dmsDokumentPath = new File(dmsBasePath, "dokument");
    if(checkDirectory(dmsDokumentPath))
    {
      this.dmsDokumentPath = dmsDokumentPath;
      LoggerUtils.debug(LOG, "DMS Dokumentpfad konfiguriert nach {0}", dmsDokumentPath.getAbsolutePath());
    }
    else
    {
      LOG.error("Angegebener DMS-Dokumentpfad nicht beschreibbar: " 
          + dmsDokumentPath.getAbsolutePath());
      localError = true;
    }
    
    File dmsConfigPath = new File(dmsBasePath, "config");
    if(checkDirectory(dmsConfigPath))
    {
      this.dmsConfigPath = dmsConfigPath;
      LoggerUtils.debug(LOG, "DMS Konfigurationspfad konfiguriert nach {0}", dmsConfigPath.getAbsolutePath());
    } else {
      if(dmsConfigPath.mkdir()) {
        this.dmsConfigPath = dmsConfigPath;
        LoggerUtils.debug(LOG, "DMS Konfigurationspfad konfiguriert nach {0}", dmsConfigPath.getAbsolutePath());
      } else {
        LOG.error("Angegebener DMS-Dokumentpfad konnte nicht erstellt werden: " 
            + dmsConfigPath.getAbsolutePath());
        localError = true;
      }
    }
    
    File versionFile = new File(dmsBasePath, VERSION_FILE);
    // version.dat holds six big-endian ints in the order major, minor, revision, phase, phase
    // level, build. setDmsVersion writes the same order, so both places must change together. A
    // missing or short file aborts with an EngineException.
    try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile))) {
      Version dmsVersion = new Version();
      dmsVersion.setMajor(in.readInt());
      dmsVersion.setMinor(in.readInt());
      dmsVersion.setRevision(in.readInt());
      dmsVersion.setPhaseInt(in.readInt());
      dmsVersion.setPhaselevel(in.readInt());
      dmsVersion.setBuild(in.readInt());
      
      currentVersion = dmsVersion;
    } catch(IOException ex) {
      throw new EngineException(
          "Konnte die Versionsinformation aus der Datei " 
              + versionFile.getAbsolutePath() + " nicht auslesen", ex
      );
    }
    
    // The version in daten/version.dat is compared with the program version. A mismatch marks the
    // paths as invalid, which later blocks locking and the weekly cleanup.
    if(isACUEnvironment())
    {
      File datenVersionFile = new File(dmsDatenPath, VERSION_FILE);
      try(DataInputStream in = new DataInputStream(new FileInputStream(datenVersionFile))) {
        Version dmsVersion = new Version();
        dmsVersion.setMajor(in.readInt());
        dmsVersion.setMinor(in.readInt());
        dmsVersion.setRevision(in.readInt());
        dmsVersion.setPhaseInt(in.readInt());
        dmsVersion.setPhaselevel(in.readInt());
        dmsVersion.setBuild(in.readInt());
        
        currentDataVersion = dmsVersion;
      } catch(IOException ex) {
        throw new EngineException(
            "Konnte die Versionsinformation aus der Datei " 
                + datenVersionFile.getAbsolutePath() + " nicht auslesen", ex
        );
      }
      
      File baseVersionFile = new File(dmsBasePath, VERSION_FILE);
      File versionDatenFile = new File(dmsDatenPath, VERSION_FILE);
      try {
        if(baseVersionFile.exists())
        {
          if(versionDatenFile.exists())
          {
            if(!currentVersion.equals(currentDataVersion)) {
              LoggerUtils.fatal(LOG, 
                  "ACHTUNG: Das Programmpaket " + 
                      "(Version {0}) passt nicht zu den enthaltenen Daten (Version {1})",
                  currentVersion, currentDataVersion);
              // Only logged as fatal: the engine still comes up, but dmsPathValid ends up false.
              localError = true;
            } else {
              LOG.trace("Programmpaket passt zu Datenstand. Beide sind auf Version v" + currentVersion);
            }
          } else {
            LOG.info("Kopiere version.dat vom Basispfad nach <dmsBasePath>/daten/version.dat");
            FileUtils.copy(baseVersionFile, versionDatenFile);
          }
        } else {
          LOG.warn("Es existiert keine version.dat im Basisverzeichnis um ein Versionsvergleich mit dem Datenpfad durchzuführen");
        }
      } catch (IOException e) {
        LOG.error("Fehler während dem Versionsvergleich zwischen Programmpaket und Datenstand: " + e.getLocalizedMessage());
      }

      // A Cmll21oc.llx in the base directory is deleted on every construction, with a warning in
      // the log.
      File cmll21oc = new File(dmsBasePath, "Cmll21oc.llx");
      if(cmll21oc.exists())
      {
        LOG.warn("Achtung: Problematische Datei cmll21oc.llx wird gelöscht!");
        cmll21oc.delete();
      }
    } else
    {
      File cmll21oc = new File(dmsBinPath, "Cmll21oc.llx");
      if(cmll21oc.exists())
      {
        LOG.warn("Achtung: Problematische Datei cmll21oc.llx wird gelöscht!");
        cmll21oc.delete();
      }
    }
    // Runs even when localError is set, because it needs only dmsBasePath, which is known by now.
    buildCobolPathVariables();
    
    dmsPathValid = !localError;
    if(dmsPathValid)
    {
      // The weekly cleanup is registered only for a fully valid installation, once per
      // construction.
      serverContext.getCleanupContext().addWeeklyCleanupListener(new WeeklyCleanupTask(serverContext, this));
    }
  }
  
  /**
   * Maps every placeholder from both static name sets to a directory under the base path. Several
   * names share a target: PROG-BASIS-VERZEICHNIS, PROG-BIN-VERZEICHNIS and LOKAL-BASIS-VERZEICHNIS
   * all point at the base itself, and the DOKU, KUND and KFZ names all point at dokument. With
   * base /srv/dms, LOKAL-LL-VERZEICHNIS becomes /srv/dms/daten/ll_preview.
   */
  private void buildCobolPathVariables()
  {
    Path dmsBasePath = this.dmsBasePath.toPath();
    
    cobolPathVariables.put("PROG-BASIS-VERZEICHNIS", dmsBasePath);
    cobolPathVariables.put("PROG-BILDER-VERZEICHNIS", dmsBasePath.resolve("bmp"));
    cobolPathVariables.put("PROG-BIN-VERZEICHNIS", dmsBasePath);
    cobolPathVariables.put("PROG-LLPRO-VERZEICHNIS", dmsBasePath.resolve("llpro"));
    cobolPathVariables.put("PROG-PAN-VERZEICHNIS", dmsBasePath.resolve("pan"));
    cobolPathVariables.put("LOKAL-BASIS-VERZEICHNIS", dmsBasePath);
    cobolPathVariables.put("LOKAL-DATEN-VERZEICHNIS", dmsBasePath.resolve("daten"));
    cobolPathVariables.put("LOKAL-LLPRO-VERZEICHNIS", dmsBasePath.resolve("daten").resolve("llpro"));
    cobolPathVariables.put("LOKAL-LL-VERZEICHNIS", dmsBasePath.resolve("daten").resolve("ll_preview"));
    cobolPathVariables.put("LOKAL-DOKU-VERZEICHNIS", dmsBasePath.resolve("dokument"));
    cobolPathVariables.put("LOKAL-KUND-VERZEICHNIS", dmsBasePath.resolve("dokument"));
    cobolPathVariables.put("LOKAL-KFZ-VERZEICHNIS", dmsBasePath.resolve("dokument"));
    cobolPathVariables.put("LOKAL-FOTOS-VERZEICHNIS", dmsBasePath.resolve("jpg"));
    cobolPathVariables.put("LOKAL-TEMP-VERZEICHNIS", dmsBasePath.resolve("tmp"));
    cobolPathVariables.put("LOKAL-TRANSFER-VERZEICHNIS", dmsBasePath.resolve("transfer"));
    cobolPathVariables.put("LOKAL-BILDER-VERZEICHNIS",  dmsBasePath.resolve("bmp"));
    
  }
  
  /**
   * Replaces every %NAME% occurrence of the installation-wide placeholders with the mapped
   * directory plus a trailing separator. With base /srv/dms, '%LOKAL-TEMP-VERZEICHNIS%out.txt'
   * becomes '/srv/dms/tmp/out.txt'. Company placeholders are left as they are.
   */
  @Override
  public String replaceCobolVariables(String s) {
    for(String varName : CobolPathVariablesNames) {
      s = s.replace(
        "%" + varName + "%", 
         cobolPathVariables.get(varName).toString() + File.separatorChar);
    }
    
    return s;
  }
  
  /**
   * Works like the global replacement but adds the company number as a directory. Company 3 turns
   * '%LOKAL-KUND-VERZEICHNIS%a.pdf' into '/srv/dms/dokument/3/a.pdf'.
   */
  @Override
  public String replaceCompanyCobolVariables(int companyNumber, String s) {
    for(String varName : CobolCompanyPathVariablesNames) {
      s = s.replace(
        "%" + varName + "%", 
         cobolPathVariables.get(varName).resolve("" + companyNumber).toString() + File.separatorChar);
    }
    
    return s;
  }
  
  /**
   * Global placeholders are replaced first, then company placeholders; the two name sets share no
   * names.
   */
  @Override
  public String replaceCobolVariables(int companyNumber, String s) {
    s = replaceCobolVariables(s);
    s = replaceCompanyCobolVariables(companyNumber, s);
    return s;
  }
  
  @Override
  public boolean isACUEnvironment()
  {
    return true;
  }

  @Override
  public boolean isISEnvironment()
  {
    return false;
  }

  @Override
  public CobolRuntime getCobolRuntime()
  {
    return cobolEngine;
  }
  
  @Override
  public ACUCobolEngine getACUCobolEngine()
  {
    return cobolEngine;
  }

  @Override
  public String getEngineName()
  {
    return "DMSContext";
  }

  /**
   * Refuses access before the engine state reaches INITIALIZED, since the proxy is created only at
   * the end of initEngine. The checked EngineException is wrapped in the unchecked
   * DMSRuntimeException.
   */
  @Override
  public DMSProxy getDmsProxy() throws DMSRuntimeException
  {
    try
    {
      this.ensureMinimalEngineState(EngineState.INITIALIZED);
    }
    catch (EngineException e)
    {
      throw new DMSRuntimeException(e);
    }
    return dmsProxy;
  }

  @Override
  public FileIOProxy getFileIOProxy()
  {
    try
    {
      this.ensureMinimalEngineState(EngineState.INITIALIZED);
    }
    catch (EngineException e)
    {
      throw new DMSRuntimeException(e);
    }
    return fileIOProxy;
  }

  /**
   * Copies bundled files from the /res/dms-files resources into the base directory when the
   * installed version lies in the range encoded in the resource name. The pattern is
   * TARGET_FROM-UNTIL with three-part versions, both bounds inclusive: 'sp2.cfg_7.20.0-7.26.0' is
   * copied to base/sp2.cfg for versions 7.20.0 through 7.26.0. An existing target is overwritten.
   * Names that do not match the pattern are only logged.
   */
  private void copyFilesIfApplicable() {
    Pattern p = Pattern.compile("(.*)_(\\d+\\.\\d+\\.\\d+)-(\\d+\\.\\d+\\.\\d+)");
    try {
      List<ResourceFile> list = Utils.listResourceDirectory("/res/dms-files", Utils.ListType.FILES_ONLY);
      for(ResourceFile file : list) {
        Matcher m = p.matcher(file.getFileName());
        if(m.matches()) {
          // The greedy first group takes everything up to the last underscore before the versions,
          // so 'a_b_1.0.0-2.0.0' targets 'a_b'.
          String fileName = m.group(1);
          Version versionFrom  = Version.parseString(m.group(2));
          Version versionUntil = Version.parseString(m.group(3));
          
          if(versionFrom.compareTo(currentVersion) <= 0 &&
             versionUntil.compareTo(currentVersion) >= 0 ) {
            
            String resFilePath = "/res/dms-files/" + file.getFileName();
            Path dmsFile = this.getBasePath().resolve(fileName);
            
            LOG.info(String.format("Kopiere mitgelieferte Datei %s nach '%s'", 
                file.getFileName(), 
                dmsFile.toAbsolutePath().toString())
            );
            
            try(BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(dmsFile))) {
              Utils.copyStream(Utils.getResourceAsStream(resFilePath), out);
            } catch(IOException e) {
              LOG.error(String.format("Fehler beim Kopieren von %s nach '%s'", 
                  file.getFileName(), 
                  dmsFile.toAbsolutePath().toString())
              );
            }
            
            // The resource's modification time is carried over to the copy. This is attempted even
            // when the copy above failed.
            FileTime lastModifiedTime = file.getLastModifiedTime();
            if(lastModifiedTime != null) {
              try {
                Files.setLastModifiedTime(dmsFile, lastModifiedTime);
              } catch(IOException e) {
                LOG.warn(String.format("Konnte den Zeitstempel der Datei '%s' nicht anpassen", 
                  dmsFile.toAbsolutePath().toString()));
              }
              
            }
            
          }
          
        } else {
          LOG.warn(String.format("Die mitgelieferte Datei '%s' entspricht nicht dem erwarteten Namensschema", 
              file.getFileName()));
        }
      }
    } catch(IOException e) {
      LOG.error("Fehler beim Listing der mitgelieferten DMS-Dateien", e);
    }
  }
  
  public BasicACUCobolSettings getBasicSettings() {
    return basicSettings;
  }
  
  /**
   * Moves the engine from INITIALIZING to INITIALIZED and creates the proxies at the end. When
   * started by the .NET starter, the registry entry for the base path is checked first. If it had
   * to be corrected, the server reboots and this method returns early, leaving the state
   * INITIALIZING.
   */
  @Override
  public void initEngine() throws EngineException, StateException
  {
    this.setEngineState(EngineState.INITIALIZING);
    
    if(serverContext.getServerStarter() == ServerStarter.SERVERSTARTER_NET)
    {
      try
      {
        if(Utils.checkOrUpdateBaseRegistryInformation(getBasePath()))
        {
          String rebootReason = "Korrektur DMSBasePath in der Registry";
          
          // Comparing against the last shutdown reason prevents a reboot loop. If the previous
          // restart already had this reason and the registry still needed a fix, only an error is
          // logged and initialisation continues.
          if(!rebootReason.equals(serverContext.getLastShutdownReason()))
          {
            serverContext.reboot(rebootReason);
            return;
          }
          else
          {
            LOG.error("Es wurde bereits eine Korrektur der Registry vorgenommen "
                + "die scheinbar nicht gegriffen hat!");
          }
        }
      }
      catch (IOException e)
      {
        LOG.error("Fehler beim Zugriff auf die Registry und somit "
            + "Fehler bei der Prüfung oder Anpassung des hinterlegten DMS-Basis-Pfads", e);
      } 
    }
    
    if(dmsPathValid)
    {
      copyFilesIfApplicable();
      try
      {
        // A failure here is logged as a warning and does not stop initialisation.
        checkAndSolveConfigurationConflict();
      }
      catch (IOException e)
      {
        LOG.warn("Die Komptibilitätsprüfung der Konfigurationen schlug fehl", e);
      }
    }
    
    
    try
    {
      // With the override flag set, the customer number and key come from the server
      // configuration. The key is read through getByteArray with PSK and turned into a String with
      // the platform default charset. A CrypterException leaves overrideKeyEnabled true and
      // overrideKey null.
      if(serverContext.getServerConfig().getBoolean("dms.kdnrkey.override"))
      {
        overrideKeyEnabled = true;
        LOG.warn("KDNR und Key werden aus der Konfiguration verwendet!");
        overrideKdnr = serverContext.getServerConfig().getString("dms.kdnr");
        
        overrideKey = new String(serverContext.getServerConfig().getByteArray(
            "dms.key", PSK));
      }
    }
    catch (CrypterException e)
    {
      LOG.error("Es konnte kein gültiger Key aus der Konfiguration geladen werden", e);
    }
    
    // The proxies are created only after the COBOL engine is initialised. getDmsProxy and
    // getFileIOProxy hand them out only once the state below is set.
    cobolEngine.initEngine();
    dmsProxy = new ACUCobolProxy(serverContext, this);
    fileIOProxy = new ACUCobolFileIOProxy(serverContext, this);
    
    this.setEngineState(EngineState.INITIALIZED);
  }
  
  /**
   * Renames qprmyown.cfg and sp2myown.cfg over qpr.cfg and sp2.cfg when present, overwriting the
   * standard files. For a local runtime it then requires the QPRCFG and SP2CFG environment
   * variables to point at the files that runtime uses. Files.isSameFile compares the actual files,
   * so different spellings of the same path pass. Any violation is an IOException, which
   * initEngine only logs.
   */
  public void checkAndSolveConfigurationConflict() throws IOException
  {
    File qprmyown = new File(this.dmsBasePath, "qprmyown.cfg");
    File qprcfg   = new File(this.dmsBasePath, "qpr.cfg");
    
    if(qprmyown.exists())
    {
      LOG.warn("Die Datei '" + qprmyown.getAbsolutePath() + 
          "' existiert und wird nach '" + qprcfg.getAbsolutePath() + 
          "' umbenannt");
      
      if(qprcfg.exists())
      {
        LOG.warn("Die Datei '" + qprcfg.getAbsolutePath() + 
            "' existiert bereits und wird überschrieben");
      }
      
      FileUtils.move(qprmyown, qprcfg);
    }
    
    File sp2myown = new File(this.dmsBasePath, "sp2myown.cfg");
    File sp2cfg   = new File(this.dmsBasePath, "sp2.cfg");
    
    if(sp2myown.exists())
    {
      LOG.warn("Die Datei '" + sp2myown.getAbsolutePath() + 
          "' existiert und wird nach '" + sp2cfg.getAbsolutePath() + 
          "' umbenannt");
      
      if(sp2cfg.exists())
      {
        LOG.warn("Die Datei '" + sp2cfg.getAbsolutePath() + 
            "' existiert bereits und wird überschrieben");
      }
      
      FileUtils.move(sp2myown, sp2cfg);
    }
    
    // The checks stop at the first problem, so a wrong QPRCFG hides any problem with SP2CFG.
    if(cobolEngine.getRuntime() instanceof LocalACUCobolRuntime)
    {
      String envPathString = System.getenv("QPRCFG");
      if(envPathString == null)
      {
        throw new IOException("Die Umgebungsvariable QPRCFG ist nicht definiert");
      }
      Path envQPRCFG = Paths.get(envPathString);
      
      Path qprCfg = ((LocalACUCobolRuntime) cobolEngine.getRuntime()).getQPRCFGPath();
      
      if(!Files.exists(envQPRCFG))
      {
        throw new IOException("Die Umgebungsvariable QPRCFG verweist auf eine nicht existierende Datei: " + 
           envPathString);
      }
      
      if(!Files.isSameFile(qprCfg, envQPRCFG))
      {
        throw new IOException("Die Umgebungsvariable QPRCFG verweist auf die falsche Datei. " + 
             "IST: " + envQPRCFG.toAbsolutePath().toString() + 
             ", SOLL: " + qprCfg.toAbsolutePath().toString());
      }
      
      envPathString = System.getenv("SP2CFG");
      if(envPathString == null)
      {
        throw new IOException("Die Umgebungsvariable SP2CFG ist nicht definiert");
      }
      Path envSP2CFG = Paths.get(envPathString);
      
      Path sp2Cfg = ((LocalACUCobolRuntime) cobolEngine.getRuntime()).getSP2CFGPath();
      
      if(!Files.exists(envSP2CFG))
      {
        throw new IOException(
            "Die Umgebungsvariable SP2CFG verweist auf eine nicht existierende Datei: " + envPathString);
      }
      
      if(!Files.isSameFile(sp2Cfg, envSP2CFG))
      {
        throw new IOException(
            "Die Umgebungsvariable SP2CFG verweist auf die falsche Datei. " + 
           "IST: " + envSP2CFG.toAbsolutePath().toString() + ", " + 
           "SOLL: " + sp2Cfg.toAbsolutePath().toString());
      }
    }
  }
  
  /**
   * Cleans CBLCONFI and repairs sp2.cfg. It then registers the generic message receiver under the
   * key dms and the Auko and Adre entity classes with the database engine, and starts the COBOL
   * engine. initEngine must have run first, because checkSP2Configuration reads the customer
   * number through dmsProxy.
   */
  @Override
  public void startEngine() throws EngineException, StateException
  {
    this.setEngineState(EngineState.STARTING);
    
    File cobolConfig = new File(this.dmsBasePath, DMS_COBOL_CONFIG);
    if(cobolConfig.exists())
    {
      BufferedReader in = null;
      BufferedWriter out = null;
      try
      {
        in = new BufferedReader(new FileReader(cobolConfig));
        String line = null;

        // The first pass only detects a zero CALL_HASH_SIZE. The regex accepts optional spaces, an
        // optional equals sign and quotes, so 'CALL_HASH_SIZE=0', 'CALL_HASH_SIZE 0' and
        // "CALL_HASH_SIZE='0'" all trigger the rebuild, while 'CALL_HASH_SIZE=100' does not.
        boolean rebuildConfig = false;
        while((line = in.readLine()) != null)
        {
          if(line.startsWith("CALL_HASH_SIZE") && line.matches("CALL_HASH_SIZE *=?['\" ]*0['\" ]*"))
          {
            LOG.warn("Nicht kompatible Einstellung in " + cobolConfig.getAbsolutePath() + " "
                + "gefunden: CALL_HASH_SIZE=0");
            rebuildConfig = true;
            break;
          }
        }
        in.close();

        if(rebuildConfig)
        {
          LOG.warn("Entferne CALL_HASH_SIZE aus " + cobolConfig.getAbsolutePath());
          // The second pass copies every line except those starting with CALL_HASH_SIZE into
          // CBLCONFI.tmp, so every CALL_HASH_SIZE line is dropped, not only the zero one. The
          // original is then deleted and the temporary file renamed over it, with FileUtils.move
          // as a fallback when the rename fails.
          File configTmp = new File(this.dmsBasePath, DMS_COBOL_CONFIG + ".tmp");

          in = new BufferedReader(new FileReader(cobolConfig));
          out = new BufferedWriter(new FileWriter(configTmp));

          while((line = in.readLine()) != null)
          {
            if(!line.startsWith("CALL_HASH_SIZE"))
            {
              out.write(line);
              out.newLine();
            }
          }
          in.close();
          out.close();

          if(!cobolConfig.delete())
          {
            LOG.error("Der Neuaufbau von CBLCONFI schlug fehl: Die Datei ist nicht beschreibbar");
          }
          else
          {
            if(!configTmp.renameTo(cobolConfig))
            {
              LOG.error("Die Datei " + configTmp.getAbsolutePath() + " konnte nicht " + 
                  "nach " + cobolConfig.getAbsolutePath() + " umbenannt werden. "
                  + "Verusche die Datei zu verschieben");
              FileUtils.move(configTmp, cobolConfig);
            }
          }
        }
      }
      catch (FileNotFoundException e)
      {
        LOG.error("Fehler beim Prüfen auf CALL_HASH_SIZE in der CBLCONFI: " + e.getLocalizedMessage(), e);
      }
      catch (IOException e)
      {
        LOG.error("Fehler beim Prüfen auf CALL_HASH_SIZE in der CBLCONFI: " + e.getLocalizedMessage(), e);
      }
      finally
      {
        // Closes whatever is still open after an exception; closing a reader or writer that is
        // already closed has no effect.
        if(in != null)
        {
          try {
            in.close();
          } catch (IOException e) { }
        }

        if(out != null)
        {
          try {
            out.close();
          } catch (IOException e) { }
        }
      }
    }
    
    checkSP2Configuration();
    
    serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("dms", genericMessageReceiver);
    serverContext.getDatabaseEngine().addHibernateAnnotatedClass(Auko.class);
    serverContext.getDatabaseEngine().addHibernateAnnotatedClass(Adre.class);
    
    cobolEngine.startEngine();
    this.setEngineState(EngineState.STARTED);
  }
  
  /**
   * From version 7.26 on, removes the dynamic panel parameters SP2OWD, SP2OHT and SP2OAR from
   * sp2.cfg. The file is rewritten only when something was removed. It is called from startEngine
   * and from the update listener registered in the constructor, so the version installed at that
   * moment decides each time.
   */
  void checkSP2Configuration() {
    File sp2Config = new File(this.dmsBasePath, DMS_SP2_CONFIG);
    if(sp2Config.exists()) {
      // Für die Kundennummer 10265 wird die SP2-Konfiguration vor Version 7.30 nicht angepasst
      Version _7_30 = new Version(7, 30, 0);
      if(dmsProxy.getDmsKdnr() == 10265 && _7_30.compareTo(this.currentVersion) > 0) {
        LOG.warn(String.format("Die Datei %s wird nicht angepasst/korrigiert", sp2Config.getName()));
        return;
      }
      
      String content = null;
      boolean modified = false;
      
      try {
        content = Utils.readFileContentAsString(sp2Config);
      } catch (IOException e) {
        LOG.error("Fehler beim Auslesen der Datei sp2.cfg zur Prüfung der Konfiguration");
        return;
      }
      
      // Ab Version 7.26 werden die Parameter für dynamische Panels entfernt
      Version _7_26 = new Version(7, 26, 0);
      if(_7_26.compareTo(this.currentVersion) <= 0) {
        if(content.contains("SP2OWD") || content.contains("SP2OHT") || content.contains("SP2OAR")) {
          LOG.warn(String.format("Die SP2 Konfiguration '%s' enthält Inhalte für dynamische Panels. Erzeuge eine neue %s ohne die Parameter SP2OWD, SP2OHT und SP2OAR",
              sp2Config.getAbsoluteFile(), sp2Config.getName()));
        
          // Each pattern removes everything from the parameter name to the end of its line,
          // including the line break: 'SP2OWD=800' followed by CRLF and 'FOO=1' leaves just
          // 'FOO=1'. Text before the name on the same line stays.
          content = content.replaceAll("SP2OWD[^\\r\\n]+\\r?\\n?", "");
          content = content.replaceAll("SP2OHT[^\\r\\n]+\\r?\\n?", "");
          content = content.replaceAll("SP2OAR[^\\r\\n]+\\r?\\n?", "");

          modified = true;
        }
      }
      
      if(modified) {
        try {
          Utils.writeStringToFile(sp2Config, content, Charset.defaultCharset());
        } catch (IOException e) {
          LOG.error("Datei " + sp2Config.getAbsolutePath() + " konnte nach einer Änderung nicht neu geschrieben werden", e);
        }
      }
    } else {
      LOG.error("Datei " + sp2Config.getAbsolutePath() + " existiert nicht und kann nicht zur Prüfung "
          + "der Konfiguration ausgelesen werden");
    }
  }

  /**
   * Schedules the shared-data synchronisation in two ways. A one-shot unforced run starts 10
   * seconds (1000 * 10 ms) after start, but only when exactly one configuration listener is
   * registered. A forced run goes through the cron engine every day. Errors in either run are
   * logged, not rethrown.
   */
  @Override
  public void startEngineDelayed() throws EngineException, StateException
  {
    if(companyJointlyDataConfigurationListeners.size() == 1)
    {
      Utils.getGlobalTimer().schedule(new TimerTask()
        {
          @Override
          public void run()
          {
            try
            {
              getCompanyJointlyDataConfiguration(false);
            }
            catch (CompanyJointlyDataException e)
            {
              LOG.error("Fehler bei der Synchronisation der Firmendaten", e);
            }
          }
        }, 1000 * 10);
    }
    
    serverContext.getCronEngine().addStaticQuarzJob(new StaticJob()
      {
        @Override
        public void execute(StaticJobExecutionContext context) throws JobExecutionException
        {
          try
          {
            getCompanyJointlyDataConfiguration(true);
          }
          catch (CompanyJointlyDataException e)
          {
            LOG.error("Fehler bei der Synchronisation der Firmendaten", e);
          }
        }
      }, StaticCronTaskIntervall.DAILY);
  }

  @Override
  public GenericDMSMessageReceiver getGenericMessageReceiver()
  {
    return genericMessageReceiver;
  }

  @Override
  public boolean isOverrideKeyEnabled()
  {
    return overrideKeyEnabled;
  }

  @Override
  public String getOverrideKdnr()
  {
    return overrideKdnr;
  }

  @Override
  public String getOverrideKey()
  {
    return overrideKey;
  }

  /**
   * A path passes only if it is an existing directory that the process can write to; a missing
   * path already fails isDirectory.
   */
  private static boolean checkDirectory(File dir)
  {
    if(!dir.isDirectory() || !dir.canWrite())
    {
      return false;
    }
    return true;
  }
  
  @Override
  public File getDmsBasePath()
  {
    return dmsBasePath;
  }
  
  @Override
  public Path getBasePath()
  {
    return dmsBasePath.toPath();
  }
  
  /**
   * The overloads without a company use 0, which maps to the X directory.
   */
  @Override
  public Path getTransferInterfacesPath()
  {
    return getTransferInterfacesPath((short) 0);
  }

  @Override
  public Path getTransferDataPath()
  {
    return getTransferDataPath((short) 0);
  }
  
  /**
   * Narrowing to short wraps numbers above 32767; for example 40000 becomes -25536.
   */
  @Override
  public Path getTransferInterfacesPath(int firma)
  {
    return getTransferInterfacesPath((short) firma);
  }

  @Override
  public Path getTransferDataPath(int firma)
  {
    return getTransferDataPath((short) firma);
  }
  
  /**
   * Builds base/transfer/interfaces/<company>, with company 0 mapped to X: company 12 gives
   * base/transfer/interfaces/12. Nothing is created on disk.
   */
  @Override
  public Path getTransferInterfacesPath(short firma)
  {
    Path interfaces = getBasePath().resolve("transfer").resolve("interfaces");
    
    if(firma == 0) {
      interfaces = interfaces.resolve("X");
    } else {
      interfaces = interfaces.resolve("" + firma);
    }
    
    return interfaces;
  }

  /**
   * Same layout as the interfaces path, under base/transfer/data; company 0 again maps to X.
   */
  @Override
  public Path getTransferDataPath(short firma)
  {
    Path interfaces = getBasePath().resolve("transfer").resolve("data");
    
    if(firma == 0) {
      interfaces = interfaces.resolve("X");
    } else {
      interfaces = interfaces.resolve("" + firma);
    }
    
    return interfaces;
  }
  
  @Override
  public File getDmsTmpPath()
  {
    return dmsTmpPath;
  }
  
  @Override
  public Path getTmpPath()
  {
    return dmsTmpPath.toPath();
  }

  @Override
  public Path getDmsBinPath()
  {
    return dmsBinPath.toPath();
  }

  /**
   * No library directory exists in this environment, so every call ends in a DMSRuntimeException.
   */
  @Override
  public File getDmsLibPath()
  {
    throw new DMSRuntimeException("Unter ACUCobol gibt es keinen Lib-Pfad!");
  }

  ServerContext getServerContext()
  {
    return serverContext;
  }

  @Override
  public File getDmsDokumentPath()
  {
    return dmsDokumentPath;
  }
  
  @Override
  public Path getDokumentPath()
  {
    return dmsDokumentPath.toPath();
  }

  @Override
  public File getDmsDatenPath()
  {
    return dmsDatenPath;
  }

  @Override
  public Path getCpsBasePath()
  {
    throw new DMSRuntimeException("Unter ACUCobol gibt es keinen CPS-Basispfad!");
  }

  @Override
  public Path getCtreeBinPath()
  {
    throw new DMSRuntimeException("Unter ACUCobol gibt es keinen c-treeBinPath!");
  }

  @Override
  public Path getDatenPath()
  {
    return dmsDatenPath.toPath();
  }
  
  @Override
  public Path getDmsConfigPath()
  {
    return dmsConfigPath.toPath();
  }

  @Override
  public Version getDmsVersion()
  {
    return currentVersion;
  }
  
  /**
   * Runs setup/client/installer.exe with --getVersions in that directory, with a 30-second limit,
   * and parses the javaClient field of the JSON it prints. A non-zero exit code becomes an
   * IOException carrying the merged output. Runtime errors inside the try, including the
   * JSONException from bad output, are wrapped as IOException. A missing installer raises
   * IllegalArgumentException before the try, so it is not wrapped.
   */
  @Override
  public Version getClientVersion() throws IOException {
    Path setupPath = this.getBasePath().resolve("setup").resolve("client");
    Path clientInstaller = setupPath.resolve("installer.exe");
    
    if(!Files.exists(clientInstaller)) {
      throw new IllegalArgumentException("Datei installer.exe wurde nicht gefunden");
    }
    
    try { 
      ExecutionResult result = Utils.executeCommand(
        setupPath, 
        TimeUnit.SECONDS.toMillis(30), 
        new String[]{clientInstaller.toAbsolutePath().toString(), "--getVersions"}
      );
    
      if(result.getExitCode() == 0) {
        JSONObject versions = new JSONObject(result.getOutputString());
        return Version.parseString(versions.getString("javaClient"));
      } else {
        throw new IOException(String.format(
            "Kein positiver Exit-Code beim Aufruf von 'installer.exe'. ExitCode: %d, "
             + "Fehlermeldung (kann leer sein): %s", 
            result.getExitCode(), 
            result.getMergedOut()));
      }
    } catch(RuntimeException e) {
      throw new IOException("Fehler bei der Abfrage der lokalen Client-Version", e);
    }
  }
  
  /**
   * Writes the version to base/version.dat in the same six-int layout that checkDMSPaths reads. It
   * then copies the file to daten/version.dat and sets both in-memory versions, so a later restart
   * sees program and data as matching.
   */
  @Override
  public void setDmsVersion(Version dmsVersion) throws IOException
  {
    File versionFile = new File(dmsBasePath, VERSION_FILE);
    DataOutputStream out = new DataOutputStream(new FileOutputStream(versionFile));
    out.writeInt(dmsVersion.getMajor());
    out.writeInt(dmsVersion.getMinor());
    out.writeInt(dmsVersion.getRevision());
    out.writeInt(dmsVersion.getPhaseInt());
    out.writeInt(dmsVersion.getPhaselevel());
    out.writeInt(dmsVersion.getBuild());
    out.close();
    
    File versionDatenFile = new File(dmsDatenPath, VERSION_FILE);
    FileUtils.copy(versionFile, versionDatenFile);
    
    currentVersion = new Version(dmsVersion);
    currentDataVersion = new Version(dmsVersion);
  }
  
  @Override
  public boolean isDmsPathValid()
  {
    return dmsPathValid;
  }

  /**
   * Goes through getFirmenHash, so the first call loads the company list from the proxy.
   */
  @Override
  public boolean isFirmaExistent(int firma)
  {
    return getFirmenHash().containsKey(firma);
  }

  /**
   * Synchronized together with the lock methods. If the lock file was removed from outside, the
   * lock counts as released even though dmsLock is still set.
   */
  @Override
  public synchronized boolean isLocked()
  {
    return dmsLock != null && dmsLock.exists();
  }

  /**
   * Fetches the list from the proxy once and caches it unmodifiable; later company changes in the
   * DMS are not seen by this instance. Needs dmsProxy, which initEngine creates.
   */
  @Override
  public List<Firma> getFirmen() throws DMSRuntimeException
  {
    if(this.firmen == null)
    { 
      List<Firma> firmen = dmsProxy.getFirmen();
      this.firmen = Collections.unmodifiableList(firmen);
    }

    return this.firmen;
  }

  /**
   * Indexes the cached list by company number; if two entries share a number, the later one in the
   * list wins.
   */
  @Override
  public Map<Integer, Firma> getFirmenHash() throws DMSRuntimeException
  {
    if(this.firmenHash == null)
    {
      List<Firma> firmen = getFirmen();
      Map<Integer, Firma> firmenHash = new HashMap<>();
      for(Firma firma : firmen)
      {
        firmenHash.put(firma.getFirmenNr(), firma);
      }

      this.firmenHash = Collections.unmodifiableMap(firmenHash);
    }
    return this.firmenHash;
  }

  /**
   * Returns null for an unknown company number.
   */
  @Override
  public Firma getFirma(int firmennummer) throws DMSRuntimeException
  {
    return getFirmenHash().get(firmennummer);
  }

  @Override
  public CompanyInformation getCompanyInformation(int company) throws DMSRuntimeException
  {
    return dmsProxy.getCompanyInformation(company);
  }

  /**
   * Checks whether a panel file is free by renaming it to NAME.lock and straight back. An existing
   * NAME.lock, an unwritable file or a failed first rename throw a LockException. A failed rename
   * back is reported separately, because the panel file is then left under its .lock name.
   */
  private void tryRenamePANFile(File pan) throws LockException
  {
    File pan_lock = new File(pan.getParentFile(), pan.getName() + ".lock");
    if(pan_lock.exists())
    {
      throw new LockException(1410, 
          "Eine Datei " + pan_lock.getName() + " existiert. Der DMS-Pfad konnte nicht gelockt werden");
    }
    
    if(!pan.canWrite())
    {
      throw new LockException(1410, 
          "Der DMS-Pfad ist nicht beschreibbar und kann daher nicht gesperrt werden");
    }
        
    if(!pan.renameTo(pan_lock))
    {
      throw new LockException(1414, 
          String.format(
              "Unbekannte Module sperren das System! Die Datei '%s' konnte "
              + "nicht nach '%s' umbenannt werden", 
              pan.getAbsolutePath(), pan_lock.getAbsolutePath()
          )
      );
    }
    
    if(!pan_lock.renameTo(pan))
    {
      throw new LockException(1410, 
          "Die " + pan_lock.getName() + " konnte "
              + "aus unbekannten Gründen nicht zurück nach " +
              pan.getName() + " umbenannt werden!");
    }
  }
  
  /**
   * Acquires the exclusive DMS lock in three steps. First it creates base/.lock atomically with
   * the caller's info as content, then it checks that no users are signed in, then it probes three
   * panel files by renaming. If a later step fails, releaseDMSLock deletes the lock file again and
   * the LockException is rethrown. A call while this instance already holds the lock returns at
   * once and keeps the old info text.
   */
  @Override
  public synchronized void requestDMSLock(String info) throws LockException
  {
    if(isLocked()) return;
    
    LOG.debug("Locken des DMS wurde angefragt");
    if(!isDmsPathValid())
    {
      throw new LockException(1410, 
          "Der DMS-Pfad ist nicht gültig und kann daher nicht gesperrt werden");
    }
    
    try
    {
      // dmsLock is assigned only after createNewFile succeeded, so a lock file that belongs to
      // someone else is never recorded, reported by isLocked() or deleted by releaseDMSLock.
      File lockFile = new File(dmsBasePath, ".lock");
      if(!lockFile.createNewFile())
      {
        // The lock belongs to someone else; up to the first 1024 characters of the file are read
        // as its reason. A reason starting with nachtroutine or update, in any letter case, gets
        // its own code; any other reason is echoed in the generic rejection.
        char[] cbuf = new char[1024];
        FileReader in = new FileReader(lockFile);
        int length = in.read(cbuf);
        in.close();
        String lockReason = length > 0 ? new String(cbuf, 0, length) : "";

        if(lockReason != null && lockReason.toLowerCase().startsWith("nachtroutine"))
        {
          throw new LockException(1412, 
              "Die Nachtroutine ist noch aktiv. Der Lock wurde abgewiesen");
        }

        if(lockReason != null && lockReason.toLowerCase().startsWith("update"))
        {
          throw new LockException(1413, 
              "Eine Updateroutine läuft. Der Lock wurde abgewiesen");
        }

        throw new LockException(1410, 
            "Der DMS-Pfad wurde bereits gelockt: " + lockReason + ". "
            + "Der Lock wurde abgewiesen");
      }
      else
      {
        dmsLock = lockFile;
        FileWriter out = new FileWriter(dmsLock);
        out.write(info);
        out.flush();
        out.close();
      }
    }
    catch (IOException e)
    {
      // Any I/O error while creating, reading or writing the lock file is turned into a
      // LockException with code 1410.
      throw new LockException(1410, 
          "Fehler beim locken des DMS-Pfads. Die Lock-Datei konnte nicht erstellt werden", e);
    }
    
    try
    {
      // A client session is tolerated only if it has no login sessions, or exactly one login with
      // exactly one application session whose application id is 20. Any other session rejects the
      // lock with code 1411.
      for(ClientSession clientSession : serverContext.getClientEngine().getClientSessions())
      {
        List<LoginSession> loginSession = clientSession.getLoginSessions();
        if(clientSession.getLoginSessions().size() == 0 || 
          (clientSession.getLoginSessions().size() == 1 && 
           loginSession.get(0).getApplicationSessions().size() == 1 &&
           loginSession.get(0).getApplicationSessions().get(0).getApplicationId() == 20))
        {
          // All is fine
          continue;
        }
        throw new LockException(1411, "Es sind noch Benutzer angemeldet");
      }

      File r6Pan    = new File(dmsBasePath, "pan" + File.separatorChar + "r6.pan");
      File f6Pan    = new File(dmsBasePath, "pan" + File.separatorChar + "f6.pan");
      File adminPan = new File(dmsBasePath, "pan" + File.separatorChar + "kfzadmi.pan");

      // The panel files are probed only after the session check passed; a failure here also
      // releases the lock file.
      tryRenamePANFile(r6Pan);
      tryRenamePANFile(f6Pan);
      tryRenamePANFile(adminPan);

      // Locked
      LOG.debug("DMS wurde gelockt");
    }
    catch (LockException e)
    {
      LOG.debug("Lock konnte nicht bezogen werden: " + e.getLocalizedMessage());
      releaseDMSLock();
      throw e;
    }
  }

  /**
   * Deletes only the lock file this instance created and clears the field. Does nothing when not
   * locked, including when the file has already disappeared from disk.
   */
  @Override
  public synchronized void releaseDMSLock()
  {
    if(!isLocked()) return;
    
    LOG.debug("Lösen des Locks wurde angefragt");
    if(dmsLock != null)
    {
      dmsLock.delete();
      dmsLock = null;
    }
    LOG.debug("Lock wurde gelöst");
  }

  /**
   * Uses the cached configuration unless it is older than the refresh window; returns null for a
   * company that is not in the list.
   */
  @Override
  public CompanyJointlyData getCompanyJointlyDataForCompany(int company)
      throws CompanyJointlyDataException
  {
    Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
    return data.get(company);
  }

  /**
   * Collects every company whose master company is the given one, whatever data type it shares.
   */
  @Override
  public Set<Integer> getCompaniesUsingDataFromCompany(int company)
      throws CompanyJointlyDataException
  {
    Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
    Set<Integer> list = new HashSet<Integer>();
    
    for(CompanyJointlyData companyJointlyData : data.values())
    {
      if(companyJointlyData.getMasterDataCompanyNumber() == company)
      {
        list.add(companyJointlyData.getCompanyNumber());
      }
    }
    
    return list;
  }

  /**
   * Like the int variant, but keeps only companies that take the given data type from that master;
   * company numbers are narrowed to short.
   */
  @Override
  public Set<Short> getCompaniesUsingDataFromCompany(short company, DataType dataType)
      throws CompanyJointlyDataException
  {
    Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
    Set<Short> list = new HashSet<Short>();
    
    for(CompanyJointlyData companyJointlyData : data.values())
    {
      if(companyJointlyData.getMasterDataCompanyNumber() == company && 
         companyJointlyData.isSlaveData(dataType))
      {
        list.add((short) companyJointlyData.getCompanyNumber());
      }
    }
    
    return list;
  }

  /**
   * Finds the group sharing one data type. If the company takes that type from a master, the
   * lookup restarts at the master. Otherwise the result is the company plus every company that
   * takes the type directly from it. Example: 2 and 3 take the type from 1, so asking for 2
   * recurses to 1 and returns {1, 2, 3}. Only one level of slaves is gathered, and the company
   * must exist in the configuration.
   */
  @Override
  public Set<Integer> getCompaniesUsingSameDataAs(int company, DataType dataType)
      throws CompanyJointlyDataException
  {
    Set<Integer> list = new HashSet<>();
    Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
    CompanyJointlyData companyJointlyData = data.get(company);
    
    if(companyJointlyData.isSlaveData(dataType))
    {
      list.addAll(getCompaniesUsingSameDataAs(companyJointlyData.getMasterDataCompanyNumber(), dataType));
    }
    else
    {
      list.add(company);
      
      for(CompanyJointlyData subData : data.values())
      {
        if(subData.getCompanyNumber() == company) continue;
        
        if(subData.getMasterDataCompanyNumber() == company && 
           subData.isSlaveData(dataType))
        {
          list.add(subData.getCompanyNumber());
        }
      }
    }
    
    return list;
  }

  /**
   * Refreshes when there is no cache, when forced, or when more than 23 whole hours have passed.
   * HOURS.between truncates, so 23 h 59 min does not trigger a refresh and 24 h does. Besides
   * being synchronized, the method holds the shared lock from LockContext while it talks to the
   * COBOL side.
   */
  private synchronized Map<Integer, CompanyJointlyData> getCompanyJointlyDataConfiguration(
      boolean force) throws CompanyJointlyDataException
  {
    if( _companyJointlyData == null || force ||
        ChronoUnit.HOURS.between(
            _companyJointlyDataLastSynchronisation, 
            LocalDateTime.now()) > 23)
    {
      Lock lock = LockContext.getSharedLock();
      try
      {
        lock.lock();
        
        // Built fresh on each refresh and put into the cache only at the end, so a failed refresh
        // keeps the previous cache and its timestamp.
        Map<Integer, CompanyJointlyData> companyJointlyData = new HashMap<Integer, CompanyJointlyData>();
             
        String data = serverContext.getDatabaseEngine().getDatabaseConfig()
            .getString(PARAM_SETTINGS);
        
        // The JSON stored by the last refresh. A missing entry is treated as an empty object, so
        // on the first run every company is compared against settings parsed from null.
        JSONObject previousConfig = null;
        JSONObject newConfig = new JSONObject();
        if(data != null)
        {
          previousConfig = new JSONObject(data);
        }
        else
        {
          previousConfig = new JSONObject();
        }
        
        List<Firma> firmen = getFirmen();
        try
        {
          for(Firma firma : firmen)
          {
            // One generic request per company. A JSON, COBOL or generic error aborts the whole
            // refresh before anything is stored.
            GenericRequest request = new GenericRequest("Grundeinstellung::Firma",
                "getGemeinsameDaten");
            request.put("firma", firma.getFirmenNr());

            GenericResponse response = cobolEngine.genericRequest(request);
            JSONObject responseData = response.getResponse();

            // A company that uses another address file is recorded as referencing the company
            // named by the first character of that file name, read as one digit. A name starting
            // with '2' gives verweisAufFirma 2 with gemeinsameAdre true. Only single-digit company
            // numbers can be expressed this way.
            if(!responseData.isNull("andereAdressDateiName"))
            {
              int verweisAufFirma = Integer.parseInt(responseData.getString(
                  "andereAdressDateiName").substring(0, 1));
              
              JSONObject firmaConfig = new JSONObject();
              newConfig.put("" + firma.getFirmenNr(), firmaConfig);
              
              firmaConfig.put("verweisAufFirma", verweisAufFirma);
              firmaConfig.put("gemeinsameAdre", true);
            }
            else
            {
              // verweisAufFirma 0 means no reference and is stored as JSON null. Any other value
              // stores the reference plus every flag from dataTypes.
              if(responseData.getInt("verweisAufFirma") == 0)
              {
                newConfig.put("" + firma.getFirmenNr(), JSONObject.NULL);
              }
              else
              {
                JSONObject firmaConfig = new JSONObject();
                newConfig.put("" + firma.getFirmenNr(), firmaConfig);
                
                firmaConfig.put("verweisAufFirma", responseData.getInt(
                    "verweisAufFirma"));
                
                for(String dataType : dataTypes)
                {
                  firmaConfig.put(dataType,
                      responseData.getBoolean(dataType));
                }
              }
            }
          }
        }
        catch(JSONException e)
        {
          throw new CompanyJointlyDataException("Datenfehler", e);
        }
        catch(CobolRuntimeException e)
        {
          throw new CompanyJointlyDataException("Fehler während der Kommunikation mit dem DMS", e);
        }
        catch(GenericException e)
        {
          throw new CompanyJointlyDataException("Fehler bei der Abfrage der Daten", e);
        }
              
        // The new settings become the stored baseline before listeners are notified. A listener
        // exception therefore leaves the database updated but the in-memory cache and timestamp
        // unchanged.
        serverContext.getDatabaseEngine().getDatabaseConfig()
          .setString(PARAM_SETTINGS, newConfig.toString());
        
        JSONObject previousCompanySettings = null;
        JSONObject newCompanySettings = null;
        
        for(Firma firma : firmen)
        {
          previousCompanySettings = null;
          newCompanySettings = null;
          
          // isNull is true both for a missing key and for JSON null, so a company new to the list
          // and a company without references both parse from null.
          if(!previousConfig.isNull("" + firma.getFirmenNr()))
          {
            previousCompanySettings = previousConfig.getJSONObject("" + firma.getFirmenNr());
          }
          
          if(!newConfig.isNull("" + firma.getFirmenNr()))
          {
            newCompanySettings = newConfig.getJSONObject("" + firma.getFirmenNr());
          }
          
          CompanyJointlyData previousSettings = CompanyJointlyData.parseConfig(
              firma.getFirmenNr(),
              previousCompanySettings);
          CompanyJointlyData newSettings = CompanyJointlyData.parseConfig(
              firma.getFirmenNr(),
              newCompanySettings);
          
          companyJointlyData.put(firma.getFirmenNr(), newSettings);
          
          // Listeners fire only for companies whose parsed settings differ. They run while this
          // thread holds both the monitor and the shared lock.
          if(!newSettings.equals(previousSettings))
          {
            fireCompanyJointlyDataConfigurationChanged(
                firma.getFirmenNr(), 
                previousSettings, 
                newSettings);
          }
        }
        
        _companyJointlyDataLastSynchronisation = LocalDateTime.now();
        _companyJointlyData = companyJointlyData;
      } finally { lock.unlock(); }
    }
    else
    {
      LOG.trace("Ignoriere den Call, da die letzte Synchronisation keine 23h her ist");
    }
    
    return _companyJointlyData;
  }

  /**
   * Calls each listener in registration order on the synchronising thread; an exception from one
   * skips the rest and aborts the refresh.
   */
  private void fireCompanyJointlyDataConfigurationChanged(int company,
      CompanyJointlyData previousSettings, CompanyJointlyData newSettings)
  {
    for(CompanyJointlyDataConfigurationListener listener : companyJointlyDataConfigurationListeners)
    {
      listener.companyJointlyDataConfigurationChanged(company, previousSettings, newSettings);
    }
  }
}
