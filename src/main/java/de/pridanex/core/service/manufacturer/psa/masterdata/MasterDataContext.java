/*
 * Handles the exchange of parts master data for Citroen, Peugeot and Opel: for every company whose
 * brand flag "master-data.enabled" is set, it registers itself with the PSA service as receiver of
 * a master file type and a delta file type. Received files are archived through the service's
 * database file server and placed in the DMS import directory of that company and brand. A master
 * file replaces whatever lies there. Delta files are gathered in a ".tmp" file, appended in order
 * across one receiving session that runs startReceivingFiles, then receiveFile once per file, then
 * endReceivingFiles, which renames the ".tmp" file to the final name. The list of activated
 * companies is shared state, rebuilt by applyConfiguration and emptied by disableAll, both
 * synchronized on this instance.
 */
package de.pridanex.core.service.manufacturer.psa.masterdata;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileReceiver;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.utils.Utils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a sub-service of the PSA service and as its file callback: applyConfiguration passes
 * this instance to addPSABoxSoftFileReceiver, so the PSA service calls the three receiving methods
 * below.
 */
public class MasterDataContext extends AbstractDynamicSubService<PSAService> implements ConfigurationParameter, PSABoxSoftFileReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(MasterDataContext.class);  
    
    /**
     * Master file type: receiving one deletes the final delta file in the same import directory
     * and replaces any existing master file.
     */
    private static final String PARTS_MASTER_DATA_FILE_TYPE = "DP0006_MULTI";
    /**
     * Delta file type: several files of this type in one session are concatenated, in the order
     * received, into "DP0005_MULTI.tmp" before it is renamed.
     */
    private static final String PARTS_DELTA_DATA_FILE_TYPE = "DP0005_MULTI";
    
    /**
     * Holds one entry per enabled brand, so a company with two enabled brands appears twice;
     * disableAll issues its removal calls once per entry.
     */
    private List<Integer> activatedCompanies = new ArrayList<>();
    
    public MasterDataContext(PSAService psaService) {
        super(psaService);
    }
    
    @Override
    public String getSubServiceId() {
        return "MasterData";
    }

    @Override
    public void start() throws ServiceException {
        // Registers the receivers from the current configuration; before this runs, no file types
        // are routed to this instance.
        applyConfiguration();
    }

    @Override
    public void shutdown() { 
        // Removes every receiver registration this instance made, for all three brands and both
        // file types.
        disableAll();
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();
        ConfigurationChangeEntry entry = null;
        for (Firma f : firmen) {
            
            Brand citroenBrand = Brand.CITROEN;
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.master-data.enabled");
            if (entry.getNewValue().getBoolean()) {
                ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");
                if (checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                }
                else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format("Stammdatenaustausch für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", citroenBrand, f.getFirmenNr()));
                }
            }
            else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }

            Brand peugeotBrand = Brand.PEUGEOT;
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.master-data.enabled");
            if (entry.getNewValue().getBoolean()) {
                ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");
                if (checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                }
                else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format("Stammdatenaustausch für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", peugeotBrand, f.getFirmenNr()));
                }
            }
            else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
  
            Brand opelBrand = Brand.OPEL;
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].opel.master-data.enabled");
            if (entry.getNewValue().getBoolean()) {
                ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.opel.receive-path");
                if (checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                }
                else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format("Stammdatenaustausch für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", opelBrand, f.getFirmenNr()));
                }
            }
            else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
            
        }
        
        // A test run only sets test results; receivers are re-registered only for a real change,
        // and then from the stored configuration rather than from the event.
        if (!isTest) {
            applyConfiguration();
        }
    }
    
    /**
     * Rebuilds all registrations from the stored configuration, registering this instance for both
     * file types of each enabled company and brand.
     */
    private synchronized void applyConfiguration() {
        
        // Clearing first ensures a brand or company switched off since the last run loses its
        // receivers; without it, old registrations would stay active beside the new ones.
        disableAll();
                
        for (Firma firma : service.getServerContext().getDmsEngine().getFirmen()) {
            int firmNr = firma.getFirmenNr();
            
            if (service.getConfiguration().getBoolean(firmNr, "company[{company}].citroen.master-data.enabled")) {
                // Added once per enabled brand, so disableAll later covers this company.
                activatedCompanies.add(firmNr);
                LOG.info("Stammdatenaustausch für Firma " + firmNr + " und Marke Citroen wird aktiviert");
                service.addPSABoxSoftFileReceiver(firmNr, Brand.CITROEN, PARTS_MASTER_DATA_FILE_TYPE, this);
                service.addPSABoxSoftFileReceiver(firmNr, Brand.CITROEN, PARTS_DELTA_DATA_FILE_TYPE, this);
            } 
            if (service.getConfiguration().getBoolean(firmNr, "company[{company}].peugeot.master-data.enabled")) {
                activatedCompanies.add(firmNr);
                LOG.info("Stammdatenaustausch für Firma " + firmNr + " und Marke Peugeot wird aktiviert");
                service.addPSABoxSoftFileReceiver(firmNr, Brand.PEUGEOT, PARTS_MASTER_DATA_FILE_TYPE, this);
                service.addPSABoxSoftFileReceiver(firmNr, Brand.PEUGEOT, PARTS_DELTA_DATA_FILE_TYPE, this);
            }
            if (service.getConfiguration().getBoolean(firmNr, "company[{company}].opel.master-data.enabled")) {
                activatedCompanies.add(firmNr);
                LOG.info("Stammdatenaustausch für Firma " + firmNr + " und Marke Opel wird aktiviert");
                service.addPSABoxSoftFileReceiver(firmNr, Brand.OPEL, PARTS_MASTER_DATA_FILE_TYPE, this);
                service.addPSABoxSoftFileReceiver(firmNr, Brand.OPEL, PARTS_DELTA_DATA_FILE_TYPE, this);
            }
            
        }
    }

    /**
     * Returns at once when nothing was registered. Otherwise it removes all six brand and file
     * type combinations for each listed company, whichever brands were actually enabled.
     */
    private synchronized void disableAll() {
        if (activatedCompanies.size() == 0) {
            return;
        }

        for (Integer companyNr : activatedCompanies) {  
            LOG.info("Stammdatenaustausch für Firma " + companyNr + " wird deaktiviert");
            service.removePSABoxSoftFileReceiver(companyNr, Brand.CITROEN, PARTS_MASTER_DATA_FILE_TYPE);
            service.removePSABoxSoftFileReceiver(companyNr, Brand.PEUGEOT, PARTS_MASTER_DATA_FILE_TYPE);
            service.removePSABoxSoftFileReceiver(companyNr, Brand.OPEL, PARTS_MASTER_DATA_FILE_TYPE);
            service.removePSABoxSoftFileReceiver(companyNr, Brand.CITROEN, PARTS_DELTA_DATA_FILE_TYPE);
            service.removePSABoxSoftFileReceiver(companyNr, Brand.PEUGEOT, PARTS_DELTA_DATA_FILE_TYPE);
            service.removePSABoxSoftFileReceiver(companyNr, Brand.OPEL, PARTS_DELTA_DATA_FILE_TYPE);
        }
        
        // Emptying the list lets the next applyConfiguration start from nothing.
        activatedCompanies.clear();
    }

    @Override
    public void startReceivingFiles(int company, Brand brand, String fileType) throws IOException {
        LoggerUtils.debug(LOG, "[firma:{0}, Marke:{1}]. Neue {2} Datei zur Übergabe vorbereiten", company, brand, fileType);

        if (PARTS_DELTA_DATA_FILE_TYPE.equals(fileType)) {
            // Import directory: transfer interfaces path of the company, then the brand's
            // toString() in lower case, then "stammdaten", then "in". receiveFile and
            // endReceivingFiles derive the same path.
            Path dmsImportPath = service.getServerContext().getDmsEngine().getTransferInterfacesPath(company).resolve(brand.toString().toLowerCase()).resolve("stammdaten").resolve("in");
 
            try {
                Files.createDirectories(dmsImportPath);
            }
            catch (IOException e) {
                throw new IOException("Das benötigte Verzeichnis zum Bereitstellen der Datei konnte nicht erstellt werden", e);
            } 
            
            //
            // Eine evtl. noch vorhandene temporäre DP0005_MULTI Datei bereinigen
            //
            Path targetFile = dmsImportPath.resolve(PARTS_DELTA_DATA_FILE_TYPE);
            // The ".tmp" file lies beside the final file in the same directory, so the final
            // rename in endReceivingFiles stays within one directory.
            Path tempTargetFile = targetFile.resolveSibling(PARTS_DELTA_DATA_FILE_TYPE + ".tmp");
            // A remaining ".tmp" from an earlier session still holds delta content and is kept.
            // An existing final file is then appended to it below.
            if (Files.exists(tempTargetFile)) {
                LOG.warn(String.format("Die temporäre Datei '%s' existiert bereits und wird weitergeführt", tempTargetFile.toAbsolutePath().toString()));
            }
            
            // A final delta file still present has not yet been removed by the DMS; it is moved
            // to, or appended onto, the ".tmp" file so its content keeps its place ahead of the
            // new deltas. If the DMS holds the file, the failure is rethrown with a message asking
            // whether it is being imported.
            if (Files.exists(targetFile)) {
                //
                // Da die Delta-Änderungen an die Datei hinten anngehängt werden, muss diese existierende Datei zu einer temporären umbenannt werden.
                // Dann werden die neuen Inhalte ans Ende angefügt.
                //
                LOG.debug(String.format("Die Ziel-Datei '%s' existiert bereits und wird nach '%s' verschoben um die neuen Inhalte an diese datei anzuhängen", targetFile.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                try {
                    moveOrAppendFile(targetFile, tempTargetFile);
                }
                catch (IOException e) {
                    throw new IOException(String.format("Die Datei '%s' konnte vor dem Ergänzen mit neuen Inhalten nicht nach '%s' umbenannt werden. Spielt das DMS diese Datei gerade ein?", targetFile.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()), e);
                }
            }
     
            //
            // Eine temporäre DP0005_MULTI Datei kann im falschen Übergabeverzeichnis liegen. Falls dies der Fall ist,
            // wird sie in die korrekte temporäre Datei übernommen
            //
            Path wrongPath = dmsImportPath.getParent().resolve("DP0005_MULTI.tmp");
            // A stray "DP0005_MULTI.tmp" one level above "in", in the "stammdaten" directory, is
            // appended after the content gathered so far, or becomes the ".tmp" file if none
            // exists yet.
            if (Files.exists(wrongPath)) {
                LOG.warn(String.format("Die Datei '%s' wurde im falschen Verzeichnis abgelegt und wird nun in die korrekte Datei '%s' verschoben", wrongPath.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                try {
                    moveOrAppendFile(wrongPath, tempTargetFile);
                }
                catch (IOException e) {
                    throw new IOException(String.format("Die Datei '%s' konnte nicht nach '%s' verschoben werden", wrongPath.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()), e);
                }
            }

        }
        
    }
    
    @Override
    public void receiveFile(int company, Brand brand, String fileType, Path path) throws IOException {
        LoggerUtils.debug(LOG, "[firma:{0}, Marke:{1}]. Datei {2} wird zum Einspielen im DMS geprüft", company, brand, path.getFileName().toString());

        //
        // Alle zum Einspielen neuer Daten benötigten Verzeichnisse anlegen
        //
        Path dmsImportPath = service.getServerContext().getDmsEngine().getTransferInterfacesPath(company).resolve(brand.toString().toLowerCase()).resolve("stammdaten").resolve("in");
        try {
            Files.createDirectories(dmsImportPath);
        }
        catch (IOException e) {
            throw new IOException("Das benötigte Verzeichnis zum Bereitstellen der Datei konnte nicht erstellt werden", e);
        }
        
        // Switching on the String works because both case labels are compile-time constant fields.
        switch (fileType) {
            case PARTS_MASTER_DATA_FILE_TYPE:
                {
                    LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Eine neue Master-Teiledatei ({2}) wird bereit gestellt", company, brand, fileType);

                    //
                    // Mit dem Empfang einer neuen Master-Datei ist eine am DMS noch
                    // existierende DP0005 Delta Datei obsolet und wird gelöscht
                    //
                    Path targetFile = dmsImportPath.resolve(PARTS_MASTER_DATA_FILE_TYPE);
                    // The master file is first placed under this ".tmp" name and only then renamed
                    // to the final name.
                    Path tempTargetFile = targetFile.resolveSibling(PARTS_MASTER_DATA_FILE_TYPE + ".tmp"); 
                    Path deltaTargetFile = dmsImportPath.resolve(PARTS_DELTA_DATA_FILE_TYPE);                    
                    // Only the final delta file is deleted here; a delta ".tmp" file in the same
                    // directory is left as it is.
                    if (Files.exists(deltaTargetFile)) {
                        LOG.warn(String.format("Die Delta-Datei '%s' existiert noch und ist mit dem Empfang dieser neuen Master-Datei obsolet. Datei wird gelöscht", deltaTargetFile.toAbsolutePath().toString()));
                        Files.delete(deltaTargetFile);
                    }
                    
                    //
                    // Bereits existierende temporäre und Ziel-Dateien werden durch die neue Master-Datei ersetzt
                    //
                    if (Files.exists(tempTargetFile)) {
                        LOG.warn(String.format("Die temporäre Datei '%s' existiert bereits und wird zuvor bereinigt", tempTargetFile.toAbsolutePath().toString()));
                        // Files.move without REPLACE_EXISTING throws FileAlreadyExistsException
                        // when the target exists, so the ".tmp" file and the final file are
                        // removed before the moves below.
                        Files.delete(tempTargetFile);
                    }
                    
                    if (Files.exists(targetFile)) {
                        LOG.debug(String.format("Die Ziel-Datei '%s' existiert bereits und wird zuvor bereinigt", targetFile.toAbsolutePath().toString()));
                        try {
                            // Failure here is rethrown before the file is archived or moved, so
                            // the received file stays at path.
                            Files.delete(targetFile);
                        }
                        catch (IOException e) {
                            throw new IOException(String.format("Die Ziel-Datei '%s' konnte vor dem Einspielen einer neuen Datei nicht bereinigt werden. Spielt das DMS diese Datei gerade ein?", targetFile.toAbsolutePath().toString()), e);
                        }
                    }

                    //
                    // Nun die Datei noch im Archiv der Datenbank aufnehmen
                    //
                    DatabaseFileServer fileServer = service.getServiceFileServer();
                    // Archiving happens while the file is still at path, before the move below
                    // takes it away. A DatabaseFileException is only logged and delivery goes on.
                    // An IOException from Files.size is not caught here and leaves receiveFile.
                    // Compression is enabled strictly above 10 * 1024 * 1024 = 10,485,760 bytes,
                    // so a file of exactly that size is stored uncompressed.
                    try {
                        //
                        // Nun noch in die Datenbank alles eintragen was nötig ist, damit der Datentransfer ausgewertet werden kann
                        //
                        DatabaseFileBuilder databaseFileBuilder = fileServer.createDatabaseFileBuilder().from(path)
                                .setName(PARTS_MASTER_DATA_FILE_TYPE)
                                .setCompanyCode(company)
                                .setMediaType("text/plain")
                                //
                                // Wenn die Datei größer als 10 MB ist dann gleich komprimieren
                                //
                                .enableCompression(Files.size(path) > (10 * 1024 * 1024)); 
                        MetadataBuilder metadataBuilder = fileServer.createMetadataBuilder()
                                .setDirection(Metadata.Direction.Incoming)
                                .withDescription("Teilestamm Master-Datei. Hersteller " + brand);
                        
                        // For a brand other than the three listed, dmsInterface stays null and is
                        // still passed to setInterface after the warning.
                        Interface dmsInterface = null;
                        switch (brand) {
                            case CITROEN:
                                dmsInterface = Interface.ID0294;
                                break;
                            case PEUGEOT:
                                dmsInterface = Interface.ID0364;
                                break;
                            case OPEL:
                                dmsInterface = Interface.ID0361;
                                break;
                            default :
                                LOG.warn("Nicht abgedeckter Hersteller " + brand + " für das Setzen des Interface in der Datenbank");
                                break;
                        }
                        
                        // The outer build() completes the archive entry; its return value is not
                        // kept.
                        databaseFileBuilder.withMetadata(metadataBuilder.setInterface(dmsInterface).setBrand(brand).isTraceFile().build()).build();
                    }
                    catch (DatabaseFileException e) {
                        LOG.error("Datei konnte nicht in der Datenbank archiviert werden", e);
                    }

                    //
                    // Exklusiv in das DMS Verzeichnis verschieben
                    //
                    try {
                        LOG.debug(String.format("Datei '%s' wird nach '%s' verschoben", path.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                        // Moving to the ".tmp" name first and renaming afterwards means the final
                        // name only appears once the whole file has reached the import directory.
                        Files.move(path, tempTargetFile);
                        LOG.debug(String.format("Verschiebevorgang erfolgreich abgeschlossen. Datei wird nach '%s' umbenannt", (targetFile.toString())));
                        Files.move(tempTargetFile, targetFile);
                    }
                    catch (IOException e) {
                        LoggerUtils.error(LOG, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht erfolgreich verschoben werden", company, brand, path.toAbsolutePath().toString());
                        // Rethrown after logging so the caller sees that delivery failed.
                        throw e;
                    }
                }
                break;
            case PARTS_DELTA_DATA_FILE_TYPE:
                {
                    LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Eine neue Delta-Teiledatei ({2}) wird bereit gestellt", company, brand, fileType);

                    //
                    // Die Einhaltung der Reihenfolge muss sichergestellt bleiben, daher immer an die vorige DP0005_MULTI Datei falls
                    // existent direkt anfügen.
                    //
                    Path tempTargetFile = dmsImportPath.resolve(PARTS_DELTA_DATA_FILE_TYPE + ".tmp");

                    DatabaseFileServer fileServer = service.getServiceFileServer();
                    // Same archiving as for the master file, with the delta name and description;
                    // here too a DatabaseFileException is only logged.
                    try {
                        //
                        // Nun noch in die Datenbank alles eintragen was nötig ist, damit der Datentransfer ausgewertet werden kann
                        //
                        DatabaseFileBuilder databaseFileBuilder = fileServer.createDatabaseFileBuilder().from(path)
                                .setName(PARTS_DELTA_DATA_FILE_TYPE)
                                .setCompanyCode(company)
                                .setMediaType("text/plain")
                                //
                                // Wenn die Datei größer als 10 MB ist dann gleich komprimieren
                                //
                                .enableCompression(Files.size(path) > (10 * 1024 * 1024)); 
                        MetadataBuilder metadataBuilder = fileServer.createMetadataBuilder()
                                .setDirection(Metadata.Direction.Incoming)
                                .withDescription("Teilestamm Delta-Datei. Hersteller " + brand);
                        
                        Interface dmsInterface = null;
                        switch (brand) {
                            case CITROEN:
                                dmsInterface = Interface.ID0294;
                                break;
                            case PEUGEOT:
                                dmsInterface = Interface.ID0364;
                                break;
                            case OPEL:
                                dmsInterface = Interface.ID0361;
                                break;
                            default :
                                LOG.warn("Nicht abgedeckter Hersteller " + brand + " für das Setzen des Interface in der Datenbank");
                                break;
                        }
                        
                        databaseFileBuilder.withMetadata(metadataBuilder.setInterface(dmsInterface).setBrand(brand).isTraceFile().build()).build();
                    }
                    catch (DatabaseFileException e) {
                        LOG.error("Datei konnte nicht in der Datenbank archiviert werden", e);
                    }

                    //
                    // Exklusiv in das DMS Verzeichnis verschieben, bzw. anfügen
                    //
                    try {
                        // Same rule as moveOrAppendFile. Example: deltas A then B in one session:
                        // A is moved to become the ".tmp" file, then B's bytes are appended,
                        // giving A followed by B.
                        if (Files.exists(tempTargetFile)) {
                            LOG.debug(String.format("Datei '%s' wird um weitere Inhalte ergänzt", tempTargetFile.toAbsolutePath().toString()));
                            try (
                                    BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(tempTargetFile, StandardOpenOption.APPEND));
                                    InputStream in = Files.newInputStream(path, StandardOpenOption.READ)) {
                                Utils.copyStream(in, out);
                            }
                            // The source is deleted only after try-with-resources has closed both
                            // streams. If copying throws, the source stays at path and the
                            // exception is rethrown below.
                            Files.delete(path);
                        }
                        else {
                            LOG.debug(String.format("Datei '%s' wird nach '%s' verschoben", path.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                            Files.move(path, tempTargetFile);
                        }

                    }
                    catch (IOException e) {
                        LoggerUtils.error(LOG, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht erfolgreich verschoben werden", company, brand, path.toAbsolutePath().toString());
                        throw e;
                    }
                }
                break;
            default:
                // Logged without an exception, so the PSA service gets no failure for an unhandled
                // type.
                LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Dateityp {2} derzeit noch unbehandelt", company, brand, fileType);
        }
    }
 
    
    /**
     * Appends sourceFile's bytes to destinationFile if that file exists and then deletes the
     * source; otherwise it moves the source to the destination. On success the source is gone in
     * both cases.
     */
    private void moveOrAppendFile(Path sourceFile, Path destinationFile) throws IOException {
        if (Files.exists(destinationFile)) {
            LOG.debug(String.format("Datei '%s' wird um weitere Inhalte ergänzt", destinationFile.toAbsolutePath().toString()));
            try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(destinationFile, StandardOpenOption.APPEND));
                    InputStream in = Files.newInputStream(sourceFile, StandardOpenOption.READ)) {
                Utils.copyStream(in, out);
            }
            // Deleted only after the copy finished and both streams were closed; a failed copy
            // leaves the source in place.
            Files.delete(sourceFile);
        }
        else {
            LOG.debug(String.format("Datei '%s' wird nach '%s' verschoben", sourceFile.toAbsolutePath().toString(), destinationFile.toAbsolutePath().toString()));
            Files.move(sourceFile, destinationFile);
        }
    }

    
    @Override
    public void endReceivingFiles(int company, Brand brand, String fileType) {
        if (PARTS_DELTA_DATA_FILE_TYPE.equals(fileType)) {
            //
            // Nun die evtl. angelegte temporäre Datei finalisieren
            //
            LoggerUtils.debug(LOG, "[firma:{0}, Marke:{1}]. Prozess der letzten empfangenen Datei {2} wird abgeschlossen", company, brand, fileType);
            Path dmsImportPath = service.getServerContext().getDmsEngine().getTransferInterfacesPath(company).resolve(brand.toString().toLowerCase()).resolve("stammdaten").resolve("in");
            Path targetFile = dmsImportPath.resolve(PARTS_DELTA_DATA_FILE_TYPE);
            Path tempTargetFile = targetFile.resolveSibling(PARTS_DELTA_DATA_FILE_TYPE + ".tmp");
            if (!Files.exists(tempTargetFile)) {
                LOG.error(String.format("Die temporäre Datei '%s' existiert nicht was an dieser Stelle ein Fehler sein muss", tempTargetFile.toAbsolutePath().toString()));
                return;
            }
            LOG.debug(String.format("Temporäre Datei '%s' wird in finalen Dateinamen '%s' verschoben", tempTargetFile.toAbsolutePath().toString(), targetFile.toAbsolutePath().toString()));
            try {
                // If this move fails, the ".tmp" file stays, and the next startReceivingFiles logs
                // a warning and carries it on, so its content is not lost.
                Files.move(tempTargetFile, targetFile);
            }
            catch (IOException e) {
                LOG.error(String.format("Die Datei '%s' konnte nicht in die finale Datei '%s' umbenannt werden!", tempTargetFile.toAbsolutePath().toString(), targetFile.toAbsolutePath().toString()), e);
            }
        } 
    }

 
}
