/*
 * Runs a nightly job that asks the DIH parts-master SOAP service, for each company with DIH
 * enabled, for parts changed since a stored sync date. It writes the returned parts as fixed-width
 * records to a dated HYTEILE file and then stores today's date as the next start point. A servlet
 * entry point instead queries one part by number and marshals the whole response to a file. Both
 * paths build their envelope in createDIHMessage and send it through sendRequest, which uses a
 * port wrapper that is created once and cached. start must run before shutdown, because shutdown
 * removes the cron job through the handle that start stored.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.masterdata;

import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Authorization;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.DataArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Destination;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.DocumentEnv;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.HeadArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartItemGroup;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartPricingGroup;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsCharacteristic;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsDocumentLine;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Price;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.RequestArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ResponseArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Sender;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.DIHMessage;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.DIHMessageContent;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.DIHMessageResponse;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.ObjectFactory;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.PartsMaster;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport.PartsMaster_Service;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.httpserver.ws.PortWithLogger;
import de.pridanex.core.httpserver.ws.WSPortWithLogger;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.dih.AbstractDIHService;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHException;
import de.renvofen.commons.DateUtils;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.Utils;
import de.renvofen.commons.XMLUtils;
import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.metadata.Metadata;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.ws.WebServiceException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nutzen um den Teile-Stamm und die Teile-HYTEILE Datei zu aktualisieren
 */
public class PartsMasterService extends AbstractDIHService {

	/**
	 * Returns the first price whose code equals type by a linear scan; despite the name it is used
	 * for all four price codes. The comparison calls type.equals, so a price with a null code is
	 * skipped rather than throwing. When no price matches, the unchecked IllegalArgumentException
	 * escapes writeHYTEILE and is not caught by either catch in executeDailyCron.
	 */
	private static Price findRetailPrice(List<Price> priceList, String type) {
		for (Price price : priceList) {
			if (type.equals(price.getPriceCode())) {
				return price;
			}
		}
		throw new IllegalArgumentException("Kein RETAIL Preis gefunden");
	}

	private static final Logger LOG = LoggerFactory.getLogger(PartsMasterService.class);

	/**
	 * Built on the first getPort call and reused by every later request; each request obtains a
	 * started wrapper from it through start().
	 */
	private PortWithLogger<PartsMaster> partsMasterPortWithLogger;

	/**
	 * Builds the transport envelope types (DIHMessage, DIHMessageContent). The second factory
	 * builds the inner document types, and since both generated classes are named ObjectFactory,
	 * it needs its fully qualified name.
	 */
	private ObjectFactory transportFactory = new ObjectFactory();
	private _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ObjectFactory dihFactory = new _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ObjectFactory();

	/**
	 * Handle returned by the cron engine; shutdown passes it back so the same job is removed.
	 */
	private CronJobData cronJobData;

	/**
	 * The superclass keeps the context; dihContext later supplies the JAXB context used to marshal
	 * responses.
	 */
	public PartsMasterService(DIHContext dihContext) {
		super(dihContext);
	}

	/**
	 * Starte die Abfrage des Teilestamms
	 */
	public void start() {
		try {
			// The Quartz expression fires once at 22:00, Monday to Saturday. If
			// scheduling fails, cronJobData stays null and is later passed to removeCronJob on
			// shutdown.
			cronJobData = hyundaiService.getServerContext().getCronEngine().addQuarzCronJobFlex(MasterDataCronJob.class, "0 0 22 ? * MON-SAT");
		} catch (SchedulerException e) {
			// The error is only logged, so a service whose job could not be scheduled still starts
			// without an exception.
			LOG.error("Fehler beim hinzufügen eines CronJobs", e);
		}
	}

	/**
	 * Stoppe die Abfrage des Teilestamms
	 */
	public void shutdown() {
		try {
			// Relies on the handle that start stored in cronJobData.
			hyundaiService.getServerContext().getCronEngine().removeCronJob(cronJobData);
		} catch (SchedulerException e) {
			// Logged and swallowed, so shutdown always returns normally.
			LOG.error("Fehler beim entfernen eines CronJobs", e);
		}
	}

