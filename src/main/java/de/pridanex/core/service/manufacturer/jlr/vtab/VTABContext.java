/*
 * Relays JSON-RPC 2.0 calls between local clients and a remote HTTP API, and forwards webhook
 * calls from that API into the DMS through its COBOL runtime. Every exchange is first persisted as
 * a transfer record, with its request body stored as a file on the service file server. Each
 * attempt adds a log row, and outgoing calls also store the reply as a second file that shares the
 * request's process id. Synchronous calls are sent within the caller's request. Asynchronous calls
 * are only committed and queued, and one background thread sends them in order, pausing ten
 * minutes before retrying after transport or HTTP errors. start() must run before any asynchronous
 * call, because it creates that thread and refills its queue with undelivered records from earlier
 * runs.
 */
package de.pridanex.core.service.manufacturer.jlr.vtab;

import de.pridanex.api.ShutdownException;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.LockContext;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.httpserver.RequestWithTimeouts;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.jlr.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.jlr.JLRService;
import de.pridanex.core.statics.Environment;
import de.renvofen.commons.ConnectionProblemType;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.Utils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Interface;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.service.manufacturer.jlr.ConfigurationParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.hc.client5.http.fluent.Content;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.hibernate.Session;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as generic servlet for the receiver key registered in start(), and validates and applies
 * its configuration keys through configChange.
 */
public class VTABContext extends AbstractDynamicSubService<JLRService> implements ConfigurationParameter, GenericServlet {
	
	private static final Logger LOG = LoggerFactory.getLogger(VTABContext.class);

	/**
	 * Stored in each transfer record as its communication type; the startup query in start()
	 * selects type 2 as a literal, so these values and that query must stay in step.
	 */
	private static final short COMMTYPE_SYNCHRONOUS = 1;
	private static final short COMMTYPE_ASYNCHRONOUS = 2;
	/**
	 * Stored as communication direction; the startup query selects direction 1 literally.
	 */
	private static final short COMMDIR_OUTGOING = 1;
	private static final short COMMDIR_INCOMING = 2;
	
	/**
	 * Used as codes of the GenericException thrown back to webhook callers, and as the threshold
	 * for reply error codes: any code of 500 or higher is treated as temporary.
	 */
	private static final int STATUS_OK = 200;
	private static final int STATUS_TEMPFAIL = 500;
	private static final int STATUS_ERROR = 400;
	
	/**
	 * Candidate endpoints chosen by the constructor; the system property read there can replace
	 * whichever one was picked.
	 */
	private static String VTAB_URI_QA = "https://api-qa.example/vtab_api/1.0";
	private static String VTAB_URI_LIVE = "https://api.example/vtab_api/1.0";
	private static String VTAB_STAGING = "https://api-staging.example/vtab_api/1.0";
	
	/**
	 * Adds only the Authorization header in the form "Bearer <token>"; the content type and body
	 * are set by the transmit method further down.
	 */
	private static Request buildPostRequest(String uri, String bearerToken) {
		return RequestWithTimeouts
			.post(uri)
			.addHeader("Authorization", "Bearer "+bearerToken)
			;
	}

	/**
	 * Sole consumer of the asynchronous queue. It sends queued transfers one at a time under the
	 * shared lock and keeps one Hibernate session with an open transaction across consecutive
	 * items, committing whenever the queue runs empty or a retry pause begins.
	 */
	class AsyncSenderThread extends Thread {
		
		/**
		 * Holds transfer ids, not entities, so each item is re-read in the thread's own session;
		 * failed ids go back to the front, so a retried item is sent before anything queued after
		 * it.
		 */
		private BlockingDeque<Integer> senderObjects = new LinkedBlockingDeque<>();
		/**
		 * beginWait marks the first pause in an unbroken run of failures and lastWait the most
		 * recent one; a successful send clears them.
		 */
		private LocalDateTime beginWait = null; 
		private LocalDateTime lastWait = null;
		private LocalDateTime lastNotify = null;

		public AsyncSenderThread() {
			super("VTAB AsyncSender");
		}
		
		/**
		 * Called from start() for the backlog and from the asynchronous send path after its
		 * commit; offerLast on an unbounded LinkedBlockingDeque does not block.
		 */
		public void addTransferObject(int id) {
			senderObjects.offerLast(id);
		}
		
		/**
		 * 1. Hole den ersten Abarbeitungs-Eintrag aus der internen Liste der anzuarbeitenden Einträge
		 * 2. Setze den gemeinsamen Lock
		 * 3. Hole das Objekt aus der Datenbank
		 * 4. Hole das Request-Dokument aus dem FileServer und versende an VTAB
		 * 5. Bei Verbindungsproblemen 10 Minuten warten und erneut versuchen
		 */

