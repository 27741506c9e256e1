/*
 * Reads birthday-greeting recipients for each company from a CSV export produced by the DMS and
 * hands one scheduled SMS per usable row to the SMS engine. execute first checks the
 * "sms.eventgenerated.enabled" switch and whether GetGeburtstage.cob exists in the DMS base path.
 * For each Firma it then asks the DMS proxy for a CSV file, stores a copy as a trace file on the
 * database file server, validates the header with ensureMandatoryColumns and walks the rows. Each
 * row's record type, ID, HHmm time, phone number and text become a sendSMS call scheduled for
 * today at that time. The reader and CSV file are shared between the loop and the finally block,
 * so the file open when an error ends the loop is still closed and deleted.
 */
package de.pridanex.core.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.SMSAddressType;
import de.pridanex.core.utils.Utils;
import de.renvofen.csv.driver.CSVDriver;
import de.renvofen.csv.driver.CSVMetaData;
import de.renvofen.csv.driver.CSVReader;
import de.renvofen.csv.driver.ValueFormatException;
import de.renvofen.csv.driver.parser.ParserException;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Versendet Geburtstags-SMS anhand der vom DMS erzeugten CSV-Datei.<br>
 * Es wird das Programm GetGeburtstage.cob benötigt
 */
public class GeburtstagsSMSJob implements StaticJob{

    private static final Logger  LOG                         = LoggerFactory.getLogger(GeburtstagsSMSJob.class);

    /**
     * Header names expected in the DMS CSV; ensureMandatoryColumns rejects a file that lacks any
     * of these five, and rows are read by these names rather than by position.
     */
    private static final String  COL_SATZART                 = "SMS-SATZART";
    private static final String  COL_ID                      = "SMS-ID";
    private static final String  COL_SMS_NUMMER              = "SMS-TELA";
    private static final String  COL_SMS_ZEIT                = "SMS-ZEIT";
    private static final String  COL_SMS_TEXT                = "SMS-TEXT";

    /**
     * Receives every SMS built from a row, together with its scheduled send time.
     */
    private SMSEngine                    smsEngine;
    private DMSProxy                     dmsProxy;
    private ServerContext                serverContext;

    public GeburtstagsSMSJob(final ServerContext serverContext,
                             final SMSEngine smsEngine){
        super();
        this.serverContext = serverContext;
        this.smsEngine = smsEngine;
        // The DMS proxy is resolved once here, so the DMS engine must already be available when
        // the job is constructed.
        this.dmsProxy = serverContext.getDmsEngine().getDmsProxy();
    }