	/**
	 * Abfrage der aktuellen Teilestämme und erzeugen der zugehörigen HYTEILE
	 * Datei
	 */
	void executeDailyCron() {
		
		// Wir speichern das früheste Datum dessen Teile noch aktuell sind
		final LocalDate minimumDate = LocalDate.now().minusDays( 90 );
		
		// Each company is handled independently; the catches at the end of the body keep one
		// company's failure from stopping the loop.
		for (CompanyConfiguration companyConfiguration : hyundaiService.getCompanyConfigurations()) {
			
			// Companies without DIH get neither a request nor a sync-date update.
			if (!companyConfiguration.isDihEnabled()) {
				continue;
			}
			
			// The company number keys both the configuration lookups and the transfer directory
			// below.
			int companyCode = companyConfiguration.getFirma().getFirmenNr();
			
			// Hole das Datum an dem die letzte Synchronisation stattfand, wenn dies vor dem 90 Tage Limit ist,
			// nutze den 90 Tage Limit als Ausgangswert.
			LocalDate queryDate = null;
			// The stored value is written in yyyy-MM-dd format at the end of a successful run, so
			// it is parsed back with the same formatter.
			String queryDateString = hyundaiService.getConfiguration().getString( companyCode, "company[{company}].dih.masterdata-sync-date" );
			if ( queryDateString != null ) {
				try {
					// Datum aus Configuration übernehmen, dabei ggfs. minimum 90 Tage
					queryDate = LocalDate.parse( queryDateString, DateUtils.dateTimeFormatter_yyyy_MM_dd );
					// Clamps the start date to the 90-day window: a stored date 120 days ago
					// becomes the date 90 days ago, while one 30 days ago is used as is.
					if ( queryDate.isBefore( minimumDate ) ) {
						LOG.warn( String.format( "Das Datums '%s' ist zu früh und wird auf das Mindest-Datum '%s' gesetzt", queryDate.toString(), minimumDate.toString() ) );
						queryDate = minimumDate;
					}
				} catch (DateTimeParseException e) {
					// An unparsable stored value falls back to the 90-day minimum instead of
					// skipping the company.
					LOG.error( String.format( "Fehler bei der Interpretation des Datums '%s'. Verwende das Mindest-Datum '%s'", queryDateString, minimumDate.toString() ), e );
					queryDate = minimumDate;
				}
			} else {
				// Für dieses Autohaus wurde noch nichts gefunden, also immer min. 90 Tage nutzen
				queryDate = minimumDate;
			}
			
			try {
				// Asks for all parts new or changed since queryDate; the result code is checked
				// below before anything is written.
				DIHMessageResponse deltaResponse = requestDeltaParts(companyConfiguration, queryDate);

				ResponseArea responseArea = deltaResponse.getContent().getResponseArea();

				// Auswerten der Antwort
				if (responseArea != null) {

					// Only the result code "completed" counts as success. Any other code is logged
					// and leaves the sync date unchanged, so the next run asks again from the same
					// start date. On success the date is advanced even when the response carries
					// no DataArea.
					if ("completed".equals(responseArea.getTrxnResultCode())) {
						// Wir haben Daten bekommen
						if (deltaResponse.getContent().getDataArea() != null) {
							// Used only for the log line below.
							int partsCount = deltaResponse.getContent().getDataArea().getPartsMaster().size();

							// Speichere HYTEILE Datei ab
							Path partsMasterTransferPath = hyundaiService.getServerContext().getDmsEngine().getTransferInterfacesPath( companyCode ).resolve( "hyundai" ).resolve( "dih" )
									.resolve( "PartsMaster" );

							// Does nothing if the directory already exists, so repeated runs are
							// harmless.
							Files.createDirectories( partsMasterTransferPath );

							// The file name carries today's date, so a second successful run on
							// the same day overwrites the earlier export. The cron itself runs
							// only once at 22:00, Monday to Saturday.
							Path hyteileExport =
									partsMasterTransferPath.resolve( String.format( "HYTEILE_%s.txt", LocalDate.now().format( DateUtils.dateTimeFormatter_yyyyMMdd ) ) );
							// If writing fails with an IOException, the catch below runs before
							// setString, so the sync date is not advanced and the same delta is
							// requested again next time.
							writeHYTEILE( hyteileExport, deltaResponse.getContent().getDataArea() );
							LoggerUtils.info( LOG, "[HKMC_PARTS_MASTER - Firma:{0}] Es wurden {1} neue Teile-Stammsätze bereitgestellt", companyConfiguration.getFirma().getFirmenNr(), partsCount );
						}
						
						// Wir setzen das heutige Datum als Startpunkt für die nächste Anfrage
						hyundaiService.getConfiguration().setString( companyCode, "company[{company}].dih.masterdata-sync-date", LocalDate.now().format( DateUtils.dateTimeFormatter_yyyy_MM_dd ) );
						
					} else {
						// Fehlerrückmeldung von DIH
						LoggerUtils.error( LOG, "[HKMC_PARTS_MASTER - Firma:{0}] Fehlerrückmeldung bei der Delta-Abfrage der Teiledaten. TrxnResultCode: {1}, TrxnResultMesaage: {2}",
								companyConfiguration.getFirma().getFirmenNr(), responseArea.getTrxnResultCode(), responseArea.getTrxnResultMesaage() );
					}
				} else {
					// Es ist ein Fehler bei der Abfrage aufgetreten
					LoggerUtils.error( LOG, "[HKMC_PARTS_MASTER - Firma:{0}] Fehler bei der Delta-Abfrage der Teiledaten. Es gab keine ResponseArea", companyConfiguration.getFirma().getFirmenNr() );
				}
			} catch (DIHException e) {
				// The sync date stays unchanged because setString is never reached.
				LoggerUtils.error( LOG, e, "[HKMC_PARTS_MASTER - Firma:{0}] Fehler bei der Delta-Abfrage der Teiledaten", companyConfiguration.getFirma().getFirmenNr() );
			} catch (IOException e) {
				LoggerUtils.error( LOG, e, "[HKMC_PARTS_MASTER - Firma:{0}] Fehler bei der Erstellung der HYTEILE Datei", companyConfiguration.getFirma().getFirmenNr() );
			}
		}
	}