		@Override
		public void run() {
			// Session shared across loop iterations; null means no transaction is open.
			Session s = null;
			try {
				LOG.debug(	"AsyncSenderThread wurde gestartet und kann ab jetzt Daten versenden");
				boolean waitForRetry = false;
				while (true) {
					// Committing here, before take() may block, writes out the log rows and status
					// changes of the items handled so far before the thread goes idle or starts a
					// ten-minute pause.
					if ((senderObjects.isEmpty() || waitForRetry) && s != null) {
						s.getTransaction().commit();
						s.close();
						s = null;
					}

					// Set by either failure branch below. Example: sending id 42 fails, the
					// finally block puts 42 back at the front, continue returns here, the session
					// is committed, the thread sleeps ten minutes and take() then returns 42
					// again.
					if (waitForRetry) {
						if (beginWait == null) {
							beginWait = LocalDateTime.now();
						}
						lastWait = LocalDateTime.now();
						LOG.warn("Warte 10 Minuten f\u00FCr einen n\u00E4chsten Verbindungsveruch");
						Thread.sleep(Duration.ofMinutes(10).toMillis());
						waitForRetry = false;
					}

					// Blocks until an id is available; shutdown() interrupts this wait or the
					// sleep above, and the outer catch then ends the thread.
					int id = senderObjects.take();
					// Opened lazily, so an idle thread holds no session.
					if (s == null) {
						s = service.getServerContext().getDatabaseEngine().getHibernateSession();
						s.beginTransaction();
					}
					
					CompanyConfiguration config = null;
					VTABTransfer transfer = null;
					boolean requeue = false;
					
					// Handling of one item, including the HTTP call, runs while this lock is held;
					// the outer finally releases it on every path, the continue statements
					// included.
					Lock lock = LockContext.getSharedLock();
					try {
						lock.lock();
						try {
							// getSingleResult throws a runtime exception when the row is missing,
							// which lands in the RuntimeException branch below: the id is not
							// requeued and a notification mail is sent.
							transfer = s.createQuery("from VTABTransfer where id = :id", VTABTransfer.class).setParameter("id", id).getSingleResult();
							LOG.debug(String.format("[Firma:%d, API-Methode:%s] Transferobjekt zur \u00DCbermittlung verarbeiten", transfer.getFirma(),transfer.getApiMethod()));
							
							DatabaseFile requestFile = null;
							try {
								// On this and the two following discards the id leaves the queue
								// without being requeued and without delivered being set. The
								// record keeps its state, so if its delivered column is still null
								// the startup query queues it again on the next start.
								requestFile = databaseFileServer.loadFile(transfer.getFileIdRequest());
							} catch(DatabaseFileException e) {
								LOG.error("Request-File konnte nicht eingeladen werden. Daten werden verworfen", e);
								continue;
							}
							
							// Prüfe, ob der Transfer überhaupt noch relevant ist, und ob er aussortiert werden muss
							config = service.getCompanyConfiguration(transfer.getFirma());
							if (config == null || !config.isVtabEnabled()) {
								LOG.warn("Transfer-Daten f\u00FCr nicht (mehr) aktivierte Firma "+transfer.getFirma()+" werden verworfen");
								continue;
							}
							
							// Reads the whole stored request into memory; new String(byte[]) below
							// decodes it with the platform default charset.
							ByteArrayOutputStream bod = new ByteArrayOutputStream();
							try {
								Utils.copyStream(requestFile.getInputStream(), bod);
							} catch (IOException | DatabaseFileException e) {
								LOG.error("Request-File konnte nicht eingeladen werden. Daten werden verworfen", e);
								continue;
							}
							
							// Throws IOException or HTTPException on transport errors, a non-2xx
							// status or a non-JSON reply. Any returned object means the remote
							// side answered, so the attempt is logged as successful and delivered
							// is set even if the reply carries an error.
							JSONObject vtabResponse = transmitVTABRequest(config, new String(bod.toByteArray()));
							insertLog(s, transfer, true, null);
							transfer.setDelivered(true);
							
							try {
								// The request file is marked for automatic deletion once sent; a
								// failure here is only logged and does not stop the transfer from
								// being completed.
								databaseFileServer.markForAutoDelete(null, transfer.getFileIdRequest());
							} catch (Exception e) {
								LOG.error("Fehler beim Ausf\u00FChren von markForAutoDelete f\u00FCr die FileID "+transfer.getFileIdRequest(), e);
							}
							
							// JSON-RPC reply rule: success means a "result" member is present;
							// otherwise an "error" object is expected and read below.
							transfer.setSuccess(vtabResponse.has("result"));
							try {
								// The response file gets the request's process id, which links the
								// two files; if storing it fails, the transfer is still completed,
								// just without a response file id.
								DatabaseFile dbFile = saveResponse(config, transfer.getApiMethod(), transfer.getProcessId(), vtabResponse);
								transfer.setFileIdResponse(dbFile.getId());
							} catch (DatabaseFileException e) {
								LOG.error("Fehler beim Speichern des VTAB-Response in der Datenbank");
							}
							transfer.setEndTs(LocalDateTime.now());
							// A successful exchange ends any run of failures, so the wait
							// timestamps are cleared.
							beginWait = null;
							lastWait = null;
							lastNotify = null;
							
							if (transfer.getSuccess()) {
								LOG.debug(String.format("[Firma:%d, API-Methode:%s] \u00DCbermittlung erfolgreich. R\u00FCckmeldung positiv", transfer.getFirma(),transfer.getApiMethod()));
							} else {
								// getJSONObject throws a JSONException, a RuntimeException, if the
								// reply has neither result nor error; that lands in the runtime
								// branch below.
								JSONObject errorObject = vtabResponse.getJSONObject("error");
								int code = JSONUtils.getIntOrDefault(errorObject, "code", -1);
								String message = JSONUtils.getStringOrDefault(errorObject, "message", "N/A");
								LOG.error(String.format("[Firma:%d, API-Methode:%s] \u00DCbermittlung erfolgreich. R\u00FCckmeldung negativ (code: %d, message: %s) [id: %d]", transfer.getFirma(),transfer.getApiMethod(), code, message, transfer.getId()));
								if (LOG.isTraceEnabled()) {
									LOG.trace("VTAB-Response:\n"+vtabResponse.toString(2));
								}
							}
						} catch(IOException|HTTPException e) {
							// Both transport branches requeue the id and pause before the next
							// attempt; they differ only in how much detail goes into the log row
							// and the application log.
							requeue = true;
							ConnectionProblemType exceptionType = Utils.checkForConnectionProblemSource(e);
							// Any result other than FOREIGN_EXCEPTION is handled as a temporary
							// network problem and logged as a warning; otherwise the error is
							// logged in full with HTTP details where available.
							if (exceptionType != ConnectionProblemType.FOREIGN_EXCEPTION) {
								insertLog(s, transfer, false, Utils.toString(e));
								waitForRetry = true;
								
								LOG.warn(String.format("[Firma:%d, API-Methode:%s] Tempor\u00E4res Netzwerkproblem erkannt: %s", config.getCompanyNumber(),transfer.getApiMethod(),e.getMessage()));
								if (LOG.isDebugEnabled()) {
									LOG.debug("Stacktrace zur vorherigen Warnung", e);
								}
								
								// continue leaves the try, so the finally below requeues the id
								// and the outer finally unlocks before the next iteration starts
								// the pause.
								continue;
							} else {
								LOG.error(String.format("[Firma:%d, API-Methode:%s, Transfer-ID:%d] \u00DCbertragungsfehler: %s", config.getCompanyNumber(),transfer.getApiMethod(), id,e.getMessage()),e);
								StringBuilder dbMessage = new StringBuilder();
								// For an HTTP error the log row records code, reason phrase, the
								// body if it is non-empty, and the stack trace, each on its own
								// line.
								if (e instanceof HTTPException) {
									HTTPException httpException = (HTTPException) e;
									HttpResponse httpResponse = httpException.getHttpResponse();
									LOG.error(String.format("[firma:%d] Fehler beim Senden von %s. HTTP-Code %d mit Phrase '%s'", config.getCompanyNumber(),transfer.getApiMethod(), httpResponse.getCode(), httpResponse.getReasonPhrase()));
									dbMessage = new StringBuilder();
									dbMessage.append("HTTP-Code: ").append(httpResponse.getCode()).append("\n");
									dbMessage.append("HTTP-Phrase: ").append(httpResponse.getReasonPhrase()).append("\n");
									if(httpException.getBody() != null && httpException.getBody().length() > 0) {
										LOG.error(httpException.getBody());
										dbMessage.append("HTTP-Body: ").append(httpException.getBody()).append("\n");
									}
									
									dbMessage.append("\n");
									dbMessage.append("Stacktrace:\n").append(Utils.toString(e));
								} else if (e instanceof IOException) {
									dbMessage.append(Utils.toString(e));
								} else {
									dbMessage.append(Utils.toString(e));
								}
								insertLog(s, transfer, false, dbMessage.toString());
								waitForRetry=true;
								continue;
							}
						} catch (RuntimeException e) {
							// Runtime failures are not requeued: the item is logged, reported by
							// mail to the vendor recipient, and the loop moves on; transfer may
							// still be null here, so "N/A" stands in for its fields.
							LOG.error(String.format("[Firma:%s, API-Methode:%s, Transfer-ID:%d] Laufzeitfehler: %s", transfer == null ? "N/A" : transfer.getFirma(), transfer == null ? "N/A" : transfer.getApiMethod(), id,e.getMessage()),e);
							service.getServerContext().getMailEngine().sendNotification(
								NotificationType.Error, 
								SpecialRecipient.VENDOR, 
								"JLR::VTAB", 
								"Laufzeitfehler", 
								String.format("[Firma:%s, API-Methode:%s, Transfer-ID:%d] Laufzeitfehler: %s", transfer == null ? "N/A" : transfer.getFirma(), transfer == null ? "N/A" : transfer.getApiMethod(), id,e.getMessage()), 
								e
							);
						} finally {
							// Runs on every exit from the item, continue included; offerFirst puts
							// the id ahead of newer entries.
							if (requeue) {
								senderObjects.offerFirst(id);
							}
						}
					} finally {
						lock.unlock();
					}
				}
			} catch (ShutdownException|InterruptedException e) {
				// Commits whatever the open transaction holds before the thread ends; ids still in
				// the deque are gone from memory, but their transfer records remain in the
				// database.
				if (s != null) {
					s.getTransaction().commit();
					s.close();
				}
				return;
			}
		}
		
	}