    @Override
    public void execute(final StaticJobExecutionContext context) throws JobExecutionException{
        // When the flag is false the job returns before it touches the DMS or the file system.
        if(!serverContext.getServerConfig().getBoolean("sms.eventgenerated.enabled")){
            LOG.trace( "sms.eventgenerated.enabled wurde deaktiviert, daher wird die Erstellung von Geburtstags-SMS übersprungen");
            return;
        }

        LOG.debug( "Abfrage der Daten für die Geburtstags-SMS" );
        // Only the existence of the program is checked; if it is missing, the whole run ends with
        // a warning and no company is processed.
        final File cobolProgram = new File( ServerContext.getSingleInstance().getDmsEngine().getDmsBasePath(), "GetGeburtstage.cob" );

        if(!cobolProgram.exists()){
            LOG.warn( "Geburtstags-SMS können nicht versendet werden. Das Programm GetGeburtstage.cob wurde nicht gefunden" );
            return;
        }

        // Declared outside the loop so the finally block can close and delete whatever file was in
        // progress when an exception left the loop.
        @SuppressWarnings ( "resource" )
        CSVReader reader = null;
        File csvFile = null;
        final List<Firma> firmen = ServerContext.getSingleInstance().getDmsEngine().getDmsProxy().getFirmen();
        try{
            for(final Firma firma : firmen){
                // A null result means there are no birthdays for this company today and the loop
                // moves on. A returned file that does not exist instead throws an IOException,
                // which ends processing for all remaining companies.
                csvFile = dmsProxy.exportBirthdaySMSCustomers( firma.getFirmenNr(), new Date() );

                if(csvFile == null){
                    LOG.debug( "Das DMS lieferte keine Geburtstage" );
                    continue;
                }

                if(!csvFile.exists()){
                    throw new IOException( MessageFormat.format(
                        "Die CSV-Datei wurde vom DMS nicht erzeugt. Firma: {0}",
                        firma.getFirmenNr() ) );
                }

                // Archiving is best effort: a DatabaseFileException is only logged, and the rows
                // are still sent.
                try{
                    //@formatter:off
                    serverContext.getDatabaseEngine()
                                 .getFileServer()
                                 .createDatabaseFileBuilder()
                                 .from( csvFile )
                                 .setName( "geburtstags-sms.csv" )
                                 .setCompanyCode( firma.getFirmenNr() )
                                 .setMediaType( "text/csv" )
                                 .withMetadata( serverContext
                                         .getDatabaseEngine()
                                         .getFileServer()
                                         .createMetadataBuilder()
                                         .setDirection( Metadata.Direction.Local )
                                         .setInterface( Interface.ID0262 )
                                         .withDescription( "Geburtstags-SMS" )
                                         .isTraceFile()
                                         .build() )
                                 .build();
                    //@formatter:on
                }catch(final DatabaseFileException e){
                    LOG.error( "Beim speichern der Daten kam es zu einer Ausnahme", e );
                }

                // Fields are quoted with '"' and separated by ';'.
                final CSVDriver driver = new CSVDriver( csvFile, '"', ';', true );
                reader = driver.start();

                // A missing column throws a ParserException, caught below, which stops this and
                // every later company; finally still closes and deletes this file.
                if(!ensureMandatoryColumns( reader )){
                    throw new ParserException( MessageFormat.format(
                        "Nicht alle notwendigen Spalten wurden in der CSV-Datei gefunden. Firma: {0}.",
                        firma.getFirmenNr() ) );
                }

                while(reader.next()){
                    // Code 1 maps to customer, 2 to prospect and 3 to contact person; any other
                    // code logs an error and skips the row. The initial CUSTOMER value is
                    // overwritten on every path that gets past the switch.
                    final Integer satzartCode = reader.getInt( COL_SATZART );

                    SMSAddressType addressType = SMSAddressType.CUSTOMER;
                    switch(satzartCode.intValue()){
                        case 1:
                        addressType = SMSAddressType.CUSTOMER;
                        break;
                        case 2:
                        addressType = SMSAddressType.PROSPECT;
                        break;
                        case 3:
                        addressType = SMSAddressType.CONTACT_PERSON;
                        break;
                        default:
                        LOG.error( "Die Satzart " + satzartCode.intValue() + " ist unbekannt. Datensatz wird übersprungen" );
                        // Inside the switch, continue applies to the while loop, so the whole row
                        // is skipped, not just the switch.
                        continue;
                    }

                    // Contact persons are recognised but skipped, so only customers and prospects
                    // receive a message.
                    if(addressType == SMSAddressType.CONTACT_PERSON){
                        LOG.warn( "Die Satzart " + addressType + " wird noch nicht behandelt und übersprungen" );
                        continue;
                    }

                    final Integer id = reader.getInt( COL_ID );

                    final String hhmm = reader.getString( COL_SMS_ZEIT );

                    // Exactly four digits are required, e.g. "0930"; "930" or "09:30" fails, and
                    // only this row is skipped before the next one is read.
                    if(!hhmm.matches( "\\d{4}" )){
                        LOG.error( "Das Format für die Zeit an dem die Grüße versendet werden sollen entsprach nicht den Vorgaben von HHmm: " + hhmm );
                        LOG.error( "Abbruch des Vorgangs" );
                        continue;
                    }

                    // "0930" yields hours 9 and minutes 30. The digits are not range-checked; with
                    // the default lenient Calendar, "2500" rolls over to 01:00 of the next day.
                    final int hours = Integer.parseInt( hhmm.substring( 0, 2 ) );
                    final int minutes = Integer.parseInt( hhmm.substring( 2 ) );

                    // Today's date with the row's time and zeroed seconds and milliseconds; a run
                    // at 08:12 with "0930" yields today 09:30:00.000.
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime( new Date() );
                    cal.set( Calendar.HOUR_OF_DAY, hours );
                    cal.set( Calendar.MINUTE, minutes );
                    cal.set( Calendar.SECOND, 0 );
                    cal.set( Calendar.MILLISECOND, 0 );

                    // A time at or before now is still passed to sendSMS unchanged; the code only
                    // logs a warning.
                    if(!cal.getTime().after( new Date() )){
                        LOG.warn( "Die Zeit für die Geburtstagsgrüße wurde überschritten. Die Grüße werden sofort versendet!" );
                    }

                    // The number is parsed against region "DE" only to validate it; the original
                    // string is what sendSMS receives. The empty-string check comes first so that
                    // case gets its own log reason.
                    final PhoneNumberUtil utils = PhoneNumberUtil.getInstance();
                    final String nummer = reader.getString( COL_SMS_NUMMER );

                    if("".equals( nummer )){
                        LOG.warn( "Die Geburtstags-SMS an " + addressType + "-ID '" + id + "' konnte nicht versendet werden." );
                        LOG.warn( "Grund: Es wurde keine Telefonnummer angegeben" );
                        continue;
                    }
                    try{
                        utils.parse( nummer, "DE" );
                    }catch(final NumberParseException e){
                        LOG.warn( "Die Geburtstags-SMS an " + addressType + "-ID '" + id + "' konnte nicht versendet werden." );
                        LOG.warn( "Grund: Die angegebene Telefonnummer ist nicht verwendbar: " + nummer );
                        continue;
                    }

                    try{
                        // The scheduled time goes in as epoch milliseconds. An SMSException is
                        // logged, and the loop continues with the next row.
                        smsEngine.sendSMS(
                            firma.getFirmenNr(),
                            "$wF",
                            Utils.getLocalHostName(),
                            Utils.getLocalHost().getHostAddress(),
                            "SYSTEM",
                            "Geburtstagsgrüße",
                            id,
                            addressType,
                            nummer,
                            reader.getString( COL_SMS_TEXT ),
                            MessageType.birthdayGreetings,
                            cal.getTime().getTime(),
                            false );
                    }catch(final SMSException e){
                        LOG.error( "Die Geburtstagsgrüße an " + addressType + "-ID '" + id + "' konnte nicht versendet werden." );
                        LOG.error( "Grund: Während der Übermittling der SMS trat ein Fehler auf: " + e.getLocalizedMessage() );
                    }
                }

                // Normal per-company cleanup; nulling both references keeps the finally block from
                // closing or deleting them a second time.
                reader.close();
                csvFile.delete();
                reader = null;
                csvFile = null;
            }
        }catch(final IOException e){
            // Each of these exceptions ends the loop over companies, so the remaining companies
            // get no greetings in this run.
            LOG.error( "Fehler beim Abruf der Geburtstage: " + e.getLocalizedMessage(), e );
        }catch(final ParserException e){
            LOG.error( "Fehler beim Abruf der Geburtstage: " + e.getLocalizedMessage(), e );
        }catch(final ValueFormatException e){
            LOG.error( "Fehler beim Abruf der Geburtstage: " + e.getLocalizedMessage(), e );
        }catch(final DMSRuntimeException e){
            LOG.error( "Fehler beim Abruf der Geburtstage: " + e.getLocalizedMessage(), e );
        }finally{
            // Runs only for a file that was still in progress when an exception left the loop,
            // because normal completion has already nulled both references.
            if(reader != null){
                reader.close();
            }

            if(csvFile != null){
                csvFile.delete();
            }
        }

        LOG.debug( "Abfrage Abgeschlossen" );
    }


    /**
     * Prüft, ob alle benötigten Spalten in der CSV-Datei vorhanden sind.
     */
    private boolean ensureMandatoryColumns(final CSVReader reader){
        // getColumnIndexFor returns -1 for an absent header; all five must be present, in any
        // order.
        final CSVMetaData metaData = reader.getCSVMetaData();
        return metaData.getColumnIndexFor( COL_SATZART ) != -1 &&
            metaData.getColumnIndexFor( COL_SMS_NUMMER ) != -1 &&
            metaData.getColumnIndexFor( COL_SMS_TEXT ) != -1 &&
            metaData.getColumnIndexFor( COL_SMS_ZEIT ) != -1 &&
            metaData.getColumnIndexFor( COL_ID ) != -1;
    }
}
