/*
 * Sends each enabled company's export file, produced by the DMS proxy, to an FTP server four times
 * a day, and archives the file as an outgoing trace file before uploading it. start registers
 * NetConnectionCronJob and keeps its handle for shutdown. configChange requires a username and
 * password whenever a company is enabled. execute calls export for each enabled company, and
 * export reports DMS and transfer failures by log and notification mail instead of throwing them,
 * then deletes the local file.
 */
package de.pridanex.core.service.thirdparty.netconnection;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.microservices.filetransfer.FTPFileType;
import de.pridanex.core.microservices.filetransfer.FileTransferException;
import de.pridanex.core.microservices.filetransfer.OverrideMode;
import de.pridanex.core.microservices.filetransfer.Protocol;
import de.pridanex.core.microservices.filetransfer.SimpleFileUploadParameter;
import de.pridanex.core.microservices.filetransfer.UploadFile;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.config.impl.AbstractCombinedConfig;
import de.lanvotix.globals.Interface;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.thirdparty.netconnection.ConfigurationParameter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetconnectionService extends AbstractDynamicService implements ConfigurationParameter {

	private static final Logger LOG = LoggerFactory.getLogger(NetconnectionService.class);
	
	
	/** Der CronJob des Services */
	private CronJobData cronJobData;

	public NetconnectionService() {
		super("M113", "netconnection");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}
	
	@Override
	public void start() throws ServiceException {
		try {
			// The returned handle is stored so that shutdown can remove this job.
			this.cronJobData = this.serverContext.getCronEngine().addQuarzCronJobFlex(NetConnectionCronJob.class, "0 0 7,11,15,19 * * ?"); //Um 07:00 Uhr, 11:00 Uhr, 15:00 Uhr und 19:00 Uhr
		} catch (final SchedulerException e) {
			throw new ServiceException("Fehler beim Hinzufügen des CronJobs", e);
		}
	}

	/**
	 * When a company is enabled, the flag itself passes, and the username and password entries
	 * each fail if their new value is empty. When it is disabled, all three keys are marked Ok, so
	 * empty credentials do not block saving.
	 */
	@Override
	public void configChange(final ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		final List<Firma> firmen = this.serverContext.getDmsEngine().getFirmen();
		
		for(final Firma f : firmen) {
			final int company = f.getFirmenNr();

			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(company, "company[{company}].netconnection.enabled");
			final boolean enabled = entry.getNewValue().getBoolean();
			
			if(enabled) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);

				//Wenn für FTP die Werte belegt sind, dann kann und darf keine Meldung erscheinen...
				//Wenn Sie leer sind, muss das Problem angezeigt werden!
				
				entry = event.getConfigurationChangeEntry(company, "company[{company}].netconnection.ftp.username");
				if(entry.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der Benutzername darf nicht leer sein.");
				}

				entry = event.getConfigurationChangeEntry(company, "company[{company}].netconnection.ftp.password");
				if(entry.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Das Passwort darf nicht leer sein.");
				}
			} else {
				event.setOkTestResults(new String[] {
						AbstractCombinedConfig.transformKey(company, "company[{company}].netconnection.enabled"),
						AbstractCombinedConfig.transformKey(company, "company[{company}].netconnection.ftp.username"),
						AbstractCombinedConfig.transformKey(company, "company[{company}].netconnection.ftp.password")
					});
			}
		}
	}

	/**
	 * export handles DMS, I/O and transfer errors itself, so one failing company does not stop the
	 * loop.
	 */
	protected void execute() {
		//Schnittstelle für alle Firmen
		for(final Firma f : this.serverContext.getDmsEngine().getFirmen()) {
			int company = f.getFirmenNr();
			
			if(this.configuration.getBoolean(company, "company[{company}].netconnection.enabled")) {
				this.export(company);
			}
		}
	}
	
	private void export(final int company) {
		LOG.info("NetConnection Export für Firma "+company+" wird durchgeführt");
		
		final String username = this.configuration.getString(company, "company[{company}].netconnection.ftp.username");
		final String password = this.configuration.getString(company, "company[{company}].netconnection.ftp.password");

		// The credentials are checked again at run time because configChange only tests values as
		// they change. If either one is empty, the run stops with a log entry and no mail is sent.
		if(Utils.ensureNotEmpty(username, password) == false) {
			LOG.error("Netconnection-Übertragung für Firma "+company+" kann nicht durchgeführt werden. Benutzername oder Passwort wurden nicht angegeben");
			return;
		}
			
		File exportFile = null;
		
		try {
			// A null result means no vehicles were released for export. Nothing is archived or
			// uploaded, and the finally block has no file to delete.
			exportFile = this.serverContext.getDmsEngine().getDmsProxy().exportNetconnectionData(company);
			
			if(exportFile == null) {
				LOG.warn("Es wurden keine Fahrzeuge für den Export freigegeben");
				return;
			}
			
			//Archivierung in der Datenbank
			try {
				// Archiving comes before the upload, so the file is recorded even when the
				// transfer later fails. An archive error is only logged, and the upload still
				// proceeds.
				final DatabaseFileServer dfs = this.serverContext.getDatabaseEngine().getFileServer();
				
				dfs.createDatabaseFileBuilder()
					.from(exportFile)
					.setCompanyCode(company)
					.setMediaType("text/csv")
					.withMetadata(dfs.createMetadataBuilder().isTraceFile().setDirection(Metadata.Direction.Outgoing).setInterface(Interface.ID0157).build())
					.build();
			} catch (DatabaseFileException e) {
				LOG.error("Fehler beim archivieren der Daten in die Datenbank", e);
			}
			
			final SimpleFileUploadParameter uploadParams = new SimpleFileUploadParameter();
			// The host can be overridden with the system property netconnection.ftp.host;
			// otherwise the built-in default is used.
			uploadParams.setHost(System.getProperty("netconnection.ftp.host", "ftp.nc5.de"));
			uploadParams.setProtocol(Protocol.FTP);
			uploadParams.setOverrideMode(OverrideMode.OVERRIDE);
			uploadParams.setUsername(username);
			uploadParams.setPassword(password);
			// Binary type sends the bytes unchanged, and passive mode has the client open the data
			// connection.
			uploadParams.setFtpFileType(FTPFileType.BINARY);
			uploadParams.setFtpPassiveMode(true);

			final UploadFile file = new UploadFile(exportFile.toPath());
			// The remote name is fixed no matter what the local file is called, and
			// OverrideMode.OVERRIDE is set above.
			file.setRemoteName("netconnection.csv");
			
			uploadParams.addUploadFile(file);
			
			this.serverContext.getFileTransferService().simpleFileUpload(uploadParams);
		} catch (DMSRuntimeException e) {
			LOG.error("Fehler beim Export der Netconnection-Daten aus dem DMS für Firma "+company+". Die Daten wurden verworfen", e);
			// On a DMS failure, the notification carries the exception and goes to the customer
			// recipient.
			this.serverContext.getMailEngine().sendNotification( 
					NotificationType.Error, 
					SpecialRecipient.CUSTOMER, 
					"Netconnection", 
					"Übertragung der Daten an Netconnection fehlgeschlagen", 
					"Die Übertragung der Daten an Netconnection konnte wegen eines Fehler im DMS nicht durchgeführt werden. Details zum Fehler sind dieser Mail beigefügt worden.", 
					e
				);
		} catch (IOException | FileTransferException e) {
			LOG.error("Fehler während der Übertragung der Netconnection-Daten für Firma "+company+". Die Daten wurden verworfen", e);
			// Same notification as above, with a message naming the transfer as the cause.
			this.serverContext.getMailEngine().sendNotification( 
					NotificationType.Error, 
					SpecialRecipient.CUSTOMER, 
					"Netconnection", 
					"Übertragung der Daten an Netconnection fehlgeschlagen", 
					"Die Übertragung der Daten an Netconnection konnte wegen eines Übermittlungsfehlers nicht durchgeführt werden. Details zum Fehler sind dieser Mail beigefügt worden.", 
					e
				);
		} finally {
			// Runs on success and after a caught failure alike, so the local export file is
			// removed once it has been archived and uploaded, or once the run has failed.
			if(exportFile != null) {
				exportFile.delete();
			}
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
