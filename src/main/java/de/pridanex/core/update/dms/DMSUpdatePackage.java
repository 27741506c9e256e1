package de.pridanex.core.update.dms;

import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;
import static org.slf4j.event.Level.DEBUG;
import static org.slf4j.event.Level.INFO;
import static org.slf4j.event.Level.TRACE;
import static org.slf4j.event.Level.WARN;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.CobolParameter;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.CobolString;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.update.UpdateMonitor;
import de.pridanex.core.update.dms.xml.changelog.ChangelogsDef;
import de.pridanex.core.update.dms.xml.update.UpdateEntry;
import de.pridanex.core.utils.ClasspathResourceResolver;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.FileUtils;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Ein möglichst eigenständiges Objekt zur Handhabung der DMSUpdate-Pakete. Es liest das Updatepaket ein und kann auch
 * bis zu einem gewissen Punkt Verifikationsvorgänge durchführen.
 */
public class DMSUpdatePackage
{

    private final static Logger LOG = LoggerFactory.getLogger(DMSUpdatePackage.class);

    private final static String NS_DMSUPDATE = "http://www.pridanex.de/update/dmsupdate";

    /** Nach 3 Stunden wird eine Warnmail verschickt */
    private static final int MAXTIME_NOTIFICATION_UPDATE_THRESHOLD_HOURS = 3;

    /** Der Pfad zur Updatedatei */
    private File packageFile;

    /** Ausgabepfad, in den extrahiert wird */
    private File outputFolder;

    private File dmsPath;

    private boolean formatCorrect = false;

    /** Gesetzt, wenn nach dem Entpacken eine files.zip vorhanden ist */
    private File filesZip;

    /** Version des Updatesystem-Formats */
    private int updateSystemVersion;

    private UpdateEntry updateDescription;

    /** Das Skript, das unmittelbar vor dem Update ausgeführt wird */
    private File preUpdateExecutionScriptFile;

    /** Das Skript, das unmittelbar nach dem Update ausgeführt wird */
    private File postUpdateExecutionScriptFile;

    private Unmarshaller unmarshaller;

    private Marshaller marshaller;

    private UpdateMonitor updateMonitor;

    private File backupPath;

    private File backupFile;

    private File filesZipFolder;

    private boolean dmspathPrepared = false;

    private ServerContext serverContext;

    /**
     *
     * Erzeuge ein neues DMSUpdatePackage mit einem DMSUpdatepaket, das eingelesen und dadurch auch verifiziert wird.
     * Wenn man das DMSUpdatePackage nachträglich verifizieren will, erzeugt man dafür ein dmsUpdatePackage Objekt und
     * fängt die Exception ab, wenn das File nicht verifiziert werden konnte.
     *
     * @param packageFile
     *            - Das UpdatePackage
     * @param outputFolder
     *            - Der Ausgabeordner, in dem alles entpackt werden soll
     * @param serverContext
     *            - Der ServerContext
     * @throws DMSUpdatePackageFormatException
     *             - Ein DMSUpdatePackage hatte ein falsches Format
     */
    public DMSUpdatePackage(File packageFile,
                            File outputFolder,
                            ServerContext serverContext) throws DMSUpdatePackageFormatException,
                                                                 DMSUpdateException {
        // A null, unreadable or non-regular packageFile is rejected with a format exception; the
        // other checks only run for a readable regular file.
        if (packageFile != null && packageFile.canRead() && packageFile.isFile()) {
            if (outputFolder == null) {
                throw new DMSUpdatePackageFormatException("Es wurde kein Ausgabepfad zum extrahieren angegeben");
            }

            this.packageFile = packageFile;
            this.outputFolder = outputFolder;
            this.serverContext = serverContext;
            // serverContext must not be null; it is dereferenced here and again below with no
            // check.
            this.dmsPath = serverContext.getDmsEngine().getDmsBasePath();

            // Das JAXB-Marshalling vorbereiten
            try {
                JAXBContext jc = JAXBContext.newInstance(UpdateEntry.class.getPackage().getName());
                unmarshaller = jc.createUnmarshaller();
                marshaller = jc.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            } catch (JAXBException e) {
                throw new DMSUpdatePackageFormatException(e);
            }

            // Erzeuge Basis-Ausgabe-Verzeichnis für das Extrahieren der Updatedateien,
            if (!outputFolder.exists()) {
                if (!outputFolder.mkdirs()) {
                    throw new DMSUpdateException("Das Ausgabeverzeichnis konnte nicht erstellt werden: " + outputFolder.getAbsolutePath(), false);
                }
            } else {
                if (!outputFolder.isDirectory()) {
                    throw new DMSUpdateException("Das Ausgabepfad existiert, ist aber kein Verzeichnis: " + outputFolder.getAbsolutePath(), false);
                }

                if (!Utils.canWrite(outputFolder)) {
                    throw new DMSUpdateException("Keine Schreibrechte auf das Ausgabeverzeichnis: " + outputFolder.getAbsolutePath(), false);
                }
            }

            // Backup-Ordner erstellen
            backupPath = new File(outputFolder, "backup");
            // The result of mkdir is ignored; if backupPath cannot be created, this shows up only
            // later, as a null list in compressBackup.
            backupPath.mkdir();

            // Stelle fest ob die CobolRuntime gestartet ist
            if (!serverContext.getDmsEngine().getCobolRuntime().isRunning()) {
                throw new DMSUpdateException("Die CobolEngine läuft nicht. Das Update kann nicht eingespielt werden");
            }

            // Extraction, parsing and validation run inside the constructor, so a constructed
            // object with formatCorrect set has always passed these checks.
            loadUpdatePackage();

            // formatCorrect is set only if all the steps above succeed; installUpdate refuses to
            // run while it is false.
            formatCorrect = true;
        } else {
            throw new DMSUpdatePackageFormatException("Es wurde keine ZIP-Datei zum Einlesen angegeben");
        }
    }