	/**
	 * Validates the servlet call, runs a single part-number query, and returns only the name of
	 * the file that now holds the marshalled response. checkBaseParameter supplies the company,
	 * its configuration and the response file path.
	 */
	GenericServletResponse queryPartByPartNumber(GenericServletParameter servletParameter) throws GenericException {
		// Basisdaten auslesen
		DIHBaseParameter baseParameter = checkBaseParameter( servletParameter );

		// Parameter auslesen
		JSONObject parameter = servletParameter.getRequestParameter();

		// Pflichtparameter überprüfen
		try {
			// Fails with a JSONException when partNumber is absent; it is rewrapped as a
			// GenericException for the servlet caller.
			JSONUtils.requireParameterNonNull( parameter, "partNumber", "Die Teilenummer wurde nicht angegeben" );
		} catch (JSONException e) {
			throw new GenericException( "Fehler bei der Überprüfung der Parameter", e );
		}
		String param_partNumber = JSONUtils.getStringOrNull( parameter, "partNumber" );

		// Anfrage durchführen
		try {
			LOG.trace( String.format( "[queryPartsMasterByNumber] companyCode:%s, partNumber:%s, file:%s. Starte Anfrage", baseParameter.companyNumber, param_partNumber, baseParameter.responseFile.getFileName() ) );
			// The full response envelope, including any error result code, is written to the file;
			// the result code is not checked here.
			requestPartByPartNumber( baseParameter.companyConfiguration, param_partNumber, baseParameter.responseFile );
			LOG.trace( String.format( "[queryPartsMasterByNumber] companyCode:%s, partNumber:%s, file:%s. Anfrage erfolgreich abgeschlossen", baseParameter.companyNumber, param_partNumber, baseParameter.responseFile.getFileName() ) );
		} catch (DIHException e) {
			throw new GenericException( "Fehler bei der Abfrage durch DIH", e );
		}
		JSONObject response = new JSONObject();
		// Only the file name is returned, not the full path.
		response.put( "responseFile", baseParameter.responseFile.getFileName().toString() );
		return new JSONMethodResponse( response );
	}
	
	GenericServletResponse queryOrderConfirmation(GenericServletParameter servletParameter) throws GenericException {
		throw new GenericException( "Not yet implemented" );
	}

