/*
 * Runs once a day as a scheduled job and, for each company with VMI enabled, pulls
 * VehicleInitiativePaymentInvoice messages from a SOAP StarTransport endpoint in batches. Each
 * non-empty batch is archived as a database file, written to a temporary file and handed to the
 * DMS import. A single port wrapper is created lazily and shared by all companies; the site-code
 * header and addressing are reapplied before each pull. It also validates configuration changes so
 * that VMI can only be enabled for a company that has a dealer number. start and shutdown register
 * and unregister the daily job with the cron engine.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.vmi;

import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.CriteriaListType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.CriteriaLogicStringType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.CriteriaType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.FilterCriteriaType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.FilterType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.OperationEnumeratedType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.PullMessageResponse;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.PullMessageType;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.ShowVehicleInitiativePaymentInvoicePayload;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.bindings.GetVehicleInitiativePaymentInvoiceWebService;
import _generated.service.manufacturer.ford.vmi.org.starstandards.webservices._2005._10.transport.bindings.StarTransportPortTypes;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.httpserver.ws.PortWithLogger;
import de.pridanex.core.httpserver.ws.WSPortWithLogger;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.fordstar.AbstractFordstarService;
import de.pridanex.core.statics.Environment;
import de.renvofen.commons.Utils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.BindingProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.json.JSONObject;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMIContext extends AbstractFordstarService implements DynamicSubService, StaticJob {

	private static final Logger LOG = LoggerFactory.getLogger(VMIContext.class);

	/**
	 * Created on the first call to getProcessPort and then reused for every company and every
	 * pull, so nothing company-specific may stay on it between calls.
	 */
	private PortWithLogger<StarTransportPortTypes> portWithLogger;

	public VMIContext(FordService fordService) {
		super(fordService);
	}

	@Override
	public void start() throws ServiceException {
		// Registers this object as a daily static job; the cron engine then calls execute.
		// shutdown removes it using the same interval.
		fordService.getServerContext().getCronEngine().addStaticQuarzJob(this, StaticCronTaskIntervall.DAILY);
	}

	@Override
	public void shutdown() {
		fordService.getServerContext().getCronEngine().removeStaticQuarzJob(this, StaticCronTaskIntervall.DAILY);
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean test) throws ConfigurationChangeException {
		// Checks every company the DMS knows, not only those that already have a Ford
		// configuration.
		List<Firma> firmen = fordService.getServerContext().getDmsEngine().getFirmen();

		ConfigurationChangeEntry entry = null;

		for (Firma f : firmen) {
			// The event resolves the {company} placeholder for the given company number.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].vmi.enable");
			if (entry.getNewValue().getBoolean()) {
				// Wenn VMI enabled ist, muss die Händlernummer gesetzt sein
				ConfigurationChangeEntry checkCompanyDealerNumber = event.getConfigurationChangeEntry(f.getFirmenNr(),
						"company[{company}].dealer-number");
				// The dealer number is checked only when the new value enables VMI. The result is
				// set on the enable entry, so any error is reported against that setting.
				if (checkCompanyDealerNumber.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error,
							"VMI in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	@Override
	public String getSubServiceId() {
		return "VMI";
	}

	@Override
	public JSONObject clientConnectServiceCondition(ClientSession clientSession) {
		// Returns null from both hooks: this sub-service adds no condition to client connects or
		// logins.
		return null;
	}

	@Override
	public JSONObject clientLoginServiceCondition(LoginSession loginSession) {
		return null;
	}

	@Override
	public void execute(StaticJobExecutionContext context) throws JobExecutionException {
		// In the test environment the job returns before any company is processed, so Ford is
		// never contacted.
		if (Environment.IS_TEST_ENVIRONMENT) {
			LOG.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
			return;
		}
		try {
			// The try wraps the whole loop, so a VMIException or RuntimeException for one company
			// stops the run for all companies after it.
			List<CompanyConfiguration> companyConfigurations = fordService.getCompanyConfigurations();
			for (CompanyConfiguration companyConfiguration : companyConfigurations) {
				if (companyConfiguration.isVmiEnabled()) {
					doVMICommunication(companyConfiguration);
				}
			}
		} catch (VMIException e) {
			// Failures are only logged; none is rethrown as a JobExecutionException, so the
			// scheduler does not see the failure.
			LOG.error("Bei der Abfrage der VMI-Daten kam es zu einem Fehler", e);
		} catch (RuntimeException e) {
			LOG.error("Bei der Abfrage der VMI-Daten kam es zu einem Fehler", e);
		}
	}

	private void doVMICommunication(CompanyConfiguration companyConfiguration) throws VMIException {
		// DAY_OF_WEEK 1 is Calendar.SUNDAY, so no pull happens on Sundays. Only development logs
		// this at warn level.
		if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == 1) {
			if (Environment.IS_DEVELOPMENT_ENVIRONMENT) {
				LOG.warn("Sonntags keine Fordstar-Kommunikation");
			} else {
				LOG.trace("Sonntags keine Fordstar-Kommunikation");
			}
			return;
		}

		// Stays null until it has been read, so the finally block restores only a loader that was
		// actually saved.
		ClassLoader previousContextClassloader = null;
		DatabaseFileBuilder databaseFileBuilder = null;
		// One metadata builder is reused for every batch this company produces in the loop.
		MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();

		try {
			previousContextClassloader = Thread.currentThread().getContextClassLoader();
			// Makes lookups that go through the thread context class loader during the web service
			// call resolve against this class's loader. The finally block restores the previous
			// loader.
			Thread.currentThread().setContextClassLoader(VMIContext.class.getClassLoader());
			LoggerUtils.info(LOG, "Rufe VMI-Daten von Ford ab. Firma:{0}, Händerlnummer:{1}",
					companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getSiteCode());

			// Each pass sends one pull request. The loop repeats only while the port reports more
			// data after the latest pull.
			boolean more = false;
			do {
				PullMessageType pullMessage = new PullMessageType();
				// Requests at most 10 items per pull. If the server reports more after each of
				// three batches of 10, four passes run.
				pullMessage.setMaxItems(BigInteger.valueOf(10));
				FilterType filterType = new FilterType();
				FilterCriteriaType filterCriteriaType = new FilterCriteriaType();
				CriteriaListType criteriaListType = new CriteriaListType();
				CriteriaType criteriaType = new CriteriaType();

				CriteriaLogicStringType criteriaLogicStringType = new CriteriaLogicStringType();
				// The filter combines verb "Show" AND noun "VehicleInitiativePaymentInvoice". Both
				// criteria sit in one CriteriaType inside a single criteria list.
				criteriaLogicStringType.setOperation(OperationEnumeratedType.AND);
				criteriaLogicStringType.setValue("Show");
				criteriaType.setVerb(criteriaLogicStringType);

				criteriaLogicStringType = new CriteriaLogicStringType();
				criteriaLogicStringType.setOperation(OperationEnumeratedType.AND);
				criteriaLogicStringType.setValue("VehicleInitiativePaymentInvoice");
				criteriaType.setNoun(criteriaLogicStringType);

				criteriaListType.getCriteria().add(criteriaType);
				filterCriteriaType.getCriteriaList().add(criteriaListType);
				filterType.setFilterCriteria(filterCriteriaType);
				pullMessage.setFilter(filterType);

				PullMessageResponse response = null;
				// Try-with-resources closes the started wrapper after each pull. The two receivers
				// attach the outgoing request and the incoming response as trace data for
				// interface ID0249.
				try (WSPortWithLogger<StarTransportPortTypes> portWithLogger = getProcessPort(companyConfiguration)) {
					portWithLogger.withOutReceiver(logEvent -> attachTraceHandler(logEvent, Metadata.Direction.Outgoing,
							companyConfiguration.getFirma().getFirmenNr(), Interface.ID0249,
							"Show VehicleInitiativePaymentInvoice Anfrage"));
					portWithLogger.withInReceiver(logEvent -> attachTraceHandler(logEvent, Metadata.Direction.Incoming,
							companyConfiguration.getFirma().getFirmenNr(), Interface.ID0249,
							"Show VehicleInitiativePaymentInvoice Anfrage"));

					StarTransportPortTypes port = portWithLogger.getPort();
					response = port.pullMessage(pullMessage, null);
					// Read inside the try while the port still holds this response's context,
					// before the wrapper is closed.
					more = isMoreDataAvailable(port);
				}

				ShowVehicleInitiativePaymentInvoicePayload payload = response.getPayload();

				// An empty batch is only logged. The loop still continues if more data was
				// reported.
				if (payload.getContent().size() != 0) {
					LoggerUtils.info(LOG, "[Firma:{0}, HändlerNummer:{1}] Es gibt {2} VMI-Datensätze einzuspielen",
							companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(),
							payload.getContent().size());

					File tmpFile = null;

					try {
						// The payload is marshalled twice: to an ISO-8859-1 temp file for the DMS
						// import, and to a byte array for the database archive.
						tmpFile = marshall(payload, "PullMessageResponse", "ISO-8859-1");

						try {
							byte[] buf = marshallToByteArray(payload, "PullMessageResponse");

							// The archived copy is set to be deleted automatically after 180 days.
							databaseFileBuilder = databaseFileServer.createDatabaseFileBuilder();
							databaseFileBuilder.from(new ByteArrayInputStream(buf)).setSize(buf.length)
									.setName("pullMessageResponse.xml")
									.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
									.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
									.setMediaType("text/xml").autoDeleteIn(Duration.ofDays(180))
									.withMetadata(metadataBuilder.setDirection(Metadata.Direction.Incoming)
											.withDescription("Empfangene VMI-Daten").setInterface(Interface.ID0249)
											.setBrand(Brand.FORD).build())
									.build();

						} catch (DatabaseFileException e) {
							// A database failure is only logged and the DMS import below still
							// runs.
							LOG.error("Konnte die Daten nicht in der Datenbank speichern");
						}

						// Must run before the finally block, because the import reads the temp
						// file by path.
						getDmsProxy().fordVMIImport(companyConfiguration.getFirma().getFirmenNr(), tmpFile.toPath());
					} catch (IOException | JAXBException e) {
						LOG.error("Bem Speichern der VMI-Daten kam es zu einem unerwarteten Fehler", e);
						fordService.getServerContext().getMailEngine().sendNotification(NotificationType.Error,
								SpecialRecipient.VENDOR, "Ford::VMI", "Fehler beim Abruf der VMI-Daten",
								"Beim Speichern der VMI-Daten kam es zu einem unerwarteten Fehler", e);
					} catch (CobolRuntimeException e) {
						LOG.error("Fehler bei der Übergabe von VMI-Daten an das DMS (Firma "
								+ companyConfiguration.getFirma().getFirmenNr()
								+ "). Die VMI-Daten befinden sich für 30 Tage in der Datenbank", e);
						fordService.getServerContext().getMailEngine().sendNotification(NotificationType.Error,
								SpecialRecipient.VENDOR, "Ford::VMI", "Fehler beim Abruf der VMI-Daten",
								"Bei der Übergabe der Daten an das DMS kam es zu einem Fehler. Die VMI-Daten befinden sich für 30 Tage in der Datenbank",
								e, Attachment.fromFiles(tmpFile));
					} finally {
						// tmpFile is null when marshalling failed before it was assigned. In every
						// other case it is deleted.
						if (tmpFile != null) {
							tmpFile.delete();
						}
					}
				} else {
					LoggerUtils.info(LOG, "[Firma:{0}, HändlerNummer:{1}] Keine VMI-Datensätze einzuspielen",
							companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber());
				}

				if (more) {
					LOG.info("Ford meldet, dass es noch weitere VMI-Daten zu dieser Händlernummer gibt. Starte weiteren Aufruf.");
				}
			} while (more);
		} finally {
			if (previousContextClassloader != null) {
				Thread.currentThread().setContextClassLoader(previousContextClassloader);
			}
		}
	}

	/**
	 * Erzeugt eine Instanz des {@link StarTransportPortTypes} Clients.
	 * 
	 * @param companyConfiguration
	 * @return Instanz eines {@link StarTransportPortTypes}
	 * @throws VMIException
	 */
	private synchronized WSPortWithLogger<StarTransportPortTypes> getProcessPort(
			CompanyConfiguration companyConfiguration) throws VMIException {

		// The wrapper is built only on the first call. The method is synchronized so concurrent
		// callers neither build two instances nor mix their per-call headers.
		if (portWithLogger == null) {

			StarTransportPortTypes processPort = null;

			GetVehicleInitiativePaymentInvoiceWebService service = null;

			// The same feature is given to both the port and the wrapper, so the wrapper can pass
			// its log events to the receivers set in doVMICommunication.
			LoggingFeature loggingFeature = new LoggingFeature();
			loggingFeature.setPrettyLogging(true);
			loggingFeature.setVerbose(true);
			loggingFeature.setLogMultipart(true);

			// The WSDL is loaded from a classpath resource instead of the remote endpoint.
			service = new GetVehicleInitiativePaymentInvoiceWebService(
					Utils.getResourceAsURL("/res/service/manufacturer/ford/fordstar/ldsvmi/"
							+ "GetVehicleInitiativePaymentInvoice_VMI.wsdl"));

			processPort = service.getGetVehicleInitiativePaymentInvoiceStarTransport(new WSAddressingFeature(),
					loggingFeature);

			// The system property ford.vmi.url overrides the endpoint in every environment.
			// Without it, the test environment uses the QA address and all others use the
			// production address.
			String url = System.getProperty("ford.vmi.url", "https://b2dgw.ford.com/5027/StarTransport2");

			if (Environment.IS_TEST_ENVIRONMENT) {
				url = System.getProperty("ford.vmi.url", "https://b2dgwqa.ford.com/5027/StarTransport2");
				LOG.debug("Testumgebung: Setze Endpunkt auf " + url);
			}

			((BindingProvider) processPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
			// Endpoint address and default client settings are applied once, when the port is
			// created.
			configureClientWithDefaults(processPort);
			portWithLogger = new PortWithLogger<>(processPort, loggingFeature);

		}

		try {
			// Reapplied on every call because the port is shared. After a pull for company A, a
			// pull for company B must replace A's site code before the request is sent.
			reconfigureAdressing(portWithLogger.getPort(), "urn:ford/star/services/v1/GenericPull");
			appendSiteCodeHeader(portWithLogger.getPort(), companyConfiguration.getSiteCode());
		} catch (SOAPException e) {
			throw new VMIException(e);
		}

		// The caller closes the started wrapper through its try-with-resources block.
		return portWithLogger.start();

	}

	/**
	 * Wraps DMSRuntimeException as CobolRuntimeException, so a DMS that cannot be reached is
	 * handled by the same catch as a failed import, including the vendor notification with the
	 * file attached.
	 */
	private DMSProxy getDmsProxy() throws CobolRuntimeException {
		try {
			return fordService.getServerContext().getDmsEngine().getDmsProxy();
		} catch (DMSRuntimeException e) {
			throw new CobolRuntimeException("DMSProxy konnte nicht geladen werden", e);
		}
	}
}
