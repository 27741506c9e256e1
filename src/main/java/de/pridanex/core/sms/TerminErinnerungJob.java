/*
 * Sends appointment-reminder SMS for reminders whose time falls inside a sliding time window.
 * execute checks the enabling flag and GetTermine.cob, then builds the window. Its start is the
 * end stored by the previous run under "sms.notification.lastuntil", or now plus ten minutes if
 * nothing is stored; its end is the job's next fire time plus ten minutes. checkDatesForDate runs
 * for today and tomorrow: for each company it fetches a CSV export from the DMS proxy, archives
 * it, checks the columns and sends every row flagged "j" whose timestamp lies inside the window.
 * The window end is stored in finally, so the next run starts where this one stopped, even after
 * an error.
 */
package de.pridanex.core.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.SMSAddressType;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.utils.DateUtils;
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
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Versendet Terminerinnerungs-SMS anhand der vom DMS erzeugten CSV-Datei.<br>
 * Es wird das Programm GetTermine.cob benötigt
 */
public class TerminErinnerungJob implements StaticJob{

    private static final Logger   LOG                        = LoggerFactory.getLogger(TerminErinnerungJob.class);

    /**
     * Ten minutes, 10 * 60 * 1000 = 600000 ms. Added to the next fire time, it means a reminder
     * due up to ten minutes after the next run is already handed to the SMS engine in this run,
     * with its own timestamp as the send time.
     */
    private static final long     minimumTimeBeforNotification = 10 * 60 * 1000;

    /**
     * Rows are sent only when this column holds "j"; the timestamp column uses yyyyMMddHHmm, and
     * the customer number must be a plain integer string.
     */
    private static final String   COL_SMS_ERINNERUNG         = "TBUC-SMS-ERIN";
    private static final String   COL_SMS_NUMMER             = "SMS-TEL";
    private static final String   COL_SMS_ZEIT               = "SMS-ZEITSTEMPEL";
    private static final String   COL_SMS_TEXT               = "SMS-TEXT";
    private static final String   COL_KDNR                   = "TBUC-KDNR";

    /**
     * Key in the database config that carries the window end from one run to the next; it is read
     * at the start and overwritten in finally.
     */
    private static final String   CONFIG_NOTIFICATION_SMS_LASTUNTIL = "sms.notification.lastuntil";

    private SMSEngine smsEngine;
    private DMSProxy  dmsProxy;
    private ServerContext serverContext;

    public TerminErinnerungJob(final ServerContext serverContext,
                         final SMSEngine smsEngine){
        super();
        this.serverContext = serverContext;
        this.smsEngine = smsEngine;
        // The DMS proxy is resolved once here, so the DMS engine must exist when the job is
        // constructed.
        this.dmsProxy = serverContext.getDmsEngine().getDmsProxy();
    }