	GenericServletResponse sendPartsOrder(GenericServletParameter servletParameter) throws GenericException {
		throw new GenericException( "Not yet implemented" );
	}

	GenericServletResponse queryPartsOrderShipment(GenericServletParameter servletParameter) throws GenericException {
		throw new GenericException( "Not yet implemented" );
	}

	/**
	 * Anfrage eines Teilestamms anhand der Teilenummer
	 * 
	 * @param companyConfiguration
	 * @param partNo
	 * @throws DIHException
	 */
	private void requestPartByPartNumber(CompanyConfiguration companyConfiguration, String partNo, Path responseFile) throws DIHException {
		// Query by part number: RequestKey1 carries the part number, and RequestMessage1 "PART_NO"
		// tells the service how to read the key.
		RequestArea requestArea = dihFactory.createRequestArea();
		requestArea.setRequestKey1( partNo );
		requestArea.setRequestMessage1( "PART_NO" );
		sendRequestAndWriteResponse( companyConfiguration, createDIHMessage( companyConfiguration, requestArea ), responseFile );
	}

	/**
	 * Anfrage für neue und geänderte Teile seit dem angegebenen Datum
	 * 
	 * @param companyConfiguration
	 * @param startsFrom
	 * @throws DIHException
	 */
	private DIHMessageResponse requestDeltaParts(CompanyConfiguration companyConfiguration, LocalDate startsFrom) throws DIHException {
		// Delta query: RequestKey1 is the start date as yyyy-MM-dd, and RequestMessage1 "DATE"
		// marks it as a date key.
		RequestArea requestArea = dihFactory.createRequestArea();
		requestArea.setRequestKey1( startsFrom.format( DateUtils.dateTimeFormatter_yyyy_MM_dd ) );
		requestArea.setRequestMessage1( "DATE" );
		return sendRequest( companyConfiguration, createDIHMessage( companyConfiguration, requestArea ) );
	}