    private void loadUpdatePackage() throws DMSUpdatePackageFormatException {
        log(DEBUG, "Start: Einladen des UpdatePakets...");
        File file;
        try {
            Utils.extractArchive(packageFile, outputFolder);

            // Konfigurationsdatei einlesen
            file = new File(outputFolder, "dmsupdate.xml");
            if (!file.exists()) {
                // Every format error deletes the whole outputFolder, including contents that were
                // there before extraction, because the cleanup deletes the whole folder.
                _cleanAll();
                throw new DMSUpdatePackageFormatException("dmsupdate.xml konnte nicht gefunden werden");
            }
            parseConfig(file);

            // files.zip
            file = new File(outputFolder, "files.zip");
            // A files.zip in the package is optional; without it, filesZip stays null and every
            // file-based step returns early.
            if (file.exists() && file.isFile()) {
                filesZip = file;
            }

        } catch (ZipException e) {
            _cleanAll();
            throw new DMSUpdatePackageFormatException(e);
        } catch (IOException e) {
            _cleanAll();
            throw new DMSUpdatePackageFormatException(e);
        } catch (SAXException e) {
            _cleanAll();
            throw new DMSUpdatePackageFormatException(e);
        } catch (ParserConfigurationException e) {
            _cleanAll();
            throw new DMSUpdatePackageFormatException(e);
        } catch (DMSUpdatePackageFormatException e) {
            _cleanAll();
            throw e;
        } catch (JAXBException e) {
            _cleanAll();
            throw new DMSUpdatePackageFormatException(e);
        }

        log(DEBUG, "Beendet: Einladen des UpdatePakets");
    }

    private void extractFilesZip() throws ZipException, IOException {
        log(DEBUG, "Start: Entpackvorgang der files.zip...");

        // The check on filesZipFolder makes the extraction run once only, even if this method is
        // called again.
        if (filesZip != null && filesZipFolder == null) {
            // Den "files"-Ordner im Outputfolder erstellen
            filesZipFolder = new File(outputFolder, "files");
            filesZipFolder.mkdir();

            // Extrahieren
            Utils.extractArchive(filesZip, filesZipFolder);

            log(DEBUG, "Beendet: Entpackvorgang abgeschlossen");
        }
    }

    private void log(Level level, final Object msg, final Throwable throwable) {
        LoggerUtils.log(LOG, level, throwable, msg.toString());

        // TRACE messages go only to the logger and are never passed on to the UpdateMonitor.
        if (level == TRACE) {
            return; // no trace
        }

        if (updateMonitor != null) {
            updateMonitor.log(msg.toString());
        }
    }

    private void log(Level level, final Object msg) {
        log(level, msg, null);
    }

    /**
     * Eine Methode, die die Konfigurations-Datei einliest und verifiziert. Die eingelesenen Daten werden dann in den
     * Objektvariablen gehalten.
     *
     * @param updateXML
     *            - Das Configfile
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws JAXBException
     */
    @SuppressWarnings("unchecked")
    private void parseConfig(File updateXML) throws ParserConfigurationException,
                                                    SAXException,
                                                    IOException,
                                                    DMSUpdatePackageFormatException,
                                                    JAXBException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        // Keine DOCTYPE-Deklarationen und damit keine externen Entitäten zulassen
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(updateXML);

        // Gegen das XML-Schema validieren
        try {
            // Schema validation runs before the values are read, so the later code can expect the
            // structure that the XSD allows.
            validateDocument(doc);
        } catch (Exception e) {
            throw new DMSUpdatePackageFormatException("Fehler während der Validierung der Update-Konfigurationsdatei. Möglicherweise ist das Format nicht korrekt", e);
        }

        doc.getDocumentElement().normalize();

        // Lese updateSystemVersion
        Integer val = getIntegerFromElement(getNodeByNameNS(doc, NS_DMSUPDATE, "updateSystemVersion"));
        if (val == null) {
            throw new DMSUpdatePackageFormatException("Der obligatorische Wert für updateSystemVersion wurde nicht angegeben");
        }
        updateSystemVersion = val;

        // Verifiziere updateSystemVersion: Aktuell ist nur [1] erlaubt
        if (updateSystemVersion != 1) {
            throw new DMSUpdatePackageFormatException("Nicht unterstützte UpdateSystemVersion: " + updateSystemVersion);
        }

        // Die Updatebeschreibung per JAXB einlesen
        JAXBElement<UpdateEntry> updateEntry = (JAXBElement<UpdateEntry>)unmarshaller.unmarshal(updateXML);
        updateDescription = updateEntry.getValue();

        // Wenn preUpdateExecutionScript angegeben wurde, muss die Datei existieren
        if (updateDescription.getPreUpdateExecutionScript() != null) {
            // Script names are resolved relative to outputFolder and must exist there as regular
            // files after extraction.
            preUpdateExecutionScriptFile = new File(outputFolder, updateDescription.getPreUpdateExecutionScript());
            if (!preUpdateExecutionScriptFile.isFile()) {
                throw new DMSUpdatePackageFormatException("Es wurde ein nicht existierendes preUpdateExecutionScript angegeben: " + updateDescription.getPreUpdateExecutionScript());
            }
        }

