/*
 * Persistent queue of XFI data transfers for one interface. Each transfer is a row in
 * ford_xfi_transfer, and every status change adds a row to ford_xfi_transfer_log.
 * createNewTransferData creates a row in CREATED. enqueueWithData attaches the data file, sets
 * QUEUED_TO_SEND and wakes the worker. The worker thread started by loadDataAndStart repeatedly
 * loads the queued transfers in id order. It sends each one through the context, imports the
 * answers, and records the outcome as the new status. The worker holds temporarily failed
 * transfers back in memory for the retry delay.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.bravania.shared.db.file.DatabaseFileServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warteschlange der XFI-Datentransfers einer Schnittstelle. Die Transfers und ihre Statuswechsel
 * stehen in den Tabellen ford_xfi_transfer und ford_xfi_transfer_log; ein Hintergrund-Thread sendet
 * die zum Versand bzw. Import vorgesehenen Transfers über den Kontext der Schnittstelle.
 * Temporäre Fehler werden nach {@link #RETRY_DELAY_MILLIS} erneut versucht.
 */
public class TransferQueue {

	private static final Logger LOG = LoggerFactory.getLogger(TransferQueue.class);

	/**
	 * 15 × 60 × 1000 = 900000 ms that a transfer with a temporary failure is skipped before the
	 * next attempt.
	 */
	static final long RETRY_DELAY_MILLIS = 15L * 60L * 1000L;
	/**
	 * Longest wait between two passes when nobody calls notifyAll: 60000 ms.
	 */
	private static final long POLL_MILLIS = 60L * 1000L;

	/**
	 * Column order must match the index order read in map; adding a column means changing both
	 * places.
	 */
	private static final String COLUMNS = "id, interface_name, company_number, process_id, dms_data_file_id, data_file_id, "
			+ "response_data_file_id, dms_import_data_file_id, exchange_information, status, create_time, create_by, sender_dealer_number";

	private final AbstractXFIServiceContext context;
	private final DatabaseEngine databaseEngine;
	private final XFIInterface xfiInterface;

	/**
	 * Monitor the worker waits on; enqueueWithData and shutdown notify it to cut the poll wait
	 * short.
	 */
	private final Object lock = new Object();
	/**
	 * Transfer id to the earliest time in milliseconds of its next attempt. The map is kept only
	 * in memory and starts empty, so after a restart queued transfers are tried on the first pass.
	 */
	private final Map<Integer, Long> retryAfter = new HashMap<>();
	/**
	 * Volatile because shutdown writes it from another thread while the worker reads it in its
	 * loops.
	 */
	private volatile boolean running = false;
	private Thread worker;

	/**
	 * Die Dateien der Transfers liegen in der Dateiablage des Kontexts; Dienst und Dateiablage
	 * werden hier nicht selbst benötigt.
	 */
	public TransferQueue(FordService fordService, AbstractXFIServiceContext context, DatabaseEngine databaseEngine,
			DatabaseFileServer databaseFileServer, XFIInterface xfiInterface) {
		this.context = context;
		this.databaseEngine = databaseEngine;
		this.xfiInterface = xfiInterface;
	}