	/**
	 * Stores request and response bodies; taken once from the parent service in the constructor.
	 */
	private DatabaseFileServer databaseFileServer;
	/**
	 * Created in start() and set to null in shutdown().
	 */
	private AsyncSenderThread senderThread;

	/**
	 * Target of every outgoing POST, fixed at construction.
	 */
	private String uri;
	
	
	public VTABContext(JLRService service) {
		super(service);
		databaseFileServer = service.getServiceFileServer();
		// The live endpoint is the default. A test environment switches to QA, and one specific
		// licensed customer number is sent to staging even in a test environment. The system
		// property read last overrides all of these when set.
		uri = VTAB_URI_LIVE;
		if (Environment.IS_TEST_ENVIRONMENT) {
			uri = VTAB_URI_QA;
			if (service.getServerContext().getLicenseEngine().getLicense().getIssuedTo_customerNumber() == 49986) {
				LOG.warn("KDNR 49986 erkannt. Stelle Endpunkt auf STAGING trotz gesetzter Testumgebung!!");
				uri = VTAB_STAGING;
			}
		}
		uri = System.getProperty("jlr.vtab.url", uri);
	}

	@Override
	public String getSubServiceId() {
		return "VTAB";
	}

	@Override
	public void start() throws ServiceException {
		// The thread object must exist before the backlog is loaded into it, and it is started
		// only after the query, so backlog ids are already in the deque before its first take().
		senderThread = new AsyncSenderThread();
		
		// Registers this object as generic servlet for its receiver key, so requests routed there
		// reach genericServletRequest.
		service.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("JLR::VTAB", this);
		// Transfer and transfer-log entity classes must be registered before any Hibernate session
		// queries them.
		service.getServerContext().getDatabaseEngine().addHibernateAnnotatedClass(VTABTransfer.class);
		service.getServerContext().getDatabaseEngine().addHibernateAnnotatedClass(VTABTransferLog.class);
		
		// Backlog: outgoing (1) asynchronous (2) transfers whose delivered column is null are
		// queued again, in the order the database returns them.
		try(Connection c = service.getServerContext().getDatabaseEngine().getConnection(); Statement stmt = c.createStatement(); ResultSet rs = stmt.executeQuery("select id from service_manufacturer_jlr_vtab_transfer where communication_direction = 1 AND communication_type = 2 AND delivered is null\n")) {
			while (rs.next()) {
				senderThread.addTransferObject(rs.getInt(1));
			}
		} catch (SQLException e) {
			// A failed backlog query aborts start() before the thread is started.
			throw new ServiceException("Fehler beim Laden der noch offenen Vorg\u00E4nge aus der Datenbank", e);
		}
		
		
		senderThread.start();
	}