        // Wenn postUpdateExecutionScript angegeben wurde, muss die Datei existieren
        if (updateDescription.getPostUpdateExecutionScript() != null) {
            postUpdateExecutionScriptFile = new File(outputFolder, updateDescription.getPostUpdateExecutionScript());
            if (!postUpdateExecutionScriptFile.isFile()) {
                throw new DMSUpdatePackageFormatException("Es wurde ein nicht existierendes postUpdateExecutionScript angegeben: " + updateDescription.getPostUpdateExecutionScript());
            }
        }
    }

    /**
     * Validiere das DOMDokument anhand des XMLSchema
     *
     * @param doc
     *            - Das DOM Dokument das geprüft werden soll
     * @throws SAXException
     * @throws IOException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    private void validateDocument(Document doc) throws SAXException,
                                                       IOException,
                                                       ClassNotFoundException,
                                                       IllegalAccessException,
                                                       InstantiationException {
        Schema schema = null;

        String language = XMLConstants.W3C_XML_SCHEMA_NS_URI;
        SchemaFactory factory = SchemaFactory.newInstance(language);
        factory.setResourceResolver(new ClasspathResourceResolver());

        // The XSD is loaded from the classpath, and the resolver makes imported schemas resolve
        // from the classpath as well.
        Source xsd = new StreamSource(Utils.getResourceAsStream("/res/xsd/dmsupdate.xsd"));
        schema = factory.newSchema(xsd);

        Validator validator = schema.newValidator();
        validator.validate(new DOMSource(doc));

    }

    /**
     * Liest den Tag String ein
     *
     * @param elem
     *            - Das Element, dessen String benötigt wird
     * @return Ein String
     *
     */
    private String getStringFromElement(Node elem) {
        if (elem == null) {
            return null;
        }

        return elem.getTextContent();
    }

    private Integer getIntegerFromElement(Node elem) {
        String val = getStringFromElement(elem);
        if (val == null || "".equals(val)) {
            return null;
        } else {
            return Integer.parseInt(val);
        }
    }

    private Node getNodeByNameNS(Document doc, String ns, String elementName) {
        NodeList elements = doc.getElementsByTagNameNS(ns, elementName);
        // If the element occurs more than once, only the first match in document order is used.
        if (elements == null || elements.getLength() <= 0) {
            return null;
        }
        return elements.item(0);
    }

    private void compressBackup() throws IOException {
        log(DEBUG, "Start: Backupsequenz der veränderten Daten");
        // No backup zip is made when nothing was backed up; backupFile then stays null.
        if (backupPath.list().length == 0) {
            return; // no zip required for no files
        }
        backupFile = new File(outputFolder, "backup.zip");
        FileUtils.createArchiveFromPath(backupPath, backupFile);
        log(DEBUG, "Beendet: Backupsequenz der veränderten Daten");
    }

    /**
     * Führe ein Skript dass sich im outputFolder befindet aus.
     *
     * Parameter: Ausgabeverzeichnis, files-Verzeichnis (oder "-"), DMS-Verzeichnis, Ausgangsbuild, Zielbuild
     *
     * @return Der Exitcode des Skripts
     */
    private int _executeScript(File scriptFile) throws IOException {

        File executeOutLog = new File(outputFolder, "execute-out.log");
        File executeErrLog = new File(outputFolder, "execute-err.log");

        try {
            String prog = scriptFile.getName();
            // Utils.getOS() value 1 gets a "./" prefix so the script is found in the working
            // directory. The command starts with cmd /C, or with sh when the OS value is 1.
            if (Utils.getOS() == 1) {
                prog = "./" + prog;
            }

            // Arguments passed to the script: outputFolder, the files folder or "-" when there is
            // none, the DMS path, the base build and the target build.
            String[] command =
                    new String[] {"cmd",
                                  "/C",
                                  prog,
                                  outputFolder.getAbsolutePath(),
                                  filesZipFolder != null ? filesZipFolder.getAbsolutePath() : "-",
                                  dmsPath.getAbsolutePath(),
                                  "" + getBasedOnBuild(),
                                  "" + getUpdatesToBuild()};
            if (Utils.getOS() == 1) {
                command = Arrays.copyOfRange(command, 1, command.length);
                command[0] = "sh";
            }
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(outputFolder);
            pb.redirectError(executeErrLog);
            pb.redirectOutput(executeOutLog);

            Process p = pb.start();

            int exitCode = p.waitFor();

            if (executeOutLog.length() != 0) {
                LOG.warn("Die STD-Ausgabe von " + prog + " war nicht leer. Es folgt der Inhalt des Logs");
                LOG.warn(Utils.readFileContentAsString(executeOutLog));
            }
            if (executeErrLog.length() != 0) {
                LOG.error("Die ERR-Ausgabe von " + prog + " war nicht leer. Es folgt der Inhalt des Logs");
                LOG.error(Utils.readFileContentAsString(executeErrLog));
            }

            return exitCode;

        } catch (InterruptedException e) {
            // pass as IO-Error
            throw new IOException(e);
        } finally {
            executeOutLog.delete();
            executeErrLog.delete();
        }
    }

    /**
     * Returns -1 when no script is set and 0 when scripts are skipped by the
     * dmsupdater.scripts.skipexecute setting, so the caller cannot tell a skip from a real exit
     * code of 0.
     */
    private int executePreUpdateScript() throws IOException {
        if (preUpdateExecutionScriptFile == null) {
            return -1;
        }

        if (Boolean.parseBoolean(serverContext.getServerProperties().getProperty("dmsupdater.scripts.skipexecute"))) {
            log(WARN, "Das Ausführen des Pre-Updateskripts wird aufgrund der Einstellung übersprungen!");
            return 0;
        }

        log(DEBUG, "Start: PreUpdate-Skript " + preUpdateExecutionScriptFile.getAbsolutePath() + "...");
        int result = _executeScript(preUpdateExecutionScriptFile);
        log(DEBUG, "Beendet: PreUpdate-Skript. Return: " + result);
        return result;
    }

    private int executePostUpdateScript() throws IOException {
        if (postUpdateExecutionScriptFile == null) {
            return -1;
        }

        if (Boolean.parseBoolean(serverContext.getServerProperties().getProperty("dmsupdater.scripts.skipexecute"))) {
            log(WARN, "Das Ausführen des Post-Updateskripts wird aufgrund der Einstellung übersprungen!");
            return 0;
        }

        log(DEBUG, "Start: PostUpdate-Skript " + postUpdateExecutionScriptFile.getAbsolutePath() + "...");
        int result = _executeScript(postUpdateExecutionScriptFile);
        log(DEBUG, "Beendet: PostUpdate-Skript. Return: " + result);
        return result;
    }

    /**
     * Installiere das Update und liefere aufschlussreiche Ergebnislisten als Rückgabewert. <br/>
     *
     * @return liste von modifizierten Dateien
     * @throws DMSUpdateException
     *             - Wenn während der Installation ein Fehler auftritt
     */
    public List<FileInfo> installUpdate() throws DMSUpdateException {
        if (!formatCorrect) {
            throw new DMSUpdateException("Das DMSUpdatePackage wurde nicht richtig initialisiert oder die UpdateDate hatte ein falsches Format.");
        }

        // Rückgabewert
        // Jede File-Info beinhaltet Dateiname, Datum, Ob die Datei verändert wurde oder neu ist
        List<FileInfo> files = new ArrayList<FileInfo>();

        boolean success = false;

        try {
            // Dateien extrahieren und Datenänderungen vornehmen
            // im outputFolder sind die Daten abgelegt

            // CobolRuntime runterfahren, damit für die erste Prüfung alles freigeben wird
            serverContext.getDmsEngine().getCobolRuntime().unloadCVM();

            extractFilesZip();

            // Prüfe ob ein Dateizugriff in einen Update-Bereich erfolgt, obwohl er noch gesperrt ist
            checkAllFilesUnlocked(null);

            // A nonzero exit code of the pre-update script aborts the update before files are
            // changed; the exit code of the post-update script is ignored here.
            int preUpdateResult = executePreUpdateScript();
            if (preUpdateExecutionScriptFile != null && preUpdateResult != 0) {
                throw new DMSUpdateException("Das Pre-Updateskript endete mit dem Exitcode " + preUpdateResult + ". Das Update wird abgebrochen.");
            }

            // Mergevorgang der panels im DMS-Pfad
            mergePanelFiles(files);

            // Im DMS den Pfad vorbereiten und dort alles benötigte sichern
            prepareDMSPathAndBackupFilesRecursive(null);

            // Alles kopieren
            copyFilesRecursive(null, files);

            // Die Cobol-Umsetzroutine update.cob ausführen
            executeDMSUpdateRoutine();

            executePostUpdateScript();

            // Backup komprimieren
            compressBackup();

            success = true;
            return files;
        } catch (IOException e) {
            throw new DMSUpdateException("Fehler während der Installation des Updates: " + e.getLocalizedMessage(), e);
        } catch (CobolRuntimeException e) {
            throw new DMSUpdateException("Fehler während der Installation des Updates: " + e.getLocalizedMessage(), e);
        } catch (RuntimeException e) {
            throw new DMSUpdateException("Fehler während der Installation des Updates: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Führe die in Cobol-Form vorliegende Datei "update.cob" aus, wnen sie existiert.
     *
     * Die Datei liegt in filesZipFolder/$update/update.cob
     *
     * @throws CobolRuntimeException
     */
    private void executeDMSUpdateRoutine() throws CobolRuntimeException {
        if (filesZipFolder == null) {
            return;
        }

        File updateCob = new File(filesZipFolder, "$update" + File.separatorChar + "update.cob");
        if (!updateCob.exists()) {
            return;
        }

        log(INFO, "Start: DMS-Umsetzroutine");

        // Infos zum Transportieren
        CobolParameter params = new CobolParameter(new String[] {"updatePath",
                                                                 "filesPath",
                                                                 "dmsPath",
                                                                 "oldBuild",
                                                                 "newBuild"});

        // Timer erzeugen
        Timer timer = new Timer("DMS Umsetzungstimer");
        // The three-hour mail fires once, 3 * 3600 * 1000 = 10,800,000 ms after the Cobol call
        // starts; the int product stays far below overflow, but raising the hour count past about
        // 596 would overflow it.
        timer.schedule(new DMSTimerTask(true), MAXTIME_NOTIFICATION_UPDATE_THRESHOLD_HOURS * 3600 * 1000);

        // Erzeuge Timer für 6 Uhr
        Calendar cal = Calendar.getInstance();
        // Aim for the next 06:00: at 05:30 today's 06:00 is used, at 14:00 tomorrow's. At exactly
        // 06:xx the hour is not greater than 6, so the time is set to 06:00:00 today, which is
        // already past, and Timer then runs the task at once.
        if (cal.get(HOUR_OF_DAY) > 6) {
            cal.add(DATE, 1);
        }
        cal.set(HOUR_OF_DAY, 6);
        cal.set(MINUTE, 0);
        cal.set(SECOND, 0);
        cal.set(MILLISECOND, 0);

        timer.schedule(new DMSTimerTask(false), cal.getTime());

        // Starte
        try {
            // Each path is passed as a fixed 150-character Cobol string after conversion to a form
            // the ACU runtime accepts; if the conversion fails it throws IOException, which is
            // turned into a CobolRuntimeException below.
            params.setParameter("updatePath", new CobolString(150, Utils.getACUSafePath(outputFolder.getAbsolutePath())));
            params.setParameter("filesPath", new CobolString(150, filesZipFolder != null ? Utils.getACUSafePath(filesZipFolder.getAbsolutePath()) : ""));
            params.setParameter("dmsPath", new CobolString(150, Utils.getACUSafePath(dmsPath.getAbsolutePath())));
            params.setParameter("oldBuild", getBasedOnBuild());
            params.setParameter("newBuild", getUpdatesToBuild());

            // Nun muss der Pfad zum zu exektuierenden Programm noch zusammengestellt werden
            // Der Pfad ist relativ: <outputFolder>/<filesFolder>/$update/update.cob
            String cobolProgPath = outputFolder.getName() + File.separatorChar + filesZipFolder.getName() + File.separatorChar + "$update" + File.separatorChar + "update.cob";

            // Nun der Aufruf
            serverContext.getDmsEngine().getCobolRuntime().callProgram(cobolProgPath, params);

        } catch (IOException e) {
            throw new CobolRuntimeException(-1, "Die Ausgabepfade liegen in einem Pfad mit  inkompatiblen Zeichen für die ACU-Runtime und liesen sich nicht in eine alternative Schreibweise konvertieren: " + e.getLocalizedMessage());
        } finally {
            // Cancelling in finally stops both pending mails whether the Cobol call returns or
            // throws; the timer thread would otherwise keep running and later send a false alarm.
            timer.cancel();
        }

        log(INFO, "Beendet: DMS-Umsetzroutine");
    }

    public boolean hasBackup() {
        return backupFile != null;
    }

    public File getBackupFile() {
        return backupFile;
    }

    /**
     * Führe einen Mergevorgang der Panels durch.
     *
     * Er untersucht Pfad für Pfad den Ordner filesZipFolder/$pan
     *
     * Jeder enthaltene Unterordner wird mit der gleichnamigen Panel-Datei im pan-Ordner des DMS gemergt. Die darin
     * enthaltenen ".pan"-Dateien werden einzeln nacheinander eingespielt.
     *
     * BSP: r6may/r6-024.pan => muss mit dem Panel /pan/r6may.pan gemergt werden.
     *
     * Die Panels r6dru.pan und f6dru.pan werden mit qprcheck verarbeitet, alle anderen mit sp2check und danach noch
     * komprimiert.
     *
     * Bereits existierende Panel-Dateien werden vorher gesichert. Neue/Geänderte Dateien werden in die Logliste
     * eingetragen.
     *
     * @throws DMSUpdateException
     *             - Wenn Probleme auftreten
     */
    private void mergePanelFiles(List<FileInfo> listOfModifiedFiles) throws DMSUpdateException {
        log(DEBUG, "Start: Mergevorgang der Panels");

        if (Boolean.parseBoolean(serverContext.getServerProperties().getProperty("dmsupdater.panels.skipmerge"))) {
            log(Level.WARN, "Das mergen der Panels wird aufgrund der Einstellung übersprungen!");
            return; // Nichts zu tun
        }

        if (filesZipFolder == null) {
            return; // Es gab keine Files
        }

        File panFolder = new File(filesZipFolder, "$pan");

        // Filenameinfilter für Panels
        FilenameFilter panFiles = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".pan");
            }
        };

        if (panFolder.exists()) {
            File dmsPanFolder = new File(dmsPath, "pan");

            File[] panSubfolders = panFolder.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            FileInfo fileInfo = null;
            boolean sp2Panel = true;
            // Gehe alle Unterordner durch und merge dann im Dateibereich
            for (File panSubfolder : panSubfolders) {
                // A subfolder such as $pan/r6may is merged into pan/r6may.pan in the DMS path. Its
                // name is lowercased, and the r6dru/f6dru check compares against that lowercased
                // name.
                File panelCollection = new File(dmsPanFolder, panSubfolder.getName().toLowerCase() + ".pan");

                // Hinzufügen in die Liste
                fileInfo = new FileInfo("pan", panelCollection.getName(), new Date());
                listOfModifiedFiles.add(fileInfo);

                // sp2 bzw. qpr-Panel?
                if ("r6dru.pan".equals(panelCollection.getName())
                    || "f6dru.pan".equals(panelCollection.getName())) {
                    sp2Panel = false; // qpr-Panel
                } else {
                    sp2Panel = true; // sp2-Panel
                }

                // Datei sichern, wenn es sie schon gibt
                if (panelCollection.exists()) {
                    // Erzeuge ein Backup, wenn noch nicht gemacht
                    File backupPanPath = new File(backupPath, "pan");

                    // The pan backup is taken only once per panel file: if backup/pan already
                    // holds a copy, it is not overwritten, so the backup keeps the state from
                    // before the first merge.
                    backupPanPath.mkdir(); // erzeuge Verzeichnis, falls es noch nicht existiert

                    File backupFile = new File(backupPanPath, panelCollection.getName());

                    if (!backupFile.exists()) {
                        try {
                            FileUtils.copy(panelCollection, backupFile);
                        } catch (IOException e) {
                            throw new DMSUpdateException(e);
                        }
                    }

                    fileInfo.setAttibute(FileInfo.FileAttribute.Modified);
                } else {
                    fileInfo.setAttibute(FileInfo.FileAttribute.New);
                }

                // Ein Panel muss nach dem anderen gemerged werden
                log(TRACE, "Starte Mergevorgang aller Panels aus " + panSubfolder.getAbsolutePath() + " nach " + panelCollection.getAbsolutePath());
                // Panel files are merged one after another into the same collection file.
                // listFiles gives no particular order, so the merge order is whatever the file
                // system returns.
                for (File singlePanelFile : panSubfolder.listFiles(panFiles)) {
                    executePanelTool(singlePanelFile, panelCollection, panelCollection.getParentFile(), sp2Panel);
                }
                log(TRACE, "Mergevorgang abgeschlossen");

                // Wenn der Panelkollektion ein SP2-Panel ist, muss es noch komprimiert werden!
                if (sp2Panel) {
                    log(TRACE, "Komprimiere " + panelCollection.getName());

                    File oldPanel = panelCollection;
                    File newPanel = new File(panelCollection.getParent(), panelCollection.getName() + ".new");

                    // In eine gesonderte Datei lesen
                    executePanelTool(oldPanel, newPanel, panelCollection.getParentFile(), sp2Panel);

                    // Verschiebe dann in die Panelkollektion
                    try {
                        FileUtils.move(newPanel, oldPanel);
                    } catch (IOException e) {
                        throw new DMSUpdateException("Fehler beim komprimieren der Panel-Datei! Konnte '" + newPanel.getAbsolutePath() + "' nicht nach '" + oldPanel.getAbsolutePath() + "' verschieben");
                    }
                }
            }
        }

        log(DEBUG, "Beendet: Mergevorgang der Panels");
    }

    /**
     * Führe das Panel-Tool (sp2check bzw. qprcheck) aus, das die Panels mergen kann.
     *
     * @param panelFrom
     * @param panelTo
     * @param panelPath
     *            - Das Arbeitsverzeichnis, in dem bzw. in dessen Elternverzeichnis das Tool gesucht wird
     * @param sp2Panel
     *            - Ob es sich bei der Zieldatei bereits um ein sp2-Archiv handelt für sp2check
     * @throws DMSUpdateException
     */
    private void executePanelTool(File panelFrom, File panelTo, File panelPath, boolean sp2Panel) throws DMSUpdateException {
        // Utils.getOS() value 2 is the only one for which the panel tools are run; any other value
        // aborts the merge.
        if (Utils.getOS() != 2) {
            throw new DMSUpdateException("Das mergen von Panels wird nur unter Windows unterstützt");
        }

        String panelMergeTool = sp2Panel ? "sp2check.exe" : "qprcheck.exe";

        // The tool is looked up first in the pan folder and then in its parent folder, the DMS
        // base path; it is not searched for anywhere else.
        File cmdFile = new File(panelPath, panelMergeTool);
        if (!cmdFile.exists()) {
            cmdFile = new File(panelPath.getParentFile(), panelMergeTool);
            if (!cmdFile.exists()) {
                throw new DMSUpdateException("Konnte das nötige Panel-Tool " + panelMergeTool + " weder in '" + panelPath.getAbsolutePath() + "', noch in '" + panelPath.getParentFile().getAbsolutePath() + "' finden");
            }
        }

        File mergeOutLog = new File(outputFolder, "merge-out.log");
        File mergeErrLog = new File(outputFolder, "merge-err.log");

        try {
            log(TRACE, "Verarbeite " + (sp2Panel ? "SP2" : "QPR") + " Panel " + panelFrom.getName());
            // Der Befehl
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", cmdFile.getAbsolutePath(), panelFrom.getAbsolutePath(), panelTo.getAbsolutePath());
            pb.directory(panelPath);
            pb.redirectError(mergeErrLog);
            pb.redirectOutput(mergeOutLog);

            Process p = pb.start();

            int exitCode = p.waitFor(); // Warte ab

            if (mergeOutLog.length() != 0) {
                LOG.warn("Die STD-Ausgabe von " + cmdFile.getName() + " war nicht leer. Es folgt der Inhalt des Logs");
                LOG.warn(Utils.readFileContentAsString(mergeOutLog));
            }
            if (mergeErrLog.length() != 0) {
                LOG.error("Die ERR-Ausgabe von " + cmdFile.getName() + " war nicht leer. Es folgt der Inhalt des Logs");
                LOG.error(Utils.readFileContentAsString(mergeErrLog));
            }

            // A nonzero exit code from sp2check or qprcheck aborts the whole installation. Panels
            // merged before that point are not restored automatically, but their backups stay in
            // backup/pan.
            if (exitCode != 0) {
                throw new DMSUpdateException("Unbekannter Fehler während des Verarbeitens von '" + panelFrom.getAbsolutePath()
                                             + "'. Der Exitcode war " + exitCode);
            }

        } catch (IOException e) {
            throw new DMSUpdateException("Fehler während des Verarbeitens von '" + panelFrom.getAbsolutePath() + "'. Fehler:"
                                         + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            throw new DMSUpdateException("Fehler während des Verarbeitens von '" + panelFrom.getAbsolutePath() + "'. Fehler:"
                                         + e.getLocalizedMessage());
        } finally {
            // Logger unbedingt löschen
            mergeErrLog.delete();
            mergeOutLog.delete();
        }
    }

    /**
     * Führe eine Dateizugriff auf die Ziel-Dateien durch, um zu garantieren, dass diese nicht geöffnet sind.
     *
     * @param relativePath
     * @throws DMSUpdateException
     */
    private void checkAllFilesUnlocked(final String relativePath) throws DMSUpdateException {
        if (relativePath == null) {
            log(DEBUG, "Start: Prüfe ob Ziel-Dateien im Zugriff sind");
        }
        if (filesZipFolder == null) {
            log(DEBUG, "Beendet: Es gab nichts zu tun");
            return;
        }

        File currentDmsPath = relativePath != null ? new File(dmsPath, relativePath)
                                                  : dmsPath;
        File currentUpdatePath = relativePath != null ? new File(filesZipFolder, relativePath)
                                                     : filesZipFolder;

        // Folders whose names start with $ carry special content ($pan, $update, $daten) and are
        // not mirrored into the DMS path, so they are neither checked nor prepared here.
        if (currentUpdatePath.getName().startsWith("$")) {
            return; // Ordner, die mit $ anfangen, werden übersprungen
        }

        // If the target folder does not exist yet, nothing in it can be locked; the preparation
        // step creates it later.
        if (!currentDmsPath.exists()) {
            return; // nothing to do
        }

        // Muss ein beschreibbares Verzeichnis sein
        if (!currentDmsPath.isDirectory()) {
            throw new DMSUpdateException(MessageFormat.format("Der Pfad ''{0}'' verweist auf eine existierende Datei. Laut Update müsste dies aber ein Verzeichnis sein!", currentDmsPath.getAbsolutePath()), false);
        }

        if (!Utils.canWrite(currentDmsPath)) {
            throw new DMSUpdateException(MessageFormat.format("Der Prozess hat keine Schreibrechte auf den DMS-Pfad ''{0}''", currentDmsPath.getAbsolutePath()), false);
        }

        File[] srcFiles = currentUpdatePath.listFiles(); // muss nicht sortiert sein, damit Ordner am Anfang stehen

        if (srcFiles == null) {
            throw new DMSUpdateException(MessageFormat.format("Der Pfad ''{0}'' erzeugte keine Dateiliste was nicht sein dürfte. Das Update wird abgebrochen", currentUpdatePath.getAbsolutePath()), false);
        }

        // Vergleiche datenquelle durch
        for (File srcFile : srcFiles) {
            if (srcFile.isDirectory()) {
                // Subpaths are joined with "/" whatever the platform; java.io.File accepts this on
                // both Windows and Unix.
                checkAllFilesUnlocked(relativePath == null ? srcFile.getName()
                                                          : relativePath + "/" + srcFile.getName());
            } else {
                File dstFile = new File(currentDmsPath, srcFile.getName());

                if (dstFile.exists()) {
                    FileChannel channel;
                    try {
                        // Opening the file for APPEND and closing it at once changes nothing in
                        // the file, but it fails if another process holds the file open in a way
                        // that blocks writing. Such a failure is reported as a lock and ends the
                        // update.
                        channel = FileChannel.open(dstFile.toPath(), StandardOpenOption.APPEND);
                        if (channel != null) {
                            channel.close();
                        }
                    } catch (IOException e) {
                        LOG.error(String.format("Fehler beim Zugriff auf Datei '%s'. Sie ist womöglich durch einen Fremdprozess gesperrt", dstFile.getAbsolutePath()), e);
                        throw new DMSUpdateException(String.format("Fehler beim Zugriff auf Datei '%s'. Sie ist womöglich durch einen Fremdprozess gesperrt", dstFile.getAbsolutePath()), false);
                    }

                }
            }
        }

        if (relativePath == null) {
            // The lock check also sets dmspathPrepared, so the copy guard is satisfied even if the
            // preparation step is skipped. The flag is set only on the top-level call, where
            // relativePath is null.
            dmspathPrepared = true;
            log(DEBUG, "Beendet: Prüfe ob Ziel-Dateien im Zugriff sind");
        }

    }

    /**
     * Führe eine Vorbereitung des DMS-Pfads und sichere rekursiv die betroffenen Dateien, die im Ursprungsverzeichnis existieren.
     *
     *
     * Dies erfolgt in folgenden Fällen: Fall 1 : Das Verzeichnis existiert: Dann müssen alle Dateien geprüft werden, ob sie existieren. Ist
     * eine Datei bereits vorhanden, dann muss eine Sicherungskopie angelegt werden. Fall 2 : Das Verzeichnis existiert nicht. Es muss erzeugt
     * werden
     *
     * Das Verzeichnis wird also auf jeden Fall angelegt.
     *
     * @param relativePath
     *            - Der relative Pfad
     * @throws DMSUpdateException
     *             - Fehler
     */
    private void prepareDMSPathAndBackupFilesRecursive(final String relativePath) throws DMSUpdateException {
        if (relativePath == null) {
            log(DEBUG, "Start: Vorbereitung des DMS-Pfads");
        }
        if (filesZipFolder == null) {
            log(DEBUG, "Beendet: Es gab nichts zu tun");
            return;
        }

        File currentDmsPath = relativePath != null ? new File(dmsPath, relativePath)
                                                  : dmsPath;
        File currentUpdatePath = relativePath != null ? new File(filesZipFolder, relativePath)
                                                     : filesZipFolder;
        File currentBackupPath = relativePath != null ? new File(backupPath, relativePath)
                                                     : backupPath;

        try {

            if (currentUpdatePath.getName().startsWith("$")) {
                return; // Ordner, die mit $ anfangen, werden übersprungen
            }

            // Existiert der DMS-Pfad?
            if (!currentDmsPath.exists()) {
                // Existiert nicht, also must erzeugt werden
                // Erzeuge also Verzeichnis
                if (!currentDmsPath.mkdirs()) {
                    throw new DMSUpdateException(MessageFormat.format("Der DMS-Pfad ''{0}'' konnte nicht angelegt werden", currentDmsPath.getAbsolutePath()), false);
                }
            } else {
                // Muss ein beschreibbares Verzeichnis sein
                if (!currentDmsPath.isDirectory()) {
                    throw new DMSUpdateException(MessageFormat.format("Der Pfad ''{0}'' verweist auf eine existierende Datei. Laut Update müsste dies aber ein Verzeichnis sein!", currentDmsPath.getAbsolutePath()), false);
                }

                if (!Utils.canWrite(currentDmsPath)) {
                    throw new DMSUpdateException(MessageFormat.format("Der Prozess hat keine Schreibrechte auf den DMS-Pfad ''{0}''", currentDmsPath.getAbsolutePath()), false);
                }
            }

            File[] srcFiles = currentUpdatePath.listFiles(); // muss nicht sortiert sein, damit Ordner am Anfang stehen

            if (srcFiles == null) {
                throw new DMSUpdateException(MessageFormat.format("Der Pfad ''{0}'' erzeugte keine Dateiliste was nicht sein dürfte. Das Update wird abgebrochen", currentUpdatePath.getAbsolutePath()), false);
            }

            for (File srcFile : srcFiles) {
                if (srcFile.isDirectory()) {
                    prepareDMSPathAndBackupFilesRecursive(relativePath == null ? srcFile.getName()
                                                                              : relativePath
                                                                                + "/"
                                                                                + srcFile.getName());
                } else {
                    File dstFile = new File(currentDmsPath, srcFile.getName());
                    // Backup-Modus
                    if (dstFile.exists()) {
                        // Ordner erzeugen wenn noch nicht da
                        if (!currentBackupPath.exists() && !currentBackupPath.mkdirs()) {
                            throw new DMSUpdateException(MessageFormat.format("Der Backuppfad ''{0}'' konnte nicht angelegt werden", currentBackupPath.getAbsolutePath()), false);
                        }

                        // In Ordner reinkopieren
                        FileUtils.copy(dstFile, currentBackupPath);
                    }
                }
            }
        } catch (IOException e) {
            throw new DMSUpdateException("Fehler während der Sicherung der Daten vor dem Update: " + e.getLocalizedMessage(), e, false);
        }

        if (relativePath == null) {
            dmspathPrepared = true;
            log(DEBUG, "Beendet: Vorbereitung des DMS-Pfads");
        }
    }

    /**
     * Eine interne rekursive Methode zum kopieren der Daten. Die Prüfroutine ist in prepareDMSPathAndBackupFilesRecursive.
     * Die Daten werden mit REPLACE_EXISTING kopiert.
     *
     * Das files-Verzeichnis bildet dabei den DMS-Datenpfad ab. Ordner, die mit $ anfangen, werden nicht kopiert, außer $daten:
     * Dessen Dateien werden in den Ordner daten kopiert, allerdings nur, wenn sie dort noch nicht existieren.
     *
     * @param relativePath
     *            - Der relative Pfad innerhalb des files- bzw. DMS-Verzeichnisses
     * @throws DMSUpdateException
     *             - Fehler
     */
    private void copyFilesRecursive(final String relativePath,
                                    List<FileInfo> listOfModifiedFiles) throws DMSUpdateException {
        if (relativePath == null) {
            log(DEBUG, "Start: Kopiervorgang der entpackten Dateien");
        }
        if (filesZipFolder == null) {
            log(DEBUG, "Beendet: Es gab nichts zu tun");
            return;
        }

        if (!dmspathPrepared) {
            throw new DMSUpdateException("Der DMS-Pfad wurde noch nicht vorbereitet", false);
        }

        File currentDmsPath = relativePath != null ? new File(dmsPath, relativePath)
                                                  : dmsPath;
        File currentUpdatePath = relativePath != null ? new File(filesZipFolder, relativePath)
                                                     : filesZipFolder;
        File currentBackupPath = relativePath != null ? new File(backupPath, relativePath)
                                                     : backupPath;

        File currentCopyFile = null;

        try {
            if (currentUpdatePath.getName().startsWith("$")) {
                // Es handelt sich um einen Ordner, der mit $ anfängt
                // Diese Ordner haben eine besondere Bedeutung
                if ("$daten".equalsIgnoreCase(currentUpdatePath.getName())) {
                    // In diesem Ordner dürfen keine weiteren vollständigen Pfade vorkommen, die Dateien werden direkt in Daten kopiert,
                    // allerdings nur wenn sie noch nicht existieren!
                    File[] datenFiles = currentUpdatePath.listFiles();

                    for (File srcFile : datenFiles) {
                        // Verzeichnis?
                        if (srcFile.isDirectory()) {
                            throw new DMSUpdateException(MessageFormat.format("Der Pfad ''{0}'' verweist auf ein Verzeichnis innerhalb von $daten und wird nicht unterstützt!", srcFile.getAbsolutePath()), true);
                        }

                        // relativePath here is "$daten", so the FileInfo for these files records
                        // that name rather than "daten".
                        File dstFile = new File(dmsPath, "daten" + File.separatorChar + srcFile.getName());

                        if (!dstFile.exists()) {
                            FileInfo fileInfo = new FileInfo(relativePath,
                                                             srcFile.getName(),
                                                             new Date(srcFile.lastModified()),
                                                             FileInfo.FileAttribute.New);

                            currentCopyFile = srcFile;
                            FileUtils.copy(srcFile, dstFile);

                            listOfModifiedFiles.add(fileInfo);
                        }
                    }
                }

                return;
            }

            File[] srcFiles = currentUpdatePath.listFiles(); // muss nicht sortiert sein, damit Ordner am Anfang stehen

            FileInfo fileInfo = null;

            for (File srcFile : srcFiles) {
                if (srcFile.isDirectory()) {
                    copyFilesRecursive(relativePath == null ? srcFile.getName()
                                                           : relativePath
                                                             + "/"
                                                             + srcFile.getName(),
                                       listOfModifiedFiles);
                } else {
                    File dstFile = new File(currentDmsPath, srcFile.getName());
                    fileInfo = new FileInfo(relativePath,
                                            srcFile.getName(),
                                            new Date(srcFile.lastModified()),
                                            FileInfo.FileAttribute.New);

                    // Backup-Modus -> für diese Datei wurde bereits ein Backup gesichert
                    if (dstFile.exists()) {
                        fileInfo.setAttibute(FileInfo.FileAttribute.Modified);
                    }

                    currentCopyFile = srcFile;
                    // REPLACE_EXISTING overwrites targets in place. Files that have already been
                    // copied are not rolled back if a later file fails.
                    Utils.copyFile(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    listOfModifiedFiles.add(fileInfo);
                }
            }

        } catch (IOException e) {
            // currentCopyFile names the last file a copy was started for, so the error points to
            // that file when the failure happened while copying.
            if (currentCopyFile != null) {
                throw new DMSUpdateException("Fehler während des Kopierens von '" + currentCopyFile.getAbsolutePath() + "': "
                                             + e.getLocalizedMessage(), e, true);
            }
            throw new DMSUpdateException("Fehler während des Kopierens der Daten: " + e.getLocalizedMessage(), e, true);
        }

        if (relativePath == null) {
            log(DEBUG, "Beendet: Kopiervorgang der entpackten Dateien");
        }
    }

    public int getUpdateSystemVersion() {
        return updateSystemVersion;
    }

    /**
     * Liefere die Systemversion auf die es basiert
     *
     * @return Versionsnummer (DMS)
     */
    public int getBasedOnBuild() {
        return updateDescription.getBasedOnBuild();
    }

    /**
     * Liefere die UUID des Updatepakets
     *
     *
     * @return - Die UUID
     */
    public UUID getUUID() {
        // UUID.fromString throws IllegalArgumentException if the uuid text in the package is
        // malformed.
        return UUID.fromString(updateDescription.getUuid());
    }

    public int getUpdatesToBuild() {
        return updateDescription.getUpdatesToBuild();
    }

    public UpdateMonitor getUpdateMonitor() {
        return updateMonitor;
    }

    /**
     * Setze einen UpdateMonitor, an den die Lognachrichten (außer TRACE) weitergereicht werden.
     *
     * @param updateMonitor
     */
    public void setUpdateMonitor(UpdateMonitor updateMonitor) {
        this.updateMonitor = updateMonitor;
    }

    public boolean isHotDeployment() {
        return updateDescription.isHotDeployment();
    }

    public boolean isFormatCorrect() {
        return formatCorrect;
    }

    public String getDocumentation() {
        return updateDescription.getDocumentation();
    }

    public String getAuthor() {
        return updateDescription.getAuthor();
    }

    public String getPreUpdateExecutionScript() {
        return updateDescription.getPreUpdateExecutionScript();
    }

    public String getPostUpdateExecutionScript() {
        return updateDescription.getPostUpdateExecutionScript();
    }

    public Date getReleaseDate() {
        return updateDescription.getReleaseDate().toGregorianCalendar().getTime();
    }

    public ChangelogsDef getChangelogs() {
        return updateDescription.getChangelogs();
    }

    public String getVersion() {
        return updateDescription.getVersion();
    }

    /**
     * Liefert<br/>
     * TRUE: wenn en dateien innerhalb des update paketes geliefert werden.<br/>
     * FALSE: wenn es keine datei innerhalb des update paketes gibt.
     *
     * @return true / false
     */
    public boolean containsFiles() {
        return filesZip != null;
    }

    /**
     * Lösche alle Extrahierten Dateien usw.
     */
    public void cleanAll() {
        _cleanAll();
    }

    /**
     * Interne Aufräummethode
     */
    private void _cleanAll() {
        if (backupFile != null) {
            // The backup zip lies inside outputFolder anyway, so deleting the folder below would
            // also remove it.
            backupFile.delete();
        }

        // Lösche den Ausgabepfad
        FileUtils.delete(outputFolder, false);
    }

    /**
     * Ein privater Timeout für Dauerläufer zum informieren der Verantwortlichen
     */
    class DMSTimerTask extends TimerTask
    {

        /** Status ob es sich um eine Warnung handelt */
        private boolean durationWarning;

        public DMSTimerTask(boolean durationWarning) {
            this.durationWarning = durationWarning;
        }

        @Override
        public void run() {
            if (durationWarning) {
                serverContext.getMailEngine().sendNotification(NotificationType.Warning,
                                                               SpecialRecipient.VENDOR,
                                                               "Updatesystem",
                                                               null,
                                                               "Die Umsetzungsroutine läuft schon seit 3 Stunden!");

            } else {
                serverContext.getMailEngine().sendNotification(NotificationType.Warning,
                                                               SpecialRecipient.VENDOR,
                                                               "Updatesystem",
                                                               null,
                                                               "Die Umsetzungsroutine läuft noch zu einer frühen Tagesstunde. Es kann zu Blockierungen mit Client-Anmeldungen kommen.");
            }
        }
    }
}
