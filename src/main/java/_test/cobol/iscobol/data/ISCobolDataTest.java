/*
 * Manual test harness for an isCOBOL runtime that reads indexed COBOL data files through a ctree
 * index server and calls COBOL programs through generated linkage classes. main sets every runtime
 * system property first and then sends one generic JSON request through a COBOL program. The
 * private methods are alternative experiments that are not called from main. They walk files
 * sequentially until status 10 (end of file), read single keyed records, or call COBOL entry
 * points. Each file test works the same way: open the file, position or build a record, read into
 * that record, and print its fields.
 */
package _test.cobol.iscobol.data;

import _test.AbstractTestClass;

import com.iscobol.java.IsCobol;
import com.iscobol.java.StopRunAsException;
import com.iscobol.rts.IscobolRuntimeException;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.dms.CobolTypeFormats;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.acucobol.EntityUtils;
import de.pridanex.core.dms.cobol.iscobol.files.ClientFiles;
import de.pridanex.core.dms.cobol.iscobol.files.SystemFiles;
import de.pridanex.core.dms.cobol.iscobol.io.FileFactory;
import de.pridanex.core.dms.cobol.iscobol.io.FileHandle;
import de.pridanex.core.dms.cobol.iscobol.io.OpenMode;
import de.pridanex.core.utils.NativeLibs;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.j2c.easylinkage.CobolLink_GENERICREQUEST;
import de.lanvotix.j2c.easylinkage.CobolLink_GETTERMINE;
import de.lanvotix.j2c.easylinkage.CobolLink_LOGIN;
import de.lanvotix.j2c.io.BenuFile;
import de.lanvotix.j2c.io.BenuRec;
import de.lanvotix.j2c.io.FileException;
import de.lanvotix.j2c.io.InvalidDataException;
import de.lanvotix.j2c.io.NumberTooLongException;
import de.lanvotix.j2c.io.Pct1File;
import de.lanvotix.j2c.io.Pct1Rec;
import de.lanvotix.j2c.io.PctlFile;
import de.lanvotix.j2c.io.PctlRec;
import de.lanvotix.j2c.io.PpmoFile;
import de.lanvotix.j2c.io.PpmoRec;
import de.lanvotix.j2c.io.TprsFile;
import de.lanvotix.j2c.io.TprsRec;
import de.lanvotix.j2c.io.VerwFile;
import de.lanvotix.j2c.io.VerwRec;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ISCobolDataTest extends AbstractTestClass {

    public static void main(String[] args) {

        // Logs the native search path before loading the ctree library, so a failed load can be
        // checked against the directories the JVM searched.
        LOG.info(System.getProperty("java.library.path"));
        NativeLibs.loadAuto("ctree");

        // Debugger für ISCobol aktivieren
        final boolean coboldebug = false;

        System.setProperty("iscoboo.CPSSTOPONERROR", "1");

        // The index server address comes from the test.ctree.server property when it is given,
        // otherwise from the built-in default. Every runtime property here is set before the first
        // call into the runtime (getEnvironment, proxy.run).
        System.setProperty("iscobol.file.index.server", System.getProperty("test.ctree.server", "#5597@10.0.0.130"));
        System.setProperty("iscobol.file.index", "ctreej");
        System.setProperty("iscobol.file.datacompress", "true");
        System.setProperty("iscobol.file.indexed_file_prefix", ".");
        System.setProperty("iscobol.encoding", "cp1252");

        System.setProperty("iscobol.license.2025", "<ISCOBOL_LICENSE_2025>");
        System.setProperty("iscobol.license.2024", "<ISCOBOL_LICENSE_2024>");

        System.setProperty("iscobol.kfz3000.base.path", "C:\\shares\\CPS\\product\\kfz3000");
        System.setProperty("iscobol.kfz3000.local.path", "C:\\shares\\CPS\\data\\kfz3000");

        System.setProperty("iscobol.root", "fakedms");
        System.setProperty("iscobol.file.status", "com.iscobol.io.FileStatus85");
        System.setProperty("iscobol.file.input_nolock", "1");
        System.setProperty("iscobol.file.index.check_all_keys", "1");
        System.setProperty("iscobol.file.linesequential", "lseqacu");
        System.setProperty("iscobol.file.sequential", "seqacu");
        System.setProperty("iscobol.properties.acu_compat", "1");
        System.setProperty("iscobol.file.prefix_separator", "/");

        // coboldebug is a local constant, so rundebug=2 is only set when the constant is edited to
        // true before starting.
        if (coboldebug) {
            LOG.warn("Setze iscobol.rundebug = 2");
            System.setProperty("iscobol.rundebug", "2");
        }

        LOG.info("Starte ISCobolDataTest...");
        LOG.info("ISCobol Version: {}", IsCobol.getEnvironment("runtime.version"));

        try {
            // The request names a handler and an operation and carries firma=2 as its only
            // parameter.
            GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten");
            request.put("firma", 2);

            LOG.debug("GenericRequest: {}", request.toJSON().toString(2));

            // The proxy's jsonString field works in both directions: the serialized request is
            // written into it before run(), and after run() the same field is read back and parsed
            // as the response.
            CobolLink_GENERICREQUEST proxy = new CobolLink_GENERICREQUEST();
            String data = request.toJSON().toString();
            proxy.jsonString.set(data);
            // The int returned by run() is only logged and does not decide whether the response
            // gets parsed.
            int result = proxy.run();

            LOG.debug("Ergebnis GenericRequest: {}", result);

            GenericResponse response = GenericResponse.parseFrom(proxy.jsonString.basicToString());

            LOG.debug("GenericResponse: {}", response.toJSON().toString(2));

        } catch (JSONException | IscobolRuntimeException | StopRunAsException e) {
            LOG.error("Fehler beim GenericRequest", e);
        } catch (GenericException e) {
            LOG.error("Backend meldet Fehler", e);
        }

        LOG.info("ISCobolDataTest beendet.");
    }

    @SuppressWarnings("unused")
    private static void testLoadFirmen() {
        List<Firma> firmen = new ArrayList<>();
        try {
            FileFactory.stream(SystemFiles.PPMO, OpenMode.INPUT).forEach(rec -> {
                LOG.info("Firma: {}", rec.getPpmoFirma());
                Firma firma = new Firma();
                // The firm number read from PPMO is narrowed to int for the Firma bean. The same
                // int also selects the per-firm VERW file in the second pass.
                firma.setFirmenNr((int) rec.getPpmoFirma());
                firma.setBezeichnung(rec.getPpmoAnw1());

                firmen.add(firma);
            });
        }
        catch( FileException ex ) {
            throw new DMSRuntimeException(ex);
        }

        for( Firma firma : firmen ) {

            LOG.info("Lade Bezeichnung für Firma Nr. {} aus VERW", firma.getFirmenNr());

            // try-with-resources closes the per-firm handle after each iteration, also when the
            // read throws.
            try (FileHandle<VerwFile, VerwRec> handle = FileFactory.openFile(ClientFiles.VERW, firma.getFirmenNr(), OpenMode.INPUT)) {

                VerwFile file = handle.getFile();
                VerwRec record = handle.createRecord();
                record.setVerwNr(1);
                // Keyed read on key NR with VERW-NR preset to 1; the record is filled in place.
                file.read(record, "NR");
                firma.setBezeichnung(record.getVerwFname1a());

            }
            catch( NumberTooLongException ex ) {
                LOG.error("Fehler beim Laden der VERW für Firma Nr. {}", firma.getFirmenNr(), ex);
                throw new DMSRuntimeException(ex);
            }
            catch( FileException ex ) {
                // Status 35 means the file does not exist. The firm then keeps the PPMO name from
                // the first pass, and the loop moves on. Any other status aborts the whole load as
                // a DMSRuntimeException.
                if( ex.getPrimaryCode() == 35 ) {
                    LOG.warn("Kein VERW-Eintrag für Firma Nr. {} gefunden (Datei VERW-{} existiert nicht)!", firma.getFirmenNr(), firma.getFirmenNr());
                }
                else {
                    LOG.error("Fehler beim Laden der VERW für Firma Nr. {}, Code: {}", firma.getFirmenNr(), ex.getPrimaryCode(), ex);
                    throw new DMSRuntimeException(ex);
                }
            }

        }
    }

    /**
     * Reads every BENU record of client 1 with an explicit handle. The loop only ends through the
     * FileException from readNext, and status 10 counts as normal end of file.
     */
    private static void benuTest() {
        try (FileHandle<BenuFile, BenuRec> handle = FileFactory.openFile(ClientFiles.BENU, 1, OpenMode.INPUT)) {
            BenuFile benuFile = handle.getFile();

            // One record object is reused for every readNext, so each read overwrites the previous
            // contents.
            BenuRec benuRecord = new BenuRec();
            try {
                while( true ) {
                    benuFile.readNext(benuRecord);
                    System.out.println(benuRecord.getBenuBenu() + " -> '" + benuRecord.getBenuPasswort().trim() + "'");
                    System.out.println("Admin: " + benuRecord.getBenuAdmin());
                }
            }
            catch( FileException ex ) {
                if( ex.getPrimaryCode() == 10 ) {
                    System.out.println("Dateiende erreicht");
                }
                else {
                    ex.printStackTrace();
                }
            }
        }
        catch( FileException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Same walk over BENU as benuTest, but the file lifetime is left to FileFactory.withFile and
     * output goes to the log.
     */
    private static void benuTestWithFile() {
        try {
            FileFactory.withFile(ClientFiles.BENU, 1, OpenMode.INPUT, fh -> {
                BenuFile benu = fh.getFile();
                BenuRec rec = fh.createRecord();
                try {
                    while( true ) {
                        benu.readNext(rec);
                        LOG.info("{} -> '{}'", rec.getBenuBenu(), rec.getBenuPasswort().trim());
                        LOG.info("Admin: {}", rec.getBenuAdmin());
                    }
                }
                catch( FileException ex ) {
                    // Status 10 is swallowed as end of data. Any other status is rethrown out of
                    // the callback and reaches the outer catch, which logs it.
                    if( ex.getPrimaryCode() != 10 ) { // Ende des Gelaendes
                        throw ex;
                    }
                }
            });

        }
        catch( FileException ex ) {
            LOG.error("Fehler beim Zugriff auf BENU-Datei", ex);
        }
    }

    private static void benuTestWithStream() {
        try {
            // Here iteration is done by the stream, so no end-of-file status handling is needed in
            // the callback.
            FileFactory.withStream(ClientFiles.BENU, 1, OpenMode.INPUT, stream -> {
                stream.forEach(rec -> {
                    LOG.info("{} -> '{}'", rec.getBenuBenu(), rec.getBenuPasswort().trim());
                    LOG.info("Admin: {}", rec.getBenuAdmin());
                });

                // The callback has to return a value; null is returned because nothing is
                // collected.
                return null;
            });

        }
        catch( FileException ex ) {
            LOG.error("Fehler beim Zugriff auf BENU-Datei", ex);
        }
    }

    /**
     * Walks the PPMO system file (no client number) sequentially and prints its fields until
     * status 10.
     */
    private static void ppmoTest() {
        try (FileHandle<PpmoFile, PpmoRec> handle = FileFactory.openFile(SystemFiles.PPMO, OpenMode.INPUT)) {
            PpmoFile ppmoFile = handle.getFile();

            PpmoRec ppmoRecord = new PpmoRec();
            try {
                while( true ) {
                    ppmoFile.readNext(ppmoRecord);
                    System.out.println("Firma: " + ppmoRecord.getPpmoFirma());
                    System.out.println("AdreName: " + ppmoRecord.getPpmoAdreName());
                    System.out.println("Filiale: " + ppmoRecord.getPpmoFiliale());
                    System.out.println("Code: " + ppmoRecord.getPpmoInstTs());
                    System.out.println("Hauptbetrieb: " + ppmoRecord.getPpmoHauptbetr());
                    System.out.println("KDNR: " + ppmoRecord.getPpmoKdnr());
                    System.out.println("Ahel: " + ppmoRecord.getPpmoAhel());
                    System.out.println("Anw1: " + ppmoRecord.getPpmoAnw1());
                    System.out.println("Anw2: " + ppmoRecord.getPpmoAnw2());
                    // Prints the numeric char code at index 1 of ANW1, so ANW1 must have at least
                    // two characters. A shorter value throws StringIndexOutOfBoundsException,
                    // which neither catch handles.
                    System.out.println((int) ppmoRecord.getPpmoAnw1().charAt(1));
                    // Index 12 of ANW2 is only read when its length exceeds 13.
                    if( ppmoRecord.getPpmoAnw2().length() > 13 ) {
                        System.out.println("->" + (int) ppmoRecord.getPpmoAnw2().charAt(12));
                    }
                    System.out.println("--------------------------------------");
                }
            }
            catch( FileException ex ) {
                if( ex.getPrimaryCode() == 10 ) {
                    System.out.println("Dateiende erreicht");
                }
                else {
                    ex.printStackTrace();
                }
            }
        }
        catch( FileException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Scans TPRS of client 1 from key HC="f ", NR=1864632 onward and tracks the record with the
     * earliest date and time while HC stays "f ".
     */
    private static void tprsTest() {
        TprsFile file = new TprsFile("tprs-1");
        TprsRec rec = new TprsRec();

        TPRSSatz oldest = null;

        try {
            file.open("I");
            rec.setTprsHc("f ");
            rec.setTprsNr(1864632);

            // Positions at the first key greater than or equal to the preset HC/NR; the following
            // readNext calls then return records in TPRS-KEY order.
            file.start(rec, "TPRS-KEY", ">=");
            int count = 0;
            while( true ) {

                // The HC check runs before readNext, so each pass tests the record fetched on the
                // previous pass. On the first pass it tests the key values preset before start.
                if( !rec.getTprsHc().equals("f ") ) {
                    System.out.println("Keine Ford-Teile mehr verfügbar. Counter = " + count);
                    System.out.println(rec.getTprsHc());
                    break;
                }

                count++;
                file.readNext(rec);

                long uhr = rec.getTprsUhrz();
                // This one time value is replaced by 23195900 before parsing, so 23196000 never
                // reaches buildLocalDateTime.
                if( uhr == 23196000 ) {
                    uhr = 23195900;
                }

                // Date and time are each formatted as eight digits and then parsed together with
                // the yyyyMMddHHmmssSS pattern. A null result is handled below.
                LocalDateTime date = EntityUtils.buildLocalDateTime(LOG,
                        null,
                        "TPRS-DATUM",
                        "TPRS-UHRZ",
                        rec.getTprsDatum(),
                        CobolTypeFormats.decimalFormat00000000,
                        uhr,
                        CobolTypeFormats.decimalFormat00000000,
                        CobolTypeFormats.dateTimeFormatter_yyyyMMddHHmmssSS);

                TPRSSatz satz = new TPRSSatz(rec.getTprsHc(), rec.getTprsNr(), date);

                // A null date is only logged and not skipped. Such a record is then left out of
                // the isAfter comparison below.
                if( date == null ) {
                    LOG.error("HÄ?");
                    LOG.info("" + rec.getTprsDatum());
                    LOG.info("" + rec.getTprsUhrz());
                    LOG.info(satz.toString());
                }

                // isAfter only moves to a strictly earlier date, so among equal dates the first
                // record found stays the oldest. The message prints the previous oldest, which is
                // null on the first hit.
                if( date != null && (oldest == null || oldest.date().isAfter(satz.date())) ) {
                    System.out.println("Neuer ältester Satz gefunden: " + oldest);
                    System.out.println("Aktueller Counter: " + count);
                    oldest = satz;
                }

                // Progress is printed every 100000 records; count is raised before readNext, so it
                // also counts the read that finally hits end of file.
                if( count % 100000 == 0 ) {
                    System.out.println("Aktueller Satz: " + satz);
                    System.out.println("Aktueller Counter: " + count);
                }
            }
        }
        catch( FileException ex ) {
            if( ex.getPrimaryCode() == 10 ) {
                System.out.println("Ende Gelände");
            }
            else {
                ex.printStackTrace();
            }
        }
        catch( InvalidDataException ex ) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens VERW of client 1 directly, without FileFactory, and does a single keyed read of record
     * NR=1 on key NR.
     */
    private static void verwTest() {
        VerwFile file = new VerwFile("verw-1");
        VerwRec record = new VerwRec();
        try {
            record.setVerwNr(1);
            file.open("I");
            file.read(record, "NR");
            System.out.println(record.getVerwFname1a());
            System.out.println(record.getVerwOrt());
            System.out.println(record.getVerwPlz());
            System.out.println(record.getVerwFgRed());
        }
        catch( FileException ex ) {
            if( ex.getPrimaryCode() == 10 ) {
                System.out.println("Ende Gelände");
            }
            else {
                ex.printStackTrace();
            }
        }
        catch( NumberTooLongException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists PCTL of client 0 from the first key whose PCTL-NR is 0 or greater, one line per
     * record, until end of file.
     */
    private static void pctlTest() {
        PctlFile file = new PctlFile("pctl-0");
        PctlRec record = new PctlRec();
        try {
            record.setPctlNr(0);
            file.open("I");
            file.start(record, "PCTL-KEY", ">=");

            try {
                while( true ) {
                    file.readNext(record);
                    System.out.println(record.getPctlNr() + " " + record.getPctlBnc() + " " + record.getPctlBed() + " " + record.getPctlDatum()
                            + " " + record.getPctlFirma() + " " + record.getPctlPasswort() + " " + record.getPctlUserid() + " " + record.getPctlStation()
                            + " " + record.getPctlMehrfirm() + " " + record.getPctlNtadmin() + " " + record.getPctlBildNr());
                }
            }
            catch( FileException ex ) {
                if( ex.getPrimaryCode() == 10 ) {
                    System.out.println("Dateiende erreicht");
                }
                else {
                    // Statuses other than 10 are rethrown to the outer catch. That catch also
                    // handles NumberTooLongException from setPctlNr.
                    throw ex;
                }
            }
        }
        catch( FileException | NumberTooLongException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Same key-start-and-read pattern as pctlTest, applied to PCT1 of client 0.
     */
    private static void pct1Test() {
        Pct1File file = new Pct1File("pct1-0");
        Pct1Rec record = new Pct1Rec();
        try {
            record.setPct1Nr(0);
            file.open("I");
            file.start(record, "PCT1-KEY", ">=");

            try {
                while( true ) {
                    file.readNext(record);
                    System.out.println(record.getPct1Nr() + " " + record.getPct1Session() + " " + record.getPct1Port());
                }
            }
            catch( FileException ex ) {
                if( ex.getPrimaryCode() == 10 ) {
                    System.out.println("Dateiende erreicht");
                }
                else {
                    throw ex;
                }
            }
        }
        catch( FileException | NumberTooLongException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the GETTERMINE input fields (file name, date as a digit string, firm 2), runs the
     * program, and prints both the return code and returnString.
     */
    private static void getTermineTest() {
        CobolLink_GETTERMINE termine = new CobolLink_GETTERMINE();
        termine.p0pDateiName.set("Hans.csv");
        termine.p0pDatum.set("01102025");
        termine.p0pFirma.set(2);
        try {
            int result = termine.run();
            System.out.println(result);
            System.out.println(termine.returnString.basicToString());
        }
        catch( IscobolRuntimeException e ) {
            e.printStackTrace();
        }
        catch( StopRunAsException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the LOGIN input fields for firm 1, runs the program, and prints the return code and
     * the antwort field.
     */
    private static void loginTest() {
        CobolLink_LOGIN link = new CobolLink_LOGIN();
        link.sysFirmNr.set(1);
        link.sysBnc.set("%31");
        link.sysPass.set("<PASSWORD>");
        link.sysSitzung.set("4711");

        // "%05d" zero-pads 4711 to five digits, giving "04711", which is the form written to
        // sysPort.
        String bnc = String.format("%05d", 4711);
        link.sysPort.set("04711");

        try {
            LOG.info("run()");
            int result = link.run();
            System.out.println(result);
            System.out.println(link.antwort.toString());
        }
        catch( IscobolRuntimeException e ) {
            e.printStackTrace();
        }
        catch( StopRunAsException e ) {
            e.printStackTrace();
        }
    }

}