	@Override
	public void shutdown() {
		// Unregisters first, so no new servlet requests arrive, then interrupts the sender, which
		// commits its open transaction and exits.
		service.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("JLR::VTAB");
		senderThread.interrupt();
		senderThread = null;
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Checks each DMS company separately: enabling the interface without a non-empty token
		// marks the enabled entry as an error, and every other case marks both keys as OK.
		List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;
		for (Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].vtab.enabled");
			// Example: enabled=true with an empty token gives an error on that company's enabled
			// entry; enabled=false passes whatever the token holds.
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].vtab.token");
				if (!checkParam.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "VTAB in Firma "+f.getFirmenNr()+" ben\u00F6tigt den Token");
				} else {
					event.setOkTestResults(f.getFirmenNr(), new String[] {"company[{company}].vtab.enabled", "company[{company}].vtab.token"});
				}
			} else {
				event.setOkTestResults(f.getFirmenNr(), new String[] {"company[{company}].vtab.enabled", "company[{company}].vtab.token"});
			}
		}
		
		// With isTest the keys are only validated; settings are applied only for a real change.
		if (!isTest) {
			applySettings();
		}
	}
	
	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		ClientSession clientSession = parameter.getClientSession();
		LoginSession loginSession = parameter.getLoginSession();
		JSONObject params = parameter.getRequestParameter();
		
		// Each listed remote method name is forwarded unchanged as the JSON-RPC method, so a new
		// remote method becomes callable only once it is added here. Webhook is the entry for
		// calls from the remote side, and any other name is rejected with NO_SUCH_METHOD.
		switch (method) {
			case "Booking.Create":
			case "Booking.Delete":
			case "Booking.Get":
			case "Booking.Search":
			case "Booking.Update":
			case "BookingLine.Create":
			case "BookingLine.Delete":
			case "BookingLine.Get":
			case "BookingLine.Search":
			case "BookingLine.Update":
			case "BookingLineDetail.Create":
			case "BookingLineDetail.Delete":
			case "BookingLineDetail.Get":
			case "BookingLineDetail.Search":
			case "BookingLineDetail.Update":
			case "CompanySchedule.Create":
			case "CompanySchedule.Delete":
			case "CompanySchedule.Get":
			case "CompanySchedule.Search":
			case "CompanySchedule.Update":
			case "Customer.Create":
			case "Customer.Delete":
			case "Customer.Get":
			case "Customer.Search":
			case "Customer.Update":
			case "CustomerConsent.Create":
			case "CustomerConsent.Delete":
			case "CustomerConsent.Get":
			case "CustomerConsent.Search":
			case "CustomerConsent.Update":
			case "CustomerConsentChannel.Get":
			case "CustomerConsentChannel.Link":
			case "CustomerConsentChannel.Search":
			case "Employee.Create":
			case "Employee.Delete":
			case "Employee.Get":
			case "Employee.Search":
			case "Employee.Update":
			case "HrDepartment.Create":
			case "HrDepartment.Delete":
			case "HrDepartment.Get":
			case "HrDepartment.Search":
			case "HrDepartment.Update":
			case "HrJob.Create":
			case "HrJob.Delete":
			case "HrJob.Get":
			case "HrJob.Search":
			case "HrJob.Update":
			case "Invoice.Create":
			case "Invoice.Delete":
			case "Invoice.Get":
			case "Invoice.Search":
			case "Invoice.Update":
			case "InvoiceCode.Create":
			case "InvoiceCode.Delete":
			case "InvoiceCode.Get":
			case "InvoiceCode.Search":
			case "InvoiceCode.Update":
			case "InvoiceJob.Create":
			case "InvoiceJob.Delete":
			case "InvoiceJob.Get":
			case "InvoiceJob.Search":
			case "InvoiceJob.Update":
			case "InvoiceJobLine.Create":
			case "InvoiceJobLine.Delete":
			case "InvoiceJobLine.Get":
			case "InvoiceJobLine.Search":
			case "InvoiceJobLine.Update":
			case "InvoiceJobLLineSplit.Create":
			case "InvoiceJobLLineSplit.Delete":
			case "InvoiceJobLLineSplit.Get":
			case "InvoiceJobLLineSplit.Search":
			case "InvoiceJobLLineSplit.Update":
			case "InvoiceJobLSplit.Create":
			case "InvoiceJobLSplit.Delete":
			case "InvoiceJobLSplit.Get":
			case "InvoiceJobLSplit.Search":
			case "InvoiceJobLSplit.Update":
			case "LabourRate.Create":
			case "LabourRate.Delete":
			case "LabourRate.Get":
			case "LabourRate.Search":
			case "LabourRate.Update":
			case "LeaveType.Create":
			case "LeaveType.Delete":
			case "LeaveType.Get":
			case "LeaveType.Search":
			case "LeaveType.Update":
			case "PartPrice.Get":
			case "PartPrice.Search":
			case "RepairPack.Create":
			case "RepairPack.Delete":
			case "RepairPack.Get":
			case "RepairPack.Search":
			case "RepairPack.Update":
			case "RepairPackCategory.Create":
			case "RepairPackCategory.Delete":
			case "RepairPackCategory.Get":
			case "RepairPackCategory.Search":
			case "RepairPackCategory.Update":
			case "RepairPackDiscount.Create":
			case "RepairPackDiscount.Delete":
			case "RepairPackDiscount.Get":
			case "RepairPackDiscount.Search":
			case "RepairPackDiscount.Update":
			case "RepairPackLine.Create":
			case "RepairPackLine.Delete":
			case "RepairPackLine.Get":
			case "RepairPackLine.Search":
			case "RepairPackLine.Update":
			case "RepairPackLineDiscount.Create":
			case "RepairPackLineDiscount.Delete":
			case "RepairPackLineDiscount.Get":
			case "RepairPackLineDiscount.Search":
			case "RepairPackLineDiscount.Update":
			case "SaleOrder.Create":
			case "SaleOrder.Delete":
			case "SaleOrder.Get":
			case "SaleOrder.Search":
			case "SaleOrder.Update":
			case "SaleOrderLine.Create":
			case "SaleOrderLine.Delete":
			case "SaleOrderLine.Get":
			case "SaleOrderLine.Search":
			case "SaleOrderLine.Update":
			case "SaleOrderLineDetail.Create":
			case "SaleOrderLineDetail.Delete":
			case "SaleOrderLineDetail.Get":
			case "SaleOrderLineDetail.Search":
			case "SaleOrderLineDetail.Update":
			case "Tax.Get":
			case "Tax.Link":
			case "Tax.Search":
			case "TimeRecording.Create":
			case "TimeRecording.Delete":
			case "TimeRecording.Get":
			case "TimeRecording.Search":
			case "TimeRecording.Update":
			case "UOM.Get":
			case "UOM.Link":
			case "UOM.Search":
			case "Vehicle.Create":
			case "Vehicle.DecodeVIN":
			case "Vehicle.Delete":
			case "Vehicle.Get":
			case "Vehicle.Search":
			case "Vehicle.Update":
			case "VehicleContract.Create":
			case "VehicleContract.Delete":
			case "VehicleContract.Get":
			case "VehicleContract.Search":
			case "VehicleContract.Update":
			case "VehicleFeature.Get":
			case "VehicleFeature.Search":
			case "VehicleLicensePlate.Create":
			case "VehicleLicensePlate.Delete":
			case "VehicleLicensePlate.Get":
			case "VehicleLicensePlate.Search":
			case "VehicleLicensePlate.Update":
			case "VehicleManufacturer.Get":
			case "VehicleManufacturer.Link":
			case "VehicleManufacturer.Search":
			case "VehicleModel.Get":
			case "VehicleModel.Link":
			case "VehicleModel.Search":
			case "VehicleModelVersion.Create":
			case "VehicleModelVersion.Delete":
			case "VehicleModelVersion.Get":
			case "VehicleModelVersion.Search":
			case "VehicleModelVersion.Update":
			case "VehicleOdometer.Create":
			case "VehicleOdometer.Delete":
			case "VehicleOdometer.Get":
			case "VehicleOdometer.Search":
			case "VehicleOdometer.Update":
			case "VehicleOwner.Create":
			case "VehicleOwner.Delete":
			case "VehicleOwner.Get":
			case "VehicleOwner.Search":
			case "VehicleOwner.Update":
			case "VehicleService.Create":
			case "VehicleService.Delete":
			case "VehicleService.Get":
			case "VehicleService.Search":
			case "VehicleService.Update":
			case "VehicleSpec.Create":
			case "VehicleSpec.Delete":
			case "VehicleSpec.Get":
			case "VehicleSpec.Search":
			case "VehicleSpec.Update":
			case "VehicleWarranty.Get":
			case "VehicleWarranty.Search":
			case "WorkingHours.Create":
			case "WorkingHours.Delete":
			case "WorkingHours.Get":
			case "WorkingHours.Search":
			case "WorkingHours.Update":
			case "WorkOrder.Create":
			case "WorkOrder.Delete":
			case "WorkOrder.Get":
			case "WorkOrder.Search":
			case "WorkOrder.Update":
			case "WorkOrderJob.Create":
			case "WorkOrderJob.Delete":
			case "WorkOrderJob.Get":
			case "WorkOrderJob.Search":
			case "WorkOrderJob.Update":
			case "WorkOrderJobLine.Create":
			case "WorkOrderJobLine.Delete":
			case "WorkOrderJobLine.Get":
			case "WorkOrderJobLine.Search":
			case "WorkOrderJobLine.Update":
			case "WorkOrderJobLineSplit.Create":
			case "WorkOrderJobLineSplit.Delete":
			case "WorkOrderJobLineSplit.Get":
			case "WorkOrderJobLineSplit.Search":
			case "WorkOrderJobLineSplit.Update":
			case "WorkOrderJobSplit.Create":
			case "WorkOrderJobSplit.Delete":
			case "WorkOrderJobSplit.Get":
			case "WorkOrderJobSplit.Search":
			case "WorkOrderJobSplit.Update":
			case "WorkOrderManualState.Get":
			case "WorkOrderManualState.Link":
			case "WorkOrderManualState.Search":
			case "WorkshopInvoice.Create":
			case "WorkshopInvoice.Delete":
			case "WorkshopInvoice.Get":
			case "WorkshopInvoice.Search":
			case "WorkshopInvoice.Update":
			case "WorkshopInvoiceCode.Create":
			case "WorkshopInvoiceCode.Delete":
			case "WorkshopInvoiceCode.Get":
			case "WorkshopInvoiceCode.Search":
			case "WorkshopInvoiceCode.Update":
			case "WorkshopInvoiceJob.Create":
			case "WorkshopInvoiceJob.Delete":
			case "WorkshopInvoiceJob.Get":
			case "WorkshopInvoiceJob.Search":
			case "WorkshopInvoiceJob.Update":
			case "WorkshopInvoiceJobLine.Create":
			case "WorkshopInvoiceJobLine.Delete":
			case "WorkshopInvoiceJobLine.Get":
			case "WorkshopInvoiceJobLine.Search":
			case "WorkshopInvoiceJobLine.Update":
			case "WorkshopInvoiceJobLineSplit.Create":
			case "WorkshopInvoiceJobLineSplit.Delete":
			case "WorkshopInvoiceJobLineSplit.Get":
			case "WorkshopInvoiceJobLineSplit.Search":
			case "WorkshopInvoiceJobLineSplit.Update":
			case "WorkshopInvoiceJobSplit.Create":
			case "WorkshopInvoiceJobSplit.Delete":
			case "WorkshopInvoiceJobSplit.Get":
			case "WorkshopInvoiceJobSplit.Search":
			case "WorkshopInvoiceJobSplit.Update":
				return sendMessage(clientSession, loginSession, method, params);
			case "Webhook":
				return webhook(clientSession, loginSession, params);
			default:
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Gesuchte Methode nicht gefunden");
		}
	}
	
	private GenericServletResponse webhook(final ClientSession clientSession, final LoginSession loginSession, final JSONObject params) throws GenericException {
		// Expects the remote JSON-RPC call as an object under the request key read here and the
		// target company under "firma", which defaults to 1 when absent.
		final JSONObject request = JSONUtils.getJSONObjectOrNull(params, "vtab-request");

		final int firma = JSONUtils.getIntOrDefault(params, "firma", 1);
		
		// A missing request, method or id is answered with STATUS_ERROR (400) and a short reason
		// before anything is stored.
		if (request == null) {
			LOG.error("VTAB-Webhook: Es wurde kein Request \u00FCbermittelt");
			throw new GenericException(STATUS_ERROR, "Missing request");
		}

		final String method = JSONUtils.getStringOrDefault(request, "method", null);
		if (method == null || method.length() == 0) {
			LOG.error("VTAB-Webhook: Es wurde keine Ziel-Methode angegeben (Inhalt des Requests wird nur im Debug-Log ausgegeben)");
			if (LOG.isDebugEnabled()) {
				LOG.debug(request.toString(2));
			}
			throw new GenericException(STATUS_ERROR, "Missing method");
		}
		
		final String uuid = JSONUtils.getStringOrDefault(request, "id", null);
		if (uuid == null || uuid.length() == 0) {
			LOG.error("VTAB-Webhook: Es wurde keine ID angegeben (Inhalt des Requests wird nur im Debug-Log ausgegeben)");
			if (LOG.isDebugEnabled()) {
				LOG.debug(request.toString(2));
			}
			throw new GenericException(STATUS_ERROR, "Missing id");
		}
		
		final CompanyConfiguration config;
		try {
			// Any failure of the enabled check is reported as 400 with a fixed message instead of
			// the original exception text.
			config = assertEnabled(firma);
		} catch(GenericException e) {
			LOG.error(String.format("VTAB-Webhook: F\u00FCr die angegebene Zielfirma %d wurde die Schnittstelle nicht aktiviert", firma));
			throw new GenericException(STATUS_ERROR, "Interface not activated");
		}
		
		LOG.debug(String.format("{WEBHOOK} [firma:%d, Methode:%s] Start", config.getCompanyNumber(), method));
		if (LOG.isTraceEnabled()) {
			LOG.trace("VTAB-Request:\n"+params.toString(2));
		}
		
		final JSONMethodResponse response;
		try (Session s = service.getServerContext().getDatabaseEngine().getHibernateSession()) {
			s.beginTransaction();
			// The full request, with method, id and jsonrpc still in it, is stored as the request
			// file before those members are stripped below; direction is incoming, type
			// synchronous.
			VTABTransfer transfer = createTransferObject((short)config.getCompanyNumber(), method, uuid, COMMDIR_INCOMING, COMMTYPE_SYNCHRONOUS, request.toString());
			s.persist(transfer);
			
			try {
				databaseFileServer.markForAutoDelete(null, transfer.getFileIdRequest());
			} catch (Exception e) {
				LOG.error("Fehler beim Ausf\u00FChren von markForAutoDelete f\u00FCr die FileID "+transfer.getFileIdRequest(), e);
			}
			
			try {
				// The DMS call receives only the remaining params members; the envelope fields are
				// removed and the company number is added as firma.
				request.remove("method");
				request.remove("id");
				request.remove("jsonrpc");
				request.put("firma", config.getCompanyNumber());
				
				GenericRequest dmsRequest = new GenericRequest("JLR::VTAB", method);
				dmsRequest.setParams(request);
				JSONObject dmsResponse = service.getServerContext().getDmsEngine().getCobolRuntime().genericRequest(dmsRequest).getResponse();
				
				JSONObject result = JSONUtils.getJSONObjectOrNull(dmsResponse, "result");
				JSONObject error = JSONUtils.getJSONObjectOrNull(dmsResponse, "error");
				// A DMS reply with neither result nor error is turned into a
				// CobolRuntimeException, so it takes the same failure path as a runtime error.
				if (result == null && error == null) {
					throw new CobolRuntimeException("Ung\u00FCltige Antwort vom DMS: Kein 'result' oder 'error' Objekt in der Antwort enthalten");
				}
				
				insertLog(s, transfer, true, null);
				transfer.setDelivered(true);
				
				if (dmsResponse.has("result")) {
					transfer.setSuccess(true);
					LOG.debug(String.format("{WEBHOOK} [firma:%d, Methode:%s] Erfolgreich ins DMS \u00FCbernommen. R\u00FCckmeldung positiv", transfer.getFirma(), method));
				} else {
					JSONObject errorObject = dmsResponse.getJSONObject("error");
					int code = JSONUtils.getIntOrDefault(errorObject, "code", -1);
					String message = JSONUtils.getStringOrDefault(errorObject, "message", "N/A");
					// Codes of 500 and above count as temporary, and for read methods (any name
					// containing Get or Search) the transfer is still marked successful. Example:
					// Vehicle.Get with 503 is a success, Vehicle.Update with 503 a failure, and
					// Vehicle.Get with 404 a failure logged only at debug level.
					if (code >= STATUS_TEMPFAIL) {
						LOG.warn(String.format("{WEBHOOK} [firma:%d, Methode:%s] Tempor\u00E4rer Fehler. Code: %d, Message: %s [id: %d]",
								transfer.getFirma(), 
								transfer.getApiMethod(),
								code, 
								message,
								transfer.getId()
						));
						
						// Wenn der Request ein Get oder Search ist, dann gilt die Verarbeitung trotzdem als erfolgreich
						if (method.contains("Get") || method.contains("Search")) {
							transfer.setSuccess(true);
						} else {
							transfer.setSuccess(false);
						}
					} else {
						transfer.setSuccess(false);
						if (method.contains("Get") || method.contains("Search")) {
							LOG.debug(String.format("{WEBHOOK} [firma:%d, Methode:%s] Permamenter Fehler bei lesendem Zugriff. Code: %d, Message: %s [id: %d]",
									transfer.getFirma(), 
									transfer.getApiMethod(),
									code, 
									message,
									transfer.getId()
							));
						} else {
							LOG.error(String.format("{WEBHOOK} [firma:%d, Methode:%s] Permamenter Fehler bei schreibendem Zugriff. Code: %d, Message: %s [id: %d]",
									transfer.getFirma(), 
									transfer.getApiMethod(),
									code, 
									message,
									transfer.getId()
							));
						}
					}
					if (LOG.isTraceEnabled()) {
						LOG.trace("DMS-Response:\n"+dmsResponse.toString(2));
					}
				}
				JSONObject jsonResponse = new JSONObject();
				// The reply gets a new random id instead of the caller's id; it carries the DMS
				// result if present, otherwise the DMS error object.
				String responseUuid = UUID.randomUUID().toString();
				jsonResponse.put("jsonrpc", "2.0");
				jsonResponse.put("id", responseUuid);
				if (result != null) {
					jsonResponse.put("result", result);
				} else {
					jsonResponse.put("error", error);
				}
				response = new JSONMethodResponse(jsonResponse);
			} catch(CobolRuntimeException e) {
				transfer.setDelivered(false);
				transfer.setSuccess(false);
				LOG.error(String.format("[Firma:%d, API-Methode:%s] \u00DCbertragungsfehler: %s", config.getCompanyNumber(), transfer.getApiMethod(),e.getMessage()),e);
				insertLog(s, transfer, false, Utils.toString(e));
				// TODO: Anpassen f\u00FCr bessere Fehlercodes im DMS!!!
				if (e.getStatusCode() == 93 || e.getStatusCode() == 99) {
					// Status codes 93 and 99 from the runtime are answered with 500
					// (STATUS_TEMPFAIL), every other code with 400.
					throw new GenericException(STATUS_TEMPFAIL, e.getLocalizedMessage());
				} else {
					throw new GenericException(STATUS_ERROR, e.getLocalizedMessage());
				}
			} catch (GenericException|RuntimeException e) {
				transfer.setDelivered(false);
				transfer.setSuccess(false);
				LOG.error(String.format("[Firma:%d, API-Methode:%s] \u00DCbertragungsfehler: %s", config.getCompanyNumber(), transfer.getApiMethod(),e.getMessage()),e);
				insertLog(s, transfer, false, Utils.toString(e));
				throw new GenericException(STATUS_ERROR, e.getLocalizedMessage());
			} finally {
				// Committing in finally persists the transfer and its log row even when an
				// exception is rethrown; try-with-resources then closes the session.
				transfer.setEndTs(LocalDateTime.now());
				s.getTransaction().commit();		
			}
		}
		
		return response;
	}
	
	private GenericServletResponse sendMessage(ClientSession clientSession, LoginSession loginSession, String method, JSONObject params) throws GenericException {
		final CompanyConfiguration config = assertEnabled(loginSession);
		// The company comes from the logged-in employee; "async" defaults to false, so callers get
		// a synchronous round trip unless they ask otherwise.
		boolean async = JSONUtils.getBooleanOrDefault(params, "async", false);
		if (async) {
			return _sendGenericAsynchronous(config, clientSession, loginSession, method, params);
		} else {
			return _sendGenericSynchronous(config, clientSession, loginSession, method, params);
		}
	}
	

	/**
	 * Wraps the caller's "params" object in a JSON-RPC 2.0 envelope with a fresh random UUID as
	 * id; that UUID also becomes the reference of the stored request file.
	 */
	private GenericServletResponse _sendGenericSynchronous(final CompanyConfiguration config, ClientSession clientSession, LoginSession loginSession, String method, final JSONObject params) throws GenericException {
		final JSONObject vtabParams = JSONUtils.requireJSONObjectNonNull(params, "params");
		
		JSONObject request = new JSONObject();
		String uuid = UUID.randomUUID().toString();
		request.put("jsonrpc", "2.0");
		request.put("method", method);
		request.put("id", uuid);
		request.put("params", vtabParams);
		
		return sendSynchronous(config, method, uuid, request);
	}

	/**
	 * Builds the same envelope as the synchronous variant but hands it to the queue instead of
	 * sending it.
	 */
	private GenericServletResponse _sendGenericAsynchronous(final CompanyConfiguration config, ClientSession clientSession, LoginSession loginSession, String method, final JSONObject params) throws GenericException {
		final JSONObject vtabParams = JSONUtils.requireJSONObjectNonNull(params, "params");
		
		JSONObject request = new JSONObject();
		String uuid = UUID.randomUUID().toString();
		request.put("jsonrpc", "2.0");
		request.put("method", method);
		request.put("id", uuid);
		request.put("params", vtabParams);
		
		return sendAsynchronous(config, method, uuid, request);
	}

	private GenericServletResponse sendSynchronous(final CompanyConfiguration config, String method, String uuid, final JSONObject params) throws GenericException {
		// Three stopwatches split the elapsed time: total runs throughout, internal is suspended
		// during the HTTP call, and external measures only that call. Example: a total of 1.4 s
		// with 1.1 s external leaves 0.3 s internal.
		StopWatch swTotal = StopWatch.createStarted();
		StopWatch swInternal = StopWatch.createStarted();
		StopWatch swExternal = StopWatch.create();
		
		LOG.debug(String.format("{SYNC} [firma:%d, Methode:%s] Start", config.getCompanyNumber(), method));
		if (LOG.isTraceEnabled()) {
			LOG.trace("VTAB-Request:\n"+params.toString(2));
		}
		
		// Serialized once, so the stored request file and the sent body are identical.
		final String paramsString = params.toString();
		
		final JSONMethodResponse response;
		try (Session s = service.getServerContext().getDatabaseEngine().getHibernateSession()) {
			s.beginTransaction();
			VTABTransfer transfer = createTransferObject((short)config.getCompanyNumber(), method, uuid, COMMDIR_OUTGOING, COMMTYPE_SYNCHRONOUS, paramsString);
			s.persist(transfer);
			
			try {
				// The request file is marked for automatic deletion right after it is created; a
				// failure is only logged.
				databaseFileServer.markForAutoDelete(null, transfer.getFileIdRequest());
			} catch (Exception e) {
				LOG.error(String.format("{SYNC} [firma:%d, Methode:%s] Fehler beim Ausf\u00FChren von markForAutoDelete f\u00FCr die FileID %d", config.getCompanyNumber(), method, transfer.getFileIdRequest()), e);
			}
			
			try {
				swInternal.suspend();
				swExternal.start();
				JSONObject vtabResponse = transmitVTABRequest(config, paramsString);
				swExternal.stop();
				swInternal.resume();
				
				// Any parsed reply counts as delivered and logs a successful attempt; the
				// transfer's success depends only on a result member being present.
				insertLog(s, transfer, true, null);
				transfer.setDelivered(true);
				transfer.setSuccess(vtabResponse.has("result"));

				try {
					DatabaseFile dbFile = saveResponse(config, method, transfer.getProcessId(), vtabResponse);
					transfer.setFileIdResponse(dbFile.getId());
				} catch(DatabaseFileException e) {
					LOG.error(String.format("{SYNC} [firma:%d, Methode:%s] Fehler beim Speichern des VTAB-Response in der Datenbank", transfer.getFirma(), method), e);
				}
				
				if (transfer.getSuccess()) {
					LOG.debug(String.format("{SYNC} [firma:%d, Methode:%s] \u00DCbermittlung erfolgreich. R\u00FCckmeldung positiv", transfer.getFirma(), method));
				} else {
					JSONObject errorObject = vtabResponse.getJSONObject("error");
					int code = JSONUtils.getIntOrDefault(errorObject, "code", -1);
					String message = JSONUtils.getStringOrDefault(errorObject, "message", "N/A");
					// Error categories only change the log level: 500 and above warn, read methods
					// below 500 log at debug, and write methods log at error. In every case the
					// caller receives the reply unchanged.
					if (code >= STATUS_TEMPFAIL) {
						LOG.warn(String.format("{SYNC} [firma:%d, Methode:%s] Tempor\u00E4rer Fehler. Code: %d, Message: %s [id: %d]",
								transfer.getFirma(), 
								transfer.getApiMethod(),
								code, 
								message,
								transfer.getId()
						));
					} else if (method.contains("Get") || method.contains("Search")) {
						LOG.debug(String.format("{SYNC} [firma:%d, Methode:%s] Permamenter Fehler bei lesendem Zugriff. Code: %d, Message: %s [id: %d]",
								transfer.getFirma(), 
								transfer.getApiMethod(),
								code, 
								message,
								transfer.getId()
						));
					} else {
						LOG.error(String.format("{SYNC} [firma:%d, Methode:%s] Permamenter Fehler bei schreibendem Zugriff. Code: %d, Message: %s [id: %d]",
								transfer.getFirma(), 
								transfer.getApiMethod(),
								code, 
								message,
								transfer.getId()
						));
					}
					if (LOG.isTraceEnabled()) {
						LOG.trace("VTAB-Response:\n"+vtabResponse.toString(2));
					}
				}
				response = new JSONMethodResponse(vtabResponse);
			} catch (IOException|HTTPException|RuntimeException e) {
				transfer.setDelivered(false);
				StringBuilder dbMessage = new StringBuilder();
				String exceptionMessage = null;

				if (e instanceof HTTPException) {
					HTTPException httpException = (HTTPException) e;
					HttpResponse httpResponse = httpException.getHttpResponse();
					LOG.error(String.format("{SYNC} [firma:%d, Methode:%s] Fehler beim Senden. HTTP-Code %d mit Phrase '%s'", transfer.getFirma(),transfer.getApiMethod(), httpResponse.getCode(), httpResponse.getReasonPhrase()));
					dbMessage = new StringBuilder();
					dbMessage.append("HTTP-Code: ").append(httpResponse.getCode()).append("\n");
					dbMessage.append("HTTP-Phrase: ").append(httpResponse.getReasonPhrase()).append("\n");
					if(httpException.getBody() != null && httpException.getBody().length() > 0) {
						LOG.error(httpException.getBody());
						dbMessage.append("HTTP-Body: ").append(httpException.getBody()).append("\n");
					}
					
					dbMessage.append("\n");
					dbMessage.append("Stacktrace:\n").append(Utils.toString(e));
					exceptionMessage = "HTTP-Fehler beim Senden des Requests";
				} else if (e instanceof IOException) {
					dbMessage.append(Utils.toString(e));
					exceptionMessage = "I/O Fehler beim Senden des Requests";
				} else {
					dbMessage.append(Utils.toString(e));
					exceptionMessage = "Laufzeitfehler beim Senden des Requests";
				}
				
				insertLog(s, transfer, false, dbMessage.toString());
				LOG.error(String.format("{SYNC} [firma:%d, Methode:%s] \u00DCbertragungsfehler: %s", transfer.getFirma(), transfer.getApiMethod(),e.getMessage()),e);
				throw new GenericException(exceptionMessage, e);
			} finally {
				// Committing in finally keeps the failure log row even though the exception
				// propagates; the timing line is written on both paths.
				transfer.setEndTs(LocalDateTime.now());
				s.getTransaction().commit();
				swInternal.stop();
				swTotal.stop();
				LOG.debug(String.format("{SYNC} [firma:%d, Methode:%s] Ende. Gesamtzeit: %s (intern: %s, extern: %s)", config.getCompanyNumber(), method, swTotal.getDuration(), swInternal.getDuration(), swExternal.getDuration()));
			}
		}

		return response;
	}
	
	/**
	 * Creates the transfer entity, not yet persisted, and stores the body as a JSON file named
	 * after the method, e.g. Customer.Get_Request.json. Its metadata carries the call's UUID as
	 * reference and a newly drawn global process id, which the response file later reuses. A
	 * storage failure becomes a GenericException before the caller can persist anything.
	 */
	private VTABTransfer createTransferObject(short companyNumber, String method, String uuid, short communicationDirection, short communicationType, String bod) throws GenericException {
		VTABTransfer transfer = new VTABTransfer();
		
		transfer.setApiMethod(method);
		transfer.setCommunicationDirection(communicationDirection);
		transfer.setCommunicationType(communicationType);
		transfer.setFirma(companyNumber);
		transfer.setStartTs(LocalDateTime.now());
		
		transfer.setProcessId(0);
		try {
			int processId = databaseFileServer.getNextGlobalUniqueProcessId();
			transfer.setProcessId(processId);
			DatabaseFile dbFile = databaseFileServer.createDatabaseFileBuilder()
				.from(bod)
				.setCompanyCode(companyNumber)
				.setMediaType("application/json")
				.setName(method+"_Request.json")
				.withMetadata(
					databaseFileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Outgoing)
						.setInterface(Interface.ID0450)
						.setReference(uuid)
						.setProcessId(processId)
						.build()
				)
				.build();
			transfer.setFileIdRequest(dbFile.getId());
		} catch (DatabaseFileException e) {
			throw new GenericException("Fehler bei der Speicherung der Daten in der Datenbank", e);
		}
		
		return transfer;
	}
	
	/**
	 * Adds one attempt row per call; it is written only when the caller's transaction commits, and
	 * lastMessage is null for successful attempts.
	 */
	private void insertLog(Session s, VTABTransfer transfer, boolean success, String lastMessage) {
		VTABTransferLog log = new VTABTransferLog();
		log.setVTABTransfer(transfer);
		log.setSuccess(success);
		log.setLastMessaage(lastMessage);
		log.setEntry(LocalDateTime.now());
		s.persist(log);
	}
	
	/**
	 * The reference is the reply's own id, or null if the reply has none; replies with result are
	 * filed as trace files, others as error files, e.g. Customer.Get_Response.json.
	 */
	private DatabaseFile saveResponse(CompanyConfiguration config, String method, int processId, JSONObject vtabResponse) throws DatabaseFileException {
		String id = JSONUtils.getStringOrNull(vtabResponse, "id"); 
		MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();
		metadataBuilder
			.setDirection(Metadata.Direction.Incoming)
			.setInterface(Interface.ID0450)
			.setProcessId(processId)
			.setReference(id)
		;
		if (vtabResponse.has("result")) {
			metadataBuilder.isTraceFile();
		} else {
			metadataBuilder.isErrorFile();
		}
		return databaseFileServer.createDatabaseFileBuilder()
			.from(vtabResponse.toString())
			.setCompanyCode(config.getCompanyNumber())
			.setMediaType("application/json")
			.setName(method+"_Response.json")
			.withMetadata(metadataBuilder.build())
			.build();
	}

	/**
	 * Only persists and commits the transfer and then enqueues its id; the HTTP call happens later
	 * on the sender thread, and the caller gets an empty response at once.
	 */
	private GenericServletResponse sendAsynchronous(final CompanyConfiguration config, String method, String uuid, final JSONObject params) throws GenericException {
		StopWatch swTotal = StopWatch.createStarted();
		
		LOG.debug(String.format("{ASYNC} [firma:%d, Methode:%s] Start", config.getCompanyNumber(), method));
		if (LOG.isTraceEnabled()) {
			LOG.trace("VTAB-Request:\n"+params.toString(2));
		}
		
		final String paramsString = params.toString();
		
		try (Session s = service.getServerContext().getDatabaseEngine().getHibernateSession()) {
			s.beginTransaction();
			VTABTransfer transfer = createTransferObject((short)config.getCompanyNumber(), method, uuid, COMMDIR_OUTGOING, COMMTYPE_ASYNCHRONOUS, paramsString);
			s.persist(transfer);
			// The commit precedes enqueueing, so the row already exists when the sender thread
			// reads it by id in its own session.
			s.getTransaction().commit();
			senderThread.addTransferObject(transfer.getId());
		} finally {
			swTotal.stop();
			LOG.debug(String.format("{ASYNC} [firma:%d, Methode:%s] Ende. Gesamtzeit: %s", config.getCompanyNumber(), method, swTotal.getDuration()));
		}

		return GenericServletResponse.VOID;
	}

	/**
	 * Posts the body as UTF-8 JSON with the company's bearer token. Status 200 to 299 counts as
	 * success, e.g. 204; any other status throws HTTPException carrying the response and the body
	 * text, or null when there is no entity.
	 */
	private JSONObject transmitVTABRequest(CompanyConfiguration config, String bod) throws IOException, HTTPException {
		Request request = buildPostRequest(uri, config.getVtabToken())
			.addHeader("Content-Type", "application/json")
			;
		
		request.body(new StringEntity(bod, Charset.forName("UTF-8")));
		
		// try-with-resources closes the response after its body has been copied into memory.
		try(ClassicHttpResponse httpResponse = (ClassicHttpResponse) request.execute().returnResponse()) {
			int httpCode = httpResponse.getCode();
			
			if (httpCode<200 || httpCode>299) {
				HttpEntity entity = httpResponse.getEntity();

				String body = null;
				if (entity != null) {
					// The error body is decoded with the charset from the response's Content-Type
					// when one is given.
					Content httpContent= new Content(EntityUtils.toByteArray(entity), ContentType.parse(entity.getContentType()));
					body = httpContent.asString();
				}
				throw new HTTPException(httpResponse, body);
			} else {
				HttpEntity entity = httpResponse.getEntity();
				Content httpContent= new Content(EntityUtils.toByteArray(entity), ContentType.parse(entity.getContentType()));
				
				// The Content-Type header must equal application/json, ignoring case. A value with
				// parameters, such as "application/json; charset=utf-8", does not match and is
				// reported as an IOException with the body, which the sender thread treats as
				// retryable.
				if (!"application/json".equalsIgnoreCase(entity.getContentType())) {
					throw new IOException(String.format(
						"Unerwarteter Content-Type '%s'. Es werden Antworten als application/json erwartet. Body:\n%s",
						entity.getContentType(),
						httpContent.asString()
					));
				}
				
				// Parses the whole body; a body that is not a JSON object throws JSONException, a
				// RuntimeException.
				return new JSONObject(httpContent.asString());
			}
		}
	}

	private CompanyConfiguration assertEnabled(LoginSession loginSession) throws GenericException {
		// The company number is the company code of the logged-in employee.
		int firma = loginSession.getMitarbeiter().getCompanyCode();
		return assertEnabled(firma);
	}

	/**
	 * Throws GenericException when this company's enabled flag is false; otherwise returns the
	 * service's company configuration for it.
	 */
	private CompanyConfiguration assertEnabled(int firma) throws GenericException {
		if (!service.getConfiguration().getBoolean(firma, "company[{company}].vtab.enabled")) {
			throw new GenericException("Schnittstelle VTAB f\u00FCr Firma "+firma+" ist nicht aktiviert");
		}
		
		return service.getCompanyConfiguration(firma);
	}


	/**
	 * Only writes an info line for each company with the interface enabled; it changes no state.
	 */
	private void applySettings() {
		Configuration config = service.getServiceContext().getConfiguration();
		
		for (Firma firma : service.getServiceContext().getServerContext().getDmsEngine().getFirmen()) {
			int company = firma.getFirmenNr();
			if (config.getBoolean(company, "company[{company}].vtab.enabled")) {
				LoggerUtils.info(LOG, "Schnittstelle VTAB f\u00FCr Firma {0} aktiviert", company);
			}
		}
	}

}