	/**
	 * Sends the message and marshals the whole response envelope into responseFile.
	 * FileOutputStream truncates an existing file. IO and JAXB failures are both turned into
	 * DIHException, the only checked exception callers handle.
	 */
	private void sendRequestAndWriteResponse(CompanyConfiguration companyConfiguration, DIHMessage dihMessage, Path responseFile) throws DIHException {
		DIHMessageResponse response = sendRequest( companyConfiguration, dihMessage );

		// Speichere die Antwort in der Datei
		try (BufferedWriter out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( responseFile.toFile() ), CobolUtils.DATA_CHARSET ) )) {
			// The marshaller comes from the transport JAXB context held by dihContext, so it can
			// serialize the DIHMessageResponse root type.
			Marshaller marshaller = dihContext.getPartsMasterTransportJAXBContextLoader().createMarshaller( true );
			marshaller.marshal( response, out );
		} catch (IOException e) {
			// Fehler bei der Serialisierung
			throw new DIHException( "Fehler bei der Serialisierung: " + e.getLocalizedMessage(), e );
		} catch (JAXBException e) {
			throw new DIHException( "Fehler bei der Serialisierung: " + e.getLocalizedMessage(), e );
		}
	}

	/**
	 * Performs one SOAP call and returns its response. The port wrapper is closed by
	 * try-with-resources after each call. When handleWebServiceException returns instead of
	 * throwing, the method returns null.
	 */
	private DIHMessageResponse sendRequest(CompanyConfiguration companyConfiguration, DIHMessage dihMessage) throws DIHException {

		DIHMessageResponse response = null;

		// getPort returns a freshly started wrapper around the cached port, so each call gets its
		// own logging session.
		try (WSPortWithLogger<PartsMaster> portWithLogger = this.getPort()) {

			// Outgoing and incoming CXF log events are both passed to attachTraceHandler, tagged
			// with direction, company number, interface ID0444 and brand, so that request and
			// response are traced together.
			portWithLogger
					.withOutReceiver( logEvent -> attachTraceHandler( logEvent, Metadata.Direction.Outgoing, companyConfiguration.getFirma().getFirmenNr(), Interface.ID0444,
							Brand.HYUNDAI, "PartsMaster Request" ) );
			portWithLogger
					.withInReceiver( logEvent -> attachTraceHandler( logEvent, Metadata.Direction.Incoming, companyConfiguration.getFirma().getFirmenNr(), Interface.ID0444,
							Brand.HYUNDAI, "PartsMaster Request" ) );

			PartsMaster port = portWithLogger.getPort();
			// Blocking SOAP call on the shared port.
			response = port.dihMessage( dihMessage );
		} catch (WebServiceException e) {
			handleWebServiceException( LOG, "HKMC_PARTS_MASTER", companyConfiguration, e );
		}

		return response;
	}

	/**
	 * Assembles the request envelope: DIHMessage, then content, then a head area (document
	 * environment, sender, destination, authorization, creation time) plus the given request area.
	 * The children are linked before they are filled in; this works because each setter stores a
	 * reference to the same object.
	 */
	private DIHMessage createDIHMessage(CompanyConfiguration companyConfiguration, RequestArea requestArea) {

		DIHMessage dihMessage = transportFactory.createDIHMessage();
		DIHMessageContent content = transportFactory.createDIHMessageContent();
		HeadArea headArea = dihFactory.createHeadArea();
		Destination destination = dihFactory.createDestination();
		Authorization authorization = dihFactory.createAuthorization();
		DocumentEnv documentEnv = dihFactory.createDocumentEnv();
		Sender sender = dihFactory.createSender();

		headArea.setDocumentEnv( documentEnv );
		headArea.setSender( sender );
		headArea.setDestination( destination );
		headArea.setAuthorization( authorization );
		content.setHeadArea( headArea );
		content.setRequestArea( requestArea );
		dihMessage.setContent( content );

		documentEnv.setReleaseID( "1.0.0" );
		documentEnv.setSystemEnvironment( "Test" ); // TODO Production oder
													// Test???

		sender.setTaskID( "HKMC_PARTS_MASTER" ); // constant Value
		sender.setSenderGroupCode( "SENDER-GROUP" );
		// The company's DIH sender code is also used as AuthorizationID below; the key comes from
		// the same company configuration.
		sender.setSenderCode( companyConfiguration.getDihSenderCode() );
		sender.setSenderName( companyConfiguration.getFirma().getBezeichnung() );

		destination.setDestinationGroupCode( "HYUNDAI_MOTORS" );
		destination.setDestinationCode( "HB07" );
		destination.setDestinationName( "Hyundai Motor Deutschland" );

		authorization.setAuthorizationID( companyConfiguration.getDihSenderCode() );
		authorization.setAuthorizationKey( companyConfiguration.getDihAuthorizationKey() );

		// Timestamp taken when the message is built, so each request carries its own creation
		// time.
		headArea.setCreationDateTime( XMLUtils.createXMLGregorianCalendar( new Date() ) );

		return dihMessage;
	}

	/**
	 * Creates the SOAP port on the first call only, from the WSDL on the classpath, with a CXF
	 * LoggingFeature set to pretty, verbose and multipart logging. The port is configured by the
	 * superclass helpers and cached together with that feature.
	 */
	private WSPortWithLogger<PartsMaster> getPort() {
		if (partsMasterPortWithLogger == null) {
			PartsMaster_Service service = null;
			PartsMaster port = null;

			LoggingFeature loggingFeature = new LoggingFeature();
			loggingFeature.setPrettyLogging( true );
			loggingFeature.setVerbose( true );
			loggingFeature.setLogMultipart( true );

			service = new PartsMaster_Service( Utils.getResourceAsURL( "/res/service/manufacturer/hyundai/dih/webservice/PartsMaster.wsdl" ) );
			port = service.getPartsMasterSOAP( loggingFeature );

			// Both configuration steps come from AbstractDIHService and run once, before the port
			// is cached.
			configurePort( port );
			configureClientWithDefaults( port );

			partsMasterPortWithLogger = new PortWithLogger<>( port, loggingFeature );
		}
		return partsMasterPortWithLogger.start();
	}

	/**
	 * Schreibt die Teilestämme als Festlängen-Sätze in die HYTEILE Datei
	 */
	private void writeHYTEILE(Path hyteileOut, DataArea dataArea) throws NumberFormatException, IOException {

		// Writes ISO8859-15 text and replaces any existing file of the same name, so a failure
		// part-way leaves a partial file.
		try (BufferedWriter out = Files.newBufferedWriter( hyteileOut, Charset.forName( "ISO8859-15" ) )) {
			for (_generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.PartsMaster partsMaster : dataArea.getPartsMaster()) {
				// Each part must have exactly one document line and one pricing group. Otherwise a
				// RuntimeException stops the whole file, and the parts already written stay in it.
				if (partsMaster.getPartsDocumentLine().size() != 1) {
					throw new RuntimeException( String.format( "Im Element %s gab es mehr oder weniger als exakt ein PartsDocumentLine", partsMaster ) );
				}
				PartsDocumentLine documentLine = partsMaster.getPartsDocumentLine().get( 0 );
				if (documentLine.getPartPricingGroup().size() != 1) {
					throw new RuntimeException( String.format( "Im Element %s gab es mehr oder weniger als exakt ein PartPricingGroup", partsMaster ) );
				}
				PartPricingGroup pricingGroup = documentLine.getPartPricingGroup().get( 0 );
				PartsCharacteristic characteristic = documentLine.getPartsCharacteristic();
				List<Price> priceList = characteristic.getPrice();
				// All four price codes RETAIL, VOR, DAILY and STOCK must be present for every
				// part; RETAIL supplies currency and amount, the other three supply only a rate.
				Price retailPrice = findRetailPrice( priceList, "RETAIL" );
				Price vorPrice = findRetailPrice( priceList, "VOR" );
				Price dailyPrice = findRetailPrice( priceList, "DAILY" );
				Price stockPrice = findRetailPrice( priceList, "STOCK" );
				String descriptionLocal = characteristic.getPartDescriptionLocal();
				// When there is exactly one item group classified "NEW", the local description is
				// replaced by "= " followed by that item number.
				if (characteristic.getPartItemGroup().size() == 1) {
					PartItemGroup itemGroup = characteristic.getPartItemGroup().get( 0 );
					if ("NEW".equals( itemGroup.getItemClassification() ) ) {
						descriptionLocal = "= "+itemGroup.getItemNumber();
					}
				}
				// Builds one fixed-width record of 106 characters:
				// 2+20+24+24+3+11+2+2+2+1+1+1+1+5+1+2+1+1+2. The string fields are padded and also
				// cut to their width. The numeric fields are zero-padded to a minimum width only.
				// The retail amount is multiplied by 100 and printed without decimals, with
				// BigDecimal rounding HALF_UP: 12.345 becomes 1234.5, then "00000001235". A rate
				// of 0.15 becomes "15". The discount group is parsed with Integer.parseInt, so a
				// non-numeric value throws NumberFormatException.
				out.write( String.format( "%-2.2s%-20.20s%-24.24s%-24.24s%-3.3s%011.0f%02d%02.0f%02.0f%-1.1s%01d%-1.1s%-1.1s%05d%-1.1s%02.0f%-1.1s%-1.1s%-2.2s",
						"T1",
						characteristic.getPartNumber(), // Teilenummer ->20
						descriptionLocal, // Description Desc->24
						characteristic.getPartDescriptionGlobal(), // PartDescriptionGlobal Desc->24
						retailPrice.getCurrency(), // 3
						retailPrice.getPriceAmount().multiply( BigDecimal.valueOf( 100 ) ), // Preis 11 von 9+2 mit führenden Nullen
						pricingGroup.getDiscountGroup() == null ? 0 : Integer.parseInt( pricingGroup.getDiscountGroup() ), // 2
						vorPrice.getPriceRate().multiply( BigDecimal.valueOf( 100 ) ), // 2 mit führenden Nullen
						dailyPrice.getPriceRate().multiply( BigDecimal.valueOf( 100 ) ), // 2 mit führenden Nullen
						" ",												// 1
						0, 													// 1
						" ", 												// 1
						"N", 												// 1
						characteristic.getPackageQuantity().intValue(), 	// 5
						" ", 												// 1
						stockPrice.getPriceRate().multiply( BigDecimal.valueOf( 100 ) ), // 2 mit führenden Nullen
						" ",												// 1
						" ", 												// 1
						pricingGroup.getSK51Group() == null? " " : pricingGroup.getSK51Group() ) ); 	// 2
				// Each record ends with CRLF whatever the platform line separator is.
				out.write( "\r\n" );
			}
		}
	}

}