	/**
	 * Prüft die offenen Transfers in der Datenbank und startet den Versand-Thread.
	 */
	public void loadDataAndStart() throws XFIException {
		try {
			// The pending list is loaded here only to count and log it; the worker loads it again
			// on every pass.
			int open = loadPending().size();
			LOG.info("[" + xfiInterface + "] " + open + " offene Datentransfers gefunden");
		} catch (SQLException e) {
			throw new XFIException("Fehler beim Laden der noch offenen Vorgänge aus der Datenbank", e);
		}
		running = true;
		worker = new Thread(this::work, "Ford-XFI-" + xfiInterface);
		// Daemon thread, so an open queue does not keep the JVM alive; orderly stopping goes
		// through shutdown.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Clears the running flag and wakes the worker, then waits at most 10 s for it. A transfer
	 * still being sent can outlast that wait.
	 */
	public void shutdown() {
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		if (worker != null) {
			try {
				worker.join(10000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			worker = null;
		}
	}

	public TransferData createNewTransferData(int companyNumber, int processId, int dmsDataFileId, int createBy,
			String senderDealerNumber, String exchangeInformation) throws XFIException {
		String sql = "INSERT INTO ford_xfi_transfer (interface_name, company_number, process_id, dms_data_file_id, "
				+ "exchange_information, status, create_by, sender_dealer_number) VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING " + COLUMNS;
		// The insert and its first log row share one connection and are completed by one commit.
		try (Connection c = databaseEngine.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			int col = 1;
			ps.setString(col++, xfiInterface.toString());
			ps.setInt(col++, companyNumber);
			ps.setInt(col++, processId);
			ps.setInt(col++, dmsDataFileId);
			ps.setString(col++, exchangeInformation);
			ps.setInt(col++, TransferStatus.CREATED.getDatabaseId());
			ps.setInt(col++, createBy);
			ps.setString(col++, senderDealerNumber);
			TransferData transferData;
			try (ResultSet rs = ps.executeQuery()) {
				// RETURNING yields exactly one row for the inserted transfer, which map turns into
				// the bean, generated id and create time included.
				rs.next();
				transferData = map(rs);
			}
			insertLog(c, transferData, TransferStatus.CREATED, "Datentransfer angelegt", null);
			c.commit();
			return transferData;
		} catch (SQLException e) {
			throw new XFIException("Der Datentransfer konnte nicht angelegt werden", e);
		}
	}

	/**
	 * Failures while saving are only logged, so callers can use this inside their own error
	 * handling without a second exception.
	 */
	public void setParseErrorLog(TransferData transferData, String statusText, Throwable t) {
		try {
			changeStatus(transferData, TransferStatus.PARSE_ERROR, statusText, t);
		} catch (SQLException e) {
			LOG.error("[" + xfiInterface + "] Der Status PARSE_ERROR konnte nicht gespeichert werden", e);
		}
	}

	public void updateExchangeInformation(TransferData transferData, String exchangeInformation) throws XFIException {
		try (Connection c = databaseEngine.getConnection();
				PreparedStatement ps = c.prepareStatement("UPDATE ford_xfi_transfer SET exchange_information = ? WHERE id = ?")) {
			ps.setString(1, exchangeInformation);
			ps.setInt(2, transferData.getId());
			ps.executeUpdate();
			c.commit();
			// The bean is updated only after the commit succeeded, so it does not drift from the
			// database on failure.
			transferData.setExchangeInformation(exchangeInformation);
		} catch (SQLException e) {
			throw new XFIException("Die Austauschinformationen konnten nicht gespeichert werden", e);
		}
	}

	/**
	 * Hinterlegt die zu sendenden Daten und gibt den Transfer zum Versand frei.
	 */
	public void enqueueWithData(TransferData transferData, int dataFileId) throws XFIException {
		try (Connection c = databaseEngine.getConnection();
				PreparedStatement ps = c.prepareStatement("UPDATE ford_xfi_transfer SET data_file_id = ? WHERE id = ?")) {
			ps.setInt(1, dataFileId);
			ps.setInt(2, transferData.getId());
			ps.executeUpdate();
			// Data file and the QUEUED_TO_SEND status with its log row are committed together.
			updateStatus(c, transferData, TransferStatus.QUEUED_TO_SEND, "Zum Versand vorgesehen", null);
			c.commit();
			transferData.setDataFileId(dataFileId);
		} catch (SQLException e) {
			throw new XFIException("Der Datentransfer konnte nicht zum Versand vorgesehen werden", e);
		}
		// Wakes the worker so the new transfer is sent without waiting for the rest of the poll
		// interval.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	private void work() {
		while (running) {
			try {
				// Each pass reloads all queued transfers from the database, so status changes by
				// other code are seen on the next pass.
				for (TransferData transferData : loadPending()) {
					if (!running) {
						break;
					}
					Long after = retryAfter.get(transferData.getId());
					// Example: a TEMPFAIL at t gives after = t + 900000, so passes before that
					// time skip the transfer and the first pass at or after it tries again.
					if (after != null && after > System.currentTimeMillis()) {
						continue;
					}
					retryAfter.remove(transferData.getId());
					process(transferData);
				}
			} catch (SQLException | RuntimeException e) {
				LOG.error("[" + xfiInterface + "] Fehler bei der Verarbeitung der Warteschlange", e);
			}
			synchronized (lock) {
				// Checking running under the lock means a shutdown that already notified is not
				// missed by a wait that starts afterwards.
				if (running) {
					try {
						lock.wait(POLL_MILLIS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}

	/**
	 * Send phase for QUEUED_TO_SEND and QUEUED_TO_RESEND, import phase for everything else. A send
	 * answered with IMPORT falls through into the import phase in the same call.
	 */
	void process(TransferData transferData) throws SQLException {
		TransferStatus status = transferData.getStatus();
		if (status == TransferStatus.QUEUED_TO_SEND || status == TransferStatus.QUEUED_TO_RESEND) {
			SendTransferDataResult result;
			try {
				result = context.sendTransferData(transferData);
			} catch (XFIException | RuntimeException e) {
				result = SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.OTHERERROR, e.getLocalizedMessage(), e);
			}
			switch (result.getSendResult()) {
			case OK:
				changeStatus(transferData, TransferStatus.SUCCESS, "Erfolgreich übermittelt", null);
				return;
			// Stores the file ids of the response and the DMS import data, then sets
			// QUEUED_TO_IMPORT in the same transaction before the import below runs.
			case IMPORT:
				try (Connection c = databaseEngine.getConnection(); PreparedStatement ps = c
						.prepareStatement("UPDATE ford_xfi_transfer SET response_data_file_id = ?, dms_import_data_file_id = ? WHERE id = ?")) {
					ps.setInt(1, result.getResponseDataFileId());
					ps.setInt(2, result.getDmsImportDataFileId());
					ps.setInt(3, transferData.getId());
					ps.executeUpdate();
					updateStatus(c, transferData, TransferStatus.QUEUED_TO_IMPORT, "Antwort zum Import vorgesehen", null);
					c.commit();
				}
				transferData.setResponseDataFileId(result.getResponseDataFileId());
				transferData.setDmsImportDataFileId(result.getDmsImportDataFileId());
				// break leaves only the switch; the import phase after the if block runs next.
				break;
			case TEMPFAIL:
				retryAfter.put(transferData.getId(), System.currentTimeMillis() + RETRY_DELAY_MILLIS);
				changeStatus(transferData, TransferStatus.QUEUED_TO_RESEND, result.getStatusText(), result.getThrowable());
				return;
			case FORDERROR:
				changeStatus(transferData, TransferStatus.FORD_ERROR, result.getStatusText(), result.getThrowable());
				return;
			default:
				changeStatus(transferData, TransferStatus.OTHER_ERROR, result.getStatusText(), result.getThrowable());
				return;
			}
		}

		// Reached for QUEUED_TO_IMPORT and QUEUED_TO_REIMPORT rows, and directly after a
		// successful send that returned IMPORT.
		ImportTransferDataResult result;
		try {
			result = context.importTransferData(transferData);
		} catch (XFIException | RuntimeException e) {
			result = ImportTransferDataResult.CreateResult(ImportTransferDataResult.ImportResult.OTHERERROR, e.getLocalizedMessage(), e);
		}
		switch (result.getImportResult()) {
		case OK:
			changeStatus(transferData, TransferStatus.SUCCESS, "Erfolgreich importiert", null);
			break;
		case TEMPFAIL:
			// Same 900000 ms hold as for sending, but the status becomes QUEUED_TO_REIMPORT so the
			// next attempt skips the send phase.
			retryAfter.put(transferData.getId(), System.currentTimeMillis() + RETRY_DELAY_MILLIS);
			changeStatus(transferData, TransferStatus.QUEUED_TO_REIMPORT, result.getStatusText(), result.getThrowable());
			break;
		default:
			changeStatus(transferData, TransferStatus.IMPORT_OTHER_ERROR, result.getStatusText(), result.getThrowable());
		}
	}

	private List<TransferData> loadPending() throws SQLException {
		List<TransferData> list = new ArrayList<>();
		// Only the four queued statuses are loaded, so SUCCESS and the error statuses are never
		// picked up again by the worker.
		try (Connection c = databaseEngine.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM ford_xfi_transfer WHERE interface_name = ? AND status IN (?, ?, ?, ?) ORDER BY id")) {
			ps.setString(1, xfiInterface.toString());
			ps.setInt(2, TransferStatus.QUEUED_TO_SEND.getDatabaseId());
			ps.setInt(3, TransferStatus.QUEUED_TO_RESEND.getDatabaseId());
			ps.setInt(4, TransferStatus.QUEUED_TO_IMPORT.getDatabaseId());
			ps.setInt(5, TransferStatus.QUEUED_TO_REIMPORT.getDatabaseId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(map(rs));
				}
			}
		}
		return list;
	}

	/**
	 * Status change in its own connection and transaction, for callers outside an ongoing update.
	 */
	private void changeStatus(TransferData transferData, TransferStatus status, String statusText, Throwable t) throws SQLException {
		try (Connection c = databaseEngine.getConnection()) {
			updateStatus(c, transferData, status, statusText, t);
			c.commit();
		}
	}

	/**
	 * Does not commit; the caller owns the transaction. The bean's status is set only after the
	 * row update and the log insert both succeeded.
	 */
	private void updateStatus(Connection c, TransferData transferData, TransferStatus status, String statusText, Throwable t) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("UPDATE ford_xfi_transfer SET status = ? WHERE id = ?")) {
			ps.setInt(1, status.getDatabaseId());
			ps.setInt(2, transferData.getId());
			ps.executeUpdate();
		}
		insertLog(c, transferData, status, statusText, t);
		transferData.setStatus(status);
		LOG.debug("[" + xfiInterface + "] Datentransfer " + transferData.getId() + ": " + status + (statusText != null ? " - " + statusText : ""));
	}

	private void insertLog(Connection c, TransferData transferData, TransferStatus status, String statusText, Throwable t) throws SQLException {
		String details = null;
		if (t != null) {
			StringWriter w = new StringWriter();
			// The full stack trace of the cause is stored as text in status_details; without a
			// throwable the column stays null.
			t.printStackTrace(new PrintWriter(w));
			details = w.toString();
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO ford_xfi_transfer_log (transfer_id, status, status_text, status_details) VALUES (?, ?, ?, ?) RETURNING id, log_time")) {
			ps.setInt(1, transferData.getId());
			ps.setInt(2, status.getDatabaseId());
			ps.setString(3, statusText);
			ps.setString(4, details);
			// The database supplies id and log_time through RETURNING, and the bean gets a log
			// entry mirroring the stored row.
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				TransferDataLog log = new TransferDataLog();
				log.setId(rs.getInt(1));
				log.setLogTime(rs.getTimestamp(2).toLocalDateTime());
				log.setStatus(status);
				log.setStatusText(statusText);
				log.setStatusDetails(details);
				transferData.addTransferDataLog(log);
			}
		}
	}

	private static TransferData map(ResultSet rs) throws SQLException {
		TransferData td = new TransferData();
		int col = 1;
		td.setId(rs.getInt(col++));
		td.setInterfaceName(rs.getString(col++));
		td.setCompanyNumber(rs.getInt(col++));
		td.setProcessId(rs.getInt(col++));
		td.setDmsDataFileId(rs.getInt(col++));
		// JDBC getInt returns 0 for SQL NULL, so file ids that are not yet set read as 0.
		td.setDataFileId(rs.getInt(col++));
		td.setResponseDataFileId(rs.getInt(col++));
		td.setDmsImportDataFileId(rs.getInt(col++));
		td.setExchangeInformation(rs.getString(col++));
		// The numeric status column is turned back into the enum through its database id.
		td.setStatus(TransferStatus.valueOfId(rs.getInt(col++)));
		Timestamp created = rs.getTimestamp(col++);
		td.setCreateTime(created != null ? created.toLocalDateTime() : null);
		td.setCreateBy(rs.getInt(col++));
		td.setSenderDealerNumber(rs.getString(col++));
		return td;
	}
}