    @Override
    public void execute(final StaticJobExecutionContext context) throws JobExecutionException{
        // When the flag is false nothing is read, and the stored window end is left untouched.
        if(!serverContext.getServerConfig().getBoolean("sms.eventgenerated.enabled")){
            LOG.trace( "sms.eventgenerated.enabled wurde deaktiviert, daher wird die Erstellung von Termin-Erinnerungs-SMS übersprungen");
            return;
        }

        LOG.debug( "Abfrage der Termine für die Terminerinnerung" );
        final File cobolProgram = new File( ServerContext.getSingleInstance().getDmsEngine().getDmsBasePath(), "GetTermine.cob" );

        // A missing program returns before the window end is stored, so the next run still starts
        // from the old window end.
        if(!cobolProgram.exists()){
            LOG.warn( "Prüfung auf SMS kann nicht durchgeführt werden. Das Programm GetTermine.cob wurde nicht gefunden" );
            return;
        }

        // Without a stored value the window starts at now plus ten minutes. A first run at 08:00
        // with its next fire time at 08:15 therefore covers (08:10, 08:25].
        final long lastUntilTime = ServerContext.getSingleInstance().getDatabaseEngine().getDatabaseConfig().getLong( CONFIG_NOTIFICATION_SMS_LASTUNTIL, System.currentTimeMillis() + minimumTimeBeforNotification );
        // Requires the trigger to have a next fire time; the window end always lies ten minutes
        // past it.
        final long untilTime = context.getNextFireTime().getTime() + minimumTimeBeforNotification;

        LOG.trace( "Letztes betrachtetes Zeitfenster bis: " + DateUtils.createDateFormat_DefaultFullDateWithTime().format( new Date( lastUntilTime ) ) );
        LOG.trace( "Jetzt betrachtetes Zeitfenster bis: " + DateUtils.createDateFormat_DefaultFullDateWithTime().format( new Date( untilTime ) ) );
        LOG.trace( "Nächste Ausführung dieser Routine: " + DateUtils.createDateFormat_DefaultFullDateWithTime().format( context.getNextFireTime() ) );
        // A stored end before now means the previous window closed before this run began, so at
        // least one run was missed. The gap is still inside this window, but checkDatesForDate
        // drops reminders whose time has already passed.
        if(lastUntilTime < System.currentTimeMillis()){
            LOG.warn( "Seit der letzten Ausführung und jetzt ist mindestens ein Intervall ausgefallen." );
            LOG.warn( "Letzte betrachtete Versendezeit war: " + DateUtils.creeateDateFormat_ShortDayOfWeekInMonthWithYearAndFullTime().format( new Date( lastUntilTime ) ) );
        }

        try{
            final Calendar cal = Calendar.getInstance();

            // Wir betrachten immer den heutigen Tag plus den nächsten Tag
            checkDatesForDate( lastUntilTime, untilTime, cal.getTime() );

            // Adding one day rolls the month and year over as needed. This lets a window that
            // crosses midnight find appointments on both days.
            cal.add( Calendar.DAY_OF_MONTH, 1 );
            checkDatesForDate( lastUntilTime, untilTime, cal.getTime() );

        }catch(final CobolRuntimeException e){
            // An exception from today's check also skips tomorrow's check, because both calls
            // share this try block.
            LOG.error( "Fehler beim Abruf der Termine: " + e.getLocalizedMessage() );
        }catch(final IOException e){
            LOG.error( "Fehler beim Abruf der Termine: " + e.getLocalizedMessage(), e );
        }catch(final ParserException e){
            LOG.error( "Fehler beim Abruf der Termine: " + e.getLocalizedMessage(), e );
        }catch(final ValueFormatException e){
            LOG.error( "Fehler beim Abruf der Termine: " + e.getLocalizedMessage(), e );
        }finally{
            // The window end is saved even when an exception ended the checks early, so the next
            // run starts after it and does not revisit this window.
            ServerContext.getSingleInstance().getDatabaseEngine().getDatabaseConfig().setLong( CONFIG_NOTIFICATION_SMS_LASTUNTIL, untilTime );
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
        return metaData.getColumnIndexFor( COL_SMS_ERINNERUNG ) != -1 &&
            metaData.getColumnIndexFor( COL_SMS_NUMMER ) != -1 &&
            metaData.getColumnIndexFor( COL_SMS_TEXT ) != -1 &&
            metaData.getColumnIndexFor( COL_SMS_ZEIT ) != -1 &&
            metaData.getColumnIndexFor( COL_KDNR ) != -1;
    }


    /**
     * Prüft die Termine des angegebenen Tages für alle Firmen und versendet die fälligen Erinnerungen.
     */
    private void checkDatesForDate(final long lastUntilTime, final long untilTime, final Date terminbuchDate) throws CobolRuntimeException, IOException, ParserException, ValueFormatException{
        LOG.trace( "Prüfe Termine für das Datum: " + DateUtils.createDateFormat_dd_MM_yyyy().format( terminbuchDate ) );

        // Declared outside the loop so finally can close and delete the file in progress when an
        // exception escapes. The company list is fetched again on each call, once per checked day.
        @SuppressWarnings ( "resource" )
        CSVReader reader = null;
        File csvFile = null;
        final List<Firma> firmen = ServerContext.getSingleInstance().getDmsEngine().getDmsProxy().getFirmen();
        try{
            for(final Firma firma : firmen){
                // The export covers the given day. A null result means no appointments for this
                // company; a returned file that does not exist throws and ends this day's check
                // for all remaining companies.
                csvFile = dmsProxy.exportAppointmentSMSCustomers( firma.getFirmenNr(), terminbuchDate );

                if(csvFile == null){
                    LOG.debug( "Das DMS lieferte keine Termine" );
                    continue;
                }

                if(!csvFile.exists()){
                    throw new IOException( MessageFormat.format(
                        "Die CSV-Datei wurde vom DMS nicht erzeugt. Datum: {0}, Firma: {1}",
                        DateUtils.createDateFormat_dd_MM_yyyy().format( terminbuchDate ),
                        firma.getFirmenNr() ) );
                }

                // Archiving is best effort: a DatabaseFileException is logged, and the rows are
                // still processed.
                try{
                    //@formatter:off
                    serverContext.getDatabaseEngine()
                                 .getFileServer()
                                 .createDatabaseFileBuilder()
                                 .from( csvFile )
                                 .setName( "terminerinnerung-sms.csv" )
                                 .setCompanyCode( firma.getFirmenNr() )
                                 .setMediaType( "text/csv" )
                                 .withMetadata( serverContext
                                         .getDatabaseEngine()
                                         .getFileServer()
                                         .createMetadataBuilder()
                                         .setDirection( Metadata.Direction.Local )
                                         .setInterface( Interface.ID0262 )
                                         .withDescription( "Terminerinnerungs-SMS" )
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

                // A missing column throws a ParserException, which propagates to execute and ends
                // this day and, for today, the check of tomorrow.
                if(!ensureMandatoryColumns( reader )){
                    throw new ParserException( MessageFormat.format(
                        "Nicht alle notwendigen Spalten wurden in der CSV-Datei gefunden. Datum: {0}, Firma: {1}",
                        DateUtils.createDateFormat_dd_MM_yyyy().format( terminbuchDate ),
                        firma.getFirmenNr() ) );
                }

                while(reader.next()){
                    // The flag is compared case-insensitively, so "j" and "J" both count; any
                    // other value skips the row without a log entry.
                    if("j".equalsIgnoreCase( reader.getString( COL_SMS_ERINNERUNG ) )){
                        // A value that does not match yyyyMMddHHmm throws a ParseException, caught
                        // at the end of this method and rethrown as a ParserException, which ends
                        // the check for every remaining company.
                        final Date smsTimestamp = DateUtils.createDateFormat_yyyyMMddHHmm().parse( reader.getString( COL_SMS_ZEIT ) );

                        // Nur Erinnerungen zwischen dem zuletzt betrachteten und dem jetzigen Fensterende versenden; frühere wurden bereits in einer vorherigen Ausführung berücksichtigt.
                        if(smsTimestamp.getTime() > lastUntilTime && smsTimestamp.getTime() <= untilTime){
                            // With a window (08:10, 08:25], a reminder at 08:10 is excluded and
                            // one at 08:25 is included. The lower bound is exclusive and the upper
                            // inclusive, so consecutive windows never both send the same reminder.
                            final PhoneNumberUtil utils = PhoneNumberUtil.getInstance();
                            final String nummer = reader.getString( COL_SMS_NUMMER );

                            // An empty number logs an error and skips only this row.
                            if("".equals( nummer )){
                                LOG.error( "Die Terminerinnerung an Kundennummer " + reader.getString( COL_KDNR ) + " konnte nicht versendet werden." );
                                LOG.error( "Grund: Es wurde keine Telefonnummer angegeben" );
                                continue;
                            }
                            try{
                                utils.parse( nummer, "DE" );
                            }catch(final NumberParseException e){
                                LOG.error( "Die Terminerinnerung an Kundennummer " + reader.getString( COL_KDNR ) + " konnte nicht versendet werden." );
                                LOG.error( "Grund: Die angegebene Telefonnummer ist nicht verwendbar: " + nummer );
                                continue;
                            }
                            // Parsed only after the phone checks, so rows with an unusable number
                            // never reach this conversion.
                            final int kdnr = Integer.parseInt( reader.getString( COL_KDNR ) );

                            // Only when a run was missed (stored end before now) can a reminder
                            // lie in the past. Such a reminder is dropped with an error instead of
                            // being sent late; with stored end 07:40 and now 08:00, a reminder at
                            // 07:50 is dropped and one at 08:05 is sent.
                            if(lastUntilTime < System.currentTimeMillis() && smsTimestamp.getTime() < System.currentTimeMillis()){
                                LOG.error( "Die Terminerinnerung an Kundennummer " + reader.getString( COL_KDNR ) + " konnte nicht versendet werden." );
                                LOG.error( "Grund: Seit der letzten Ausführung und dieser wurde der Zeitpunkt für die Erinnerung dieser SMS überschritten!" );
                                LOG.error( MessageFormat
                                    .format( "Zeitpunkt der letzten behandelten SMS-Erinnerungszeit: {0}. Zeitpunkt für diese Erinnerung wäre gewesen am: {1}",
                                        DateUtils.createDateFormat_DefaultFullDateWithTime().format( new Date( lastUntilTime ) ),
                                        DateUtils.createDateFormat_DefaultFullDateWithTime().format( smsTimestamp ) ) );
                                continue;
                            }

                            try{
                                // Always addressed as a customer and scheduled at the row's own
                                // timestamp; an SMSException is logged, and the next row is read.
                                smsEngine.sendSMS(
                                    firma.getFirmenNr(),
                                    "$wF",
                                    Utils.getLocalHostName(),
                                    Utils.getLocalHost().getHostAddress(),
                                    "SYSTEM",
                                    "TerminErinnerung",
                                    kdnr,
                                    SMSAddressType.CUSTOMER,
                                    nummer,
                                    reader.getString( COL_SMS_TEXT ),
                                    MessageType.dateReminder,
                                    smsTimestamp.getTime(),
                                    false );
                            }catch(final SMSException e){
                                LOG.error( "Die Terminerinnerung an Kundennummer " + reader.getString( COL_KDNR ) + " konnte nicht versendet werden." );
                                LOG.error( "Grund: Während der Übermittling der SMS trat ein Fehler auf: " + e.getLocalizedMessage() );
                            }
                        }
                    }
                }

                // Normal per-company cleanup; nulling both references keeps finally from closing
                // or deleting them again.
                reader.close();
                csvFile.delete();
                reader = null;
                csvFile = null;
            }

        }catch(final ParseException e){
            // Only the message is carried over into the ParserException; finally still closes and
            // deletes the current file.
            throw new ParserException( "Fehlerhaftes Datumsformat der Terminerinnerung: " + e.getLocalizedMessage() );
        }finally{
            // Acts only on a file left open by an exception, because normal completion has already
            // nulled both references.
            if(reader != null){
                reader.close();
            }

            if(csvFile != null){
                csvFile.delete();
            }
        }
    }
}
