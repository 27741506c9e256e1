/*
 * Per-company driver of the Seat SFTP exchange. The constructor checks the credentials and the
 * window, creates the work folder and starts a single thread that calls executeIfDue every minute.
 * executeIfDue triggers execute once per day inside [timeFrom, timeTo). execute sends the DMS
 * export, then imports the downloaded files, and turns any failure into one IOException. lastRun
 * is the state shared between the polling thread and execute; shutdown stops the thread.
 */
package de.pridanex.core.service.manufacturer.seat.datatransfer;

import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.microservices.filetransfer.DownloadedFile;
import de.pridanex.core.microservices.filetransfer.FileTransferException;
import de.pridanex.core.microservices.filetransfer.Protocol;
import de.pridanex.core.microservices.filetransfer.SimpleFileDownloadParameter;
import de.pridanex.core.microservices.filetransfer.SimpleFileTransferParameter;
import de.pridanex.core.microservices.filetransfer.SimpleFileUploadParameter;
import de.pridanex.core.microservices.filetransfer.UploadFile;
import de.pridanex.core.service.manufacturer.seat.SeatService;
import de.renvofen.commons.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP-Datenübertragung einer Firma mit dem Seat-Gateway. Einmal am Tag, sobald die Uhrzeit im
 * Übertragungsfenster liegt, erzeugt das DMS die Sendedatei (Modus 'O'), die nach
 * "&lt;Basis&gt;out" hochgeladen wird; danach werden die Dateien aus "&lt;Basis&gt;in" geladen,
 * auf dem Server gelöscht und einzeln im DMS eingespielt (Modus 'I').
 */
public class Transmitter {

	private static final Logger LOG = LoggerFactory.getLogger(Transmitter.class);

	private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private final SeatService service;
	private final int firma;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final String remoteBasePath;
	private final LocalTime timeFrom;
	private final LocalTime timeTo;
	private final Path workPath;
	private final ScheduledExecutorService scheduler;
	/**
	 * The day of the last execute call, or null before the first run. It is set before the work
	 * starts, so a failed run also uses up that day.
	 */
	private LocalDate lastRun;

