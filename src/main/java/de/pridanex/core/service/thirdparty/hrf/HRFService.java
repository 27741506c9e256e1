/*
 * Writes one semicolon-separated CSV file per company, listing customer vehicles and their owners
 * from the mirror tables, and then archives that file in the database file server. start registers
 * ExportCronJob with the Quartz expression "0 0 23 * * ?" and keeps the handle, which shutdown
 * uses to remove the job again. execute goes through every company returned by the DMS engine and
 * calls export for each one whose enabled flag is set. configChange permits enabling only while
 * the DMS mirror server is available, and export checks this again before each run.
 */
package de.pridanex.core.service.thirdparty.hrf;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.dms.CompanyJointlyData;
import de.pridanex.core.dms.CompanyJointlyDataException;
import de.pridanex.core.dms.DataType;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.utils.DateUtils;
import de.renvofen.commons.config.impl.AbstractCombinedConfig;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.thirdparty.hrf.ConfigurationParameter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HRFService extends AbstractDynamicService implements ConfigurationParameter {

	private static final Logger LOG = LoggerFactory.getLogger(HRFService.class);

	/** Der CronJob des Services */
	private CronJobData cronJobData;
	
	/**
	 * Returns an empty string for null and returns the text unchanged unless it contains a
	 * semicolon or a double quote. In either of those cases the value is wrapped in double quotes
	 * and every inner quote is doubled. For example, a"b;c becomes "a""b;c".
	 */
	private static String csvEscape(final Object data) {
		if(data == null) {
			return "";
		}
		
		String s = data.toString();
		boolean escape = false;
		
		if(s.contains(";")) {
			escape = true;
		}
		
		// Without the doubling, a quote inside the value would close the quoted field early and
		// shift every later column.
		if(s.contains("\"")) {
			escape = true;
			s = s.replace("\"", "\"\"");
		}
		
		if(escape) {
			return "\""+s+"\"";
		} else {
			return s;
		}
	}

	public HRFService() {
		super("M112", "HRF");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}
	
	@Override
	public void start() throws ServiceException {
		//Die Schnittstelle benötigt die Mirror-Engine!
		
		try {
			// The returned handle is stored so that shutdown can remove exactly this job. If
			// scheduling fails, start fails with a ServiceException.
			this.cronJobData = this.serverContext.getCronEngine().addQuarzCronJobFlex(ExportCronJob.class, "0 0 23 * * ?"); //Jeden Tag um 23:00 Uhr wird der Export durchgeführt!
		} catch (final SchedulerException e) {
			throw new ServiceException("Fehler beim Hinzufügen des CronJobs", e);
		}
	}	

	/**
	 * For each company this reads the new value of its enabled key. An enabled company passes the
	 * test only if the mirror server is available. A disabled company is marked Ok straight away.
	 * Here the key is first resolved with the company number, because this setOkTestResults call
	 * receives no company argument.
	 */
	@Override
	public void configChange(final ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		final List<Firma> firmen = this.serverContext.getDmsEngine().getFirmen();
		
		for(final Firma f : firmen) {
			final int company = f.getFirmenNr();

			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(company, "company[{company}].wps-classic.enabled");
			final boolean enabled = entry.getNewValue().getBoolean();
			
			if(enabled) {
				if(this.serverContext.getDatabaseEngine().isDMSMirrorServerAvailable()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Die WPS-Schnittstelle benötigt eine laufende Mirror-Engine. Diese ist jedoch nicht aktiv.");
				}
			} else {
				event.setOkTestResults(new String[] { AbstractCombinedConfig.transformKey(company, "company[{company}].wps-classic.enabled") });
			}
		}
	}

	/**
	 * A failed export for one company is logged, and the loop continues with the remaining
	 * companies.
	 */
	protected void execute() {
		for(final Firma f : this.serverContext.getDmsEngine().getFirmen()) {
			int company = f.getFirmenNr();
			
			if(this.configuration.getBoolean(company, "company[{company}].wps-classic.enabled")) {
				try {
					this.export(company);
				} catch (final HRFException e) {
					LOG.error(String.format("Fehler beim Export der Daten für Firma %d", company), e);
				}
			}
		}
	}

	/**
	 * Mirror availability is checked at every run, not only when the configuration changes. If the
	 * mirror is off, nothing is written and no exception reaches execute.
	 */
	protected void export(final int company) throws HRFException {
		if(!this.serviceContext.getServerContext().getDatabaseEngine().isDMSMirrorServerAvailable()) {
			LOG.error("Die DMSMirror-Engine wurde deaktiviert. Export konnte nicht durchgeführt werden");
			return;
		}
		
		try {
			// The file goes to the hrf folder under the company's transfer path. createDirectories
			// also succeeds when the folder already exists, and each run overwrites the previous
			// wps.csv.
			final Path exportPath = this.serverContext.getDmsEngine().getTransferInterfacesPath(company).resolve("hrf");
			Files.createDirectories(exportPath);
			final Path exportFile = exportPath.resolve("wps.csv");
			LoggerUtils.info(LOG, "[exportData] Exportiere WPS-Daten aus Firma {0} nach {1}", company, exportFile.toAbsolutePath().toString());
			
			final DatabaseEngine dbServer = this.serviceContext.getServerContext().getDatabaseEngine();
			final DMSMirrorEngine mirrorEngine = dbServer.getDmsMirrorEngine();
			
			//Datenquelle ermitteln
			final CompanyJointlyData companyJointlyData = this.serverContext.getDmsEngine().getCompanyJointlyDataForCompany(company);
			
			// Customer and vehicle data come from the company that holds the customer master data.
			// For example, company 2 reading its customers from company 1 refreshes and queries
			// firma 1, while the file location and archive entry still use company 2.
			int customerDataCompanyCode = company;
			
			if(!companyJointlyData.isMasterData(DataType.CUSTOMER)) {
				customerDataCompanyCode = companyJointlyData.getMasterDataCompanyNumber();
			}
			
			try(final Connection c = dbServer.getConnection()) {
				// The mirror is refreshed before the query so that the export reflects current DMS
				// data. A refresh failure surfaces as EngineException and becomes an HRFException.
				mirrorEngine.updataData(customerDataCompanyCode, new MirrorData[] { MirrorData.CUSTOMER, MirrorData.VEHICLE });
				
				// @formatter:off
				final String sql = 
						"SELECT "
					+	"\tcustomer.kdnr,"
					+	"\tcustomer.name1,"
					+	"\tcustomer.name2,"
					+	"\tcustomer.strasse,"
					+	"\tcustomer.plz_stadt,"
					+	"\tcustomer.ort,"
					+	"\tcustomer.telefon_mobil,"
					+	"\tcustomer.telefon_geschaeft,"
					+	"\tcustomer.telefon_privat,"
					+	"\tcustomer.fax,"
					+	"\tcustomer.email,"
					+	"\tvehicle.kennzeichen,"
					+	"\tvehicle.vin,"
					+	"\tvehicle.hersteller,"
					+	"\tvehicle.typenbezeichnung,"
					+	"\tvehicle.tachostand,"
					+	"\tvehicle.hu"

					+	" FROM mirror_vehicle AS vehicle"
					+	"\tJOIN mirror_customer AS customer ON vehicle.kdnr = customer.kdnr AND vehicle.firma = customer.firma "
					
					+	"WHERE vehicle.firma = " + customerDataCompanyCode
					+	"   AND vehicle.deleted = FALSE "
					+	"   AND customer.deleted = FALSE "
					+	"   AND vehicle.lagerart = 'K' " //Nur Daten von Kunden-Fahrzeugen übertragen (keine Interessentishen!)
					+	"\tAND customer.kennung != 9 " //Es dürfen keine gesperrten Kunden übertragen werden!!! (Technik)
					+	"ORDER BY customer.kdnr ASC";
				// @formatter:on
				
				try(final Statement s = c.createStatement()) {
					// The query returns 17 columns, in the same order as the header line below,
					// sorted by customer number.
					final ResultSet rs = s.executeQuery(sql);

					// The writer encodes in UTF-8. Closing it at the end of this block flushes the
					// buffer, and this must happen before the archive step below reads the file.
					try(final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(exportFile), "UTF-8"));) {
						//Header ausgeben
						
						out.write("kdnr;name1;name2;strasse;plz;ort;telefon-mobil;telefon-geschaeft;telefon-privat;fax;email;kennzeichen;vin;hersteller;typ;tacho;hu");
						out.newLine();
						
						int col;
						
						while(rs.next()) {
							// col restarts at 1 for every row. Each col++ reads the next SELECT
							// column, so the SELECT list, the header and these writes must change
							// together.
							col = 1;
							// The customer number is written unescaped as an int. A SQL NULL here
							// would come out as 0.
							out.write(""+rs.getInt(col++));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							out.write(";"+csvEscape(rs.getString(col++)));
							// The odometer value is also read as an int, so a NULL becomes 0
							// rather than an empty field.
							out.write(";"+rs.getInt(col++));
							final Date d = rs.getDate(col++);
							// A missing inspection date leaves the last field empty. Otherwise the
							// date is formatted with the formatter from
							// DateUtils.createDateformat_MM_yyyy.
							out.write(";"+ ((d != null) ? DateUtils.createDateformat_MM_yyyy().format(d) : ""));
							out.newLine();
						}
					}
				}
			}
			
			try {
				// The file is stored under the company's own code, not the master data company's,
				// as a text/csv trace file with Local direction. A storage failure is only logged,
				// so the CSV stays in place and the run still counts as successful.
				this.serverContext.getDatabaseEngine().getFileServer().createDatabaseFileBuilder().from(exportFile).setName("wps.csv").setCompanyCode(company).setMediaType("text/csv").withMetadata(this.serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder().setDirection(Metadata.Direction.Local).setInterface(Interface.ID0449).isTraceFile().build()).build();
			} catch (final DatabaseFileException e) {
				LOG.error("Beim speichern der Daten kam es zu einer Ausnahme", e);
			}
		} catch (final EngineException e) {
			// Each failure type is wrapped in an HRFException whose message names the stage that
			// failed, and execute logs it for the affected company.
			throw new HRFException("Fehler beim Refresh der Mirror-Daten", e);
		} catch (IOException e) {
			throw new HRFException("Fehler beim Schreiben der Export-Daten", e);
		} catch (CompanyJointlyDataException e) {
			throw new HRFException("Fehler beim Ermitteln der Datenquellen", e);
		} catch (SQLException e) {
			throw new HRFException("Fehler beim Export der Daten aus der Datenbank", e);
		} catch(RuntimeException e) {
			throw new HRFException("Unbekannter Verarbeitungsfehler", e);
		}
	}

	@Override
	public void shutdown() {
		// Setting the field back to null makes a second shutdown do nothing. A scheduler error is
		// logged rather than thrown.
		try {
			if(this.cronJobData != null) {
				this.serverContext.getCronEngine().removeCronJob(this.cronJobData);
				this.cronJobData = null;
			}
		} catch (final SchedulerException e) {
			LOG.error("Fehler während des Entfernens des CronJobs", e);
		}
	}
}