	public Transmitter(SeatService service, int firma, String host, int port, String user, String password, String remoteBasePath,
			LocalTime timeFrom, LocalTime timeTo) throws DataTransferException {
		if (!Utils.ensureNotEmpty(user, password)) {
			throw new DataTransferException("Für Firma " + firma + " fehlen SFTP-Login oder -Passwort");
		}
		// timeFrom must be strictly before timeTo. An equal pair, or a window across midnight such
		// as 22:00 to 02:00, is rejected because executeIfDue compares times within a single day.
		if (!timeFrom.isBefore(timeTo)) {
			throw new DataTransferException("Das Übertragungsfenster " + timeFrom + " - " + timeTo + " ist leer");
		}
		this.service = service;
		this.firma = firma;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.remoteBasePath = remoteBasePath;
		this.timeFrom = timeFrom;
		this.timeTo = timeTo;
		this.workPath = service.getServiceContext().getWorkPath().resolve("datatransfer").resolve(String.valueOf(firma));
		try {
			Files.createDirectories(workPath);
		} catch (IOException e) {
			throw new DataTransferException("Das Arbeitsverzeichnis " + workPath + " konnte nicht angelegt werden", e);
		}
		this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, getName()));
		// The first check comes after one minute, then one minute after each check ends; with a
		// fixed delay, runs never overlap.
		this.scheduler.scheduleWithFixedDelay(this::executeIfDue, 1, 1, TimeUnit.MINUTES);
	}

	public String getName() {
		return "SeatTransfer Firma " + firma;
	}

	public int getFirma() {
		return firma;
	}

	public void shutdown() {
		// Interrupts a running transfer. The executor cannot be restarted, so resuming needs a new
		// Transmitter.
		scheduler.shutdownNow();
	}

	private void executeIfDue() {
		LocalTime now = LocalTime.now();
		// Example: with a window from 08:00 to 10:00, a check at 07:59 or at 10:00 returns, while
		// one at 09:30 runs unless lastRun is today.
		if (now.isBefore(timeFrom) || !now.isBefore(timeTo) || LocalDate.now().equals(lastRun)) {
			return;
		}
		try {
			execute();
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Führt Versand und Empfang sofort aus.
	 *
	 * @throws IOException wenn die Übertragung fehlschlägt
	 */
	public synchronized void execute() throws IOException {
		// Set first and under the lock, so a manual call also suppresses the scheduled run for the
		// rest of the day.
		lastRun = LocalDate.now();
		try {
			DMSProxy dmsProxy = service.getServerContext().getDmsEngine().getDmsProxy();
			// Sending comes first; if it fails, receiving is skipped for that run.
			send(dmsProxy);
			receive(dmsProxy);
		} catch (CobolRuntimeException | IOException | FileTransferException | RuntimeException e) {
			throw new IOException("[firma: " + firma + "] Fehler bei der Datenübertragung mit " + host + ": " + e.getLocalizedMessage(), e);
		}
	}

	private void send(DMSProxy dmsProxy) throws CobolRuntimeException, IOException, FileTransferException {
		Path exportFile = workPath.resolve("SEAT_" + LocalDateTime.now().format(FILE_TIMESTAMP) + ".txt");
		dmsProxy.seatSFTP(firma, 'O', exportFile);
		// A missing or empty export file means nothing to send, and both cases end without an
		// upload; the empty file is deleted.
		if (!Files.exists(exportFile)) {
			LOG.info("[firma: " + firma + "] Keine Daten zum Versand");
			return;
		}
		if (Files.size(exportFile) == 0) {
			Files.delete(exportFile);
			LOG.info("[firma: " + firma + "] Keine Daten zum Versand");
			return;
		}
		SimpleFileUploadParameter upload = parameters(new SimpleFileUploadParameter(), remoteBasePath + "out");
		upload.setDelete(true);
		upload.addUploadFile(new UploadFile(exportFile));
		service.getServerContext().getFileTransferService().simpleFileUpload(upload);
		LOG.info("[firma: " + firma + "] Datei " + exportFile.getFileName() + " übertragen");
	}

	private void receive(DMSProxy dmsProxy) throws CobolRuntimeException, IOException, FileTransferException {
		SimpleFileDownloadParameter download = parameters(new SimpleFileDownloadParameter(), remoteBasePath + "in");
		download.setDelete(true);
		int failed = 0;
		for (DownloadedFile file : service.getServerContext().getFileTransferService().simpleFileDownload(download)) {
			try {
				dmsProxy.seatSFTP(firma, 'I', file.getPath());
			} catch (CobolRuntimeException | RuntimeException e) {
				failed++;
				LOG.error("[firma: " + firma + "] Datei " + file.getRemoteName() + " konnte nicht eingespielt werden, sie liegt unter "
						+ file.getPath(), e);
				continue;
			}
			Files.deleteIfExists(file.getPath());
			LOG.info("[firma: " + firma + "] Datei " + file.getRemoteName() + " eingespielt");
		}
		// Thrown only after every file was tried, so the files that succeeded are already imported
		// when execute reports the failure.
		if (failed > 0) {
			throw new IOException(failed + " Datei(en) konnten nicht eingespielt werden");
		}
	}

	/**
	 * Upload and download share these settings and differ only in the remote path. That path is
	 * the base plus "out" or "in" with no separator added, so a base of "/seat/" gives
	 * "/seat/out".
	 */
	private <T extends SimpleFileTransferParameter> T parameters(T parameter, String remotePath) {
		parameter.setProtocol(Protocol.SFTP);
		parameter.setHost(host);
		parameter.setPort(port);
		parameter.setUsername(user);
		parameter.setPassword(password);
		parameter.setRemotePath(remotePath);
		return parameter;
	}

	@Override
	public String toString() {
		return getName() + " [" + user + "@" + host + ":" + port + remoteBasePath + ", " + timeFrom + " - " + timeTo + "]";
	}
}
