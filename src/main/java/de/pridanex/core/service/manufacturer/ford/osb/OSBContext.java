/*
 * Serves the Ford online service booking requests that reach the server as generic messages under
 * the receiver key "Ford::OSB", and checks configuration changes that enable booking per company.
 * genericServletRequest validates the common parameters, picks the company whose site code matches
 * and dispatches to one of three actions. Each action turns the request into the input format the
 * DMS expects, calls it through cobolCall and returns its JSON answer. Requests and responses of
 * availability and booking are also stored as Ford trace files in the service file server; a
 * failure there is only logged.
 */
package de.pridanex.core.service.manufacturer.ford.osb;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.renvofen.commons.DateUtils;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.StringUtils;
import de.renvofen.commons.Utils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration and removal in start and shutdown use the same receiver key, so a shutdown followed
 * by start re-registers cleanly.
 */
public class OSBContext extends AbstractDynamicSubService<FordService> implements GenericServlet {

	private static final Logger LOG = LoggerFactory.getLogger(OSBContext.class);
	
	/**
	 * Matches a backslash, "u" and four word characters; group 2 holds the four characters that
	 * are read as a hexadecimal code unit.
	 */
	private static final Pattern UNICODE_ESCAPE = Pattern.compile("(\\\\u(\\w{4}))");
	/**
	 * The XX pattern accepts an offset without a colon such as +0100, or Z for zero offset; a
	 * value written as +01:00 fails to parse.
	 */
	private static final DateTimeFormatter osbZonedFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");
	/**
	 * Local time without offset, used for the values handed to the DMS.
	 */
	private static final DateTimeFormatter osbLocalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Keeps the instant and only moves it into the JVM default zone, so 10:00:00 at offset +0000
	 * becomes 11:00:00 when the system zone is one hour ahead of UTC.
	 */
	private static String convertZonedDateTimeToLocalDateTimeString(final String osbZonedDateTimeString) throws DateTimeParseException {
		ZonedDateTime osbTimeParsed = ZonedDateTime.parse(osbZonedDateTimeString, osbZonedFormat);
		return osbTimeParsed.withZoneSameInstant(ZoneId.systemDefault()).format(osbLocalFormat);
	}

	/**
	 * Same conversion as above but returns the zoned value, so the caller can format it twice in
	 * different formats.
	 */
	private static ZonedDateTime convertZonedDateTimeToLocalDateTime(final String osbZonedDateTimeString) throws DateTimeParseException {
		ZonedDateTime osbTimeParsed = ZonedDateTime.parse(osbZonedDateTimeString, osbZonedFormat);
		return osbTimeParsed.withZoneSameInstant(ZoneId.systemDefault());
	}

	/**
	 * Resolves a file name under base and rejects it if the normalized result leaves base or is
	 * base itself; for example a tracking id of ../x yields x.json beside the directory, not in
	 * it, and is refused.
	 */
	private static Path resolveInTmpPath(final Path base, final String fileName) throws GenericException {
		final Path resolved = base.resolve(fileName).normalize();
		final Path absoluteBase = base.toAbsolutePath().normalize();
		final Path absoluteResolved = resolved.toAbsolutePath().normalize();
		if (!absoluteResolved.startsWith(absoluteBase) || absoluteResolved.equals(absoluteBase))
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "ford-tracking-id ungültig");
		return resolved;
	}

	public OSBContext(FordService fordService) {
		super(fordService);
	}
	
	@Override
	public void start() throws ServiceException {
		service.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::OSB", this);
	}
	
	@Override
	public void shutdown() {
		service.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::OSB");
	}
	
	@Override
	public String getSubServiceId() {
		return "OSB";
	}
	
	/**
	 * Sets a test result on the osb.enable entry of every company: an error only when booking is
	 * switched on and the new dealer number is empty, Ok in all other cases.
	 */
	@Override
	public void configChange(final ConfigurationChangeEvent event, final boolean isTest) throws ConfigurationChangeException {
		final List<Firma> firmen = this.service.getServerContext().getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;

		for (final Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].osb.enable");

			// Only the new values are checked, so disabling booking never needs a dealer number.
			if (entry.getNewValue().getBoolean()) {
				// Online Service Booking erfordert eine Händlernummer
				final ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
				if (!checkParam.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "OnlineServiceBooking in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
					continue;
				}
				
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				continue;
			}

			entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			continue;
		}
	}
	
	/**
	 * All three actions share these three parameters; they are checked before the method name, so
	 * an unknown method with missing parameters reports the missing parameter first.
	 */
	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		JSONObject requestParameter = parameter.getRequestParameter();
		JSONUtils.requireParameterNonNull(requestParameter, "site-code");
		JSONUtils.requireParameterNonNull(requestParameter, "ford-tracking-id");
		JSONUtils.requireParameterNonNull(requestParameter, "remote-host");
		
		
		String siteCode = null, fordTrackingId = null, remoteHost = null;
		// getString throws when a value is not a string, which is turned into a format error
		// instead of leaking the JSON exception.
		try {
			siteCode = requestParameter.getString("site-code");
			fordTrackingId = requestParameter.getString("ford-tracking-id");
			remoteHost = requestParameter.getString("remote-host");
		} catch (RuntimeException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR);
		}

		CompanyConfiguration config = null; 
		// The first configuration whose site code matches without regard to case wins; later
		// duplicates are never reached.
		for (CompanyConfiguration c : this.service.getCompanyConfigurations()) {
			if (siteCode.equalsIgnoreCase(c.getSiteCode())) {
				config = c;
				break;
			}
		}
		
		// An unknown site code and a known one with booking disabled are rejected with separate
		// messages before any action runs.
		if (config == null) {
			throw new GenericException("SiteCode " + siteCode + " passt zu keinen lokalen Einstellungen");
		} else if (!config.isOsbEnabled()) {
			throw new GenericException("Für SiteCode " + siteCode + " wurde die Schnittstelle OSB nicht aktiviert");
		}

		
		switch (method) {
			case "getAvailability":
				return new JSONMethodResponse(getAvailability(config, fordTrackingId, remoteHost, requestParameter));
				
			case "createAppointment":
				return new JSONMethodResponse(createAppointment(config, fordTrackingId, remoteHost, requestParameter));
				
			case "cancelAppointment":
				return new JSONMethodResponse(cancelAppointment(config, fordTrackingId, remoteHost, requestParameter));
				
			default:
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, String.format("Methode %s unbekannt", method));
		}
	}
	
	
	/**
	 * Converts the time window to local time, joins all fields with "|" and asks the DMS, which
	 * answers with the name of a result file in its temp folder; that file, read as IBM850, is the
	 * JSON returned.
	 */
	private JSONObject getAvailability(final CompanyConfiguration companyConfiguration, final String fordTrackingId, final String remoteHost, final JSONObject parameter) throws GenericException {
		final DatabaseFileServer dbFileServer = this.service.getServiceFileServer();

		if (LOG.isDebugEnabled()) 
			LOG.debug(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Anfrage Terminliste. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), remoteHost));
		
		if (LOG.isTraceEnabled())
			LOG.trace(parameter.toString(2));
		
		// Availability
		String appointmentType = JSONUtils.getStringOrNull(parameter, "appointmentType");
		String startDateTime = JSONUtils.getStringOrNull(parameter, "startDateTime");
		String endDateTime = JSONUtils.getStringOrNull(parameter, "endDateTime");
		String options = JSONUtils.getStringOrNull(parameter, "options");	/* optional */

		// The three fields are required, while options may be absent and is then sent as an empty
		// last field.
		if (StringUtils.isEmpty(appointmentType))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "appointmentType wurde nicht angegeben");
		if (StringUtils.isEmpty(startDateTime))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "startDateTime wurde nicht angegeben");
		if (StringUtils.isEmpty(endDateTime))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "endDateTime wurde nicht angegeben");

		if (appointmentType == null) appointmentType = "";
		if (startDateTime == null) startDateTime = "";
		if (endDateTime == null) endDateTime = "";
		if (options == null) options = "";

		try {
			// Both bounds must use the zoned format; a parse failure is reported per field as a
			// format error.
			if (!"".equals(startDateTime))
				startDateTime = convertZonedDateTimeToLocalDateTimeString(startDateTime);
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Format error startDateTime", e);
		}
		
		try {
			if (!"".equals(endDateTime))
				endDateTime = convertZonedDateTimeToLocalDateTimeString(endDateTime);
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Format error endDateTime", e);
		}
		
		
		// With appointment type A and no options the data reads A|start|end| with a trailing empty
		// field, so the DMS always receives four fields.
		final String data = String.join("|", appointmentType, startDateTime, endDateTime, options);
		
		Path file = null;
		try {
			// The DMS returns only a file name, resolved against the temp folder here.
			final String fileName = cobolCall("getAvailability", companyConfiguration.getFirma().getFirmenNr(), data.toString());
			file = this.service.getServerContext().getDmsEngine().getTmpPath().resolve(fileName);

		} catch (CobolRuntimeException e) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(extractErrorCodeFromException(e), e);
		}

		// A name that points to no file means the DMS produced no result, which is reported as
		// missing data rather than as an IO error.
		if (!Files.exists(file)) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Das DMS lieferte keine Resultat-Datei im TMP-ORdner", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()));
			throw new GenericException("Keine Daten vom DMS erhalten");
		}

		// Stored before reading so the DMS answer is traced even if it later fails to parse as
		// JSON.
		try {
			dbFileServer.createDatabaseFileBuilder()
					.from(file)
					.setName("getAvailabilityResponse.json")
					.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
					.setMediaType("application/json")
					.withMetadata(dbFileServer.createMetadataBuilder()
										.setDirection(Metadata.Direction.Outgoing)
										.setInterface(Interface.ID0439)
										.setBrand(Brand.FORD).isTraceFile()
										.build())
					.build();
		} catch (DatabaseFileException e) {
			LOG.error("Fehler bei der Speicherung der Daten in der DB", e);
		}

		try {
			return new JSONObject(Utils.readFileContentAsString(file.toFile(), Charset.forName("IBM850")));
		} catch (IOException e) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] IO-Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(e);
		} catch (JSONException e) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Die Antwort vom DMS war kein JSON", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException("Die Antwort vom DMS war kein JSON", e);
		}
	}
	
	
	/**
	 * Rewrites the booking request with a local appointment time, writes it as a cp1252 file named
	 * after the tracking id into the DMS temp folder and passes the file name to the DMS, whose
	 * answer is the JSON text returned.
	 */
	private JSONObject createAppointment(final CompanyConfiguration companyConfiguration, final String fordTrackingId, final String remoteHost, final JSONObject parameter) throws GenericException {
		final DatabaseFileServer dbFileServer = this.service.getServiceFileServer();

		if (LOG.isDebugEnabled()) 
			LOG.debug(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Erstellen eines Termins. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), remoteHost));
		
		if (LOG.isTraceEnabled())
			LOG.trace(parameter.toString(2));

		String request = JSONUtils.getStringOrNull(parameter, "request");
		if (StringUtils.isEmpty(request))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "request wurde nicht angegeben");
		
		try {
			// The request arrives as a JSON string inside the parameters, not as a nested object.
			final JSONObject requestParsed = new JSONObject(request);
			final String appointmentDateOriginal = JSONUtils.getStringOrNull(requestParsed, "appointmentDate");
			if (appointmentDateOriginal == null)
				throw new GenericException(ErrorCode.PARAMETER_MISSING, "Missing required parameter appointmentDate in request json");
			
			// A missing appointmentDate is rejected before conversion; a malformed one ends in the
			// DateTimeParseException handler below.
			final ZonedDateTime appointmentDate = convertZonedDateTimeToLocalDateTime(appointmentDateOriginal);
			
			requestParsed.put("appointmentDate-original", appointmentDateOriginal);		// Wert aus dem ursprünglichen Termin
			requestParsed.put("appointmentDate", appointmentDate.format(osbLocalFormat));	// unser errechneter Termin
			
			LOG.info(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Neuer Termin für den %s. Buchungsreferenz: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), appointmentDate.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime) + " Uhr", JSONUtils.getStringOrDefault(requestParsed, "bookingReferenceNumber", "N/A")));
			
			request = requestParsed.toString();

		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "request not valid json string", e);
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "appointmentDate is not valid time format", e);
		}
		
		final Matcher m = UNICODE_ESCAPE.matcher(request);
		StringBuilder cleanedString = new StringBuilder();

		int last = 0;
		while (m.find()) {
			cleanedString.append(request.substring(last, m.start()));
			last = m.end();
			// The char cast keeps only a single UTF-16 code unit, so each escape turns into
			// exactly one character.
			cleanedString.append((char) Integer.parseUnsignedInt(m.group(2), 16));
		}

		cleanedString.append(request.substring(last));
		request = cleanedString.toString();
		
		
		// Stores the rewritten request, so the trace shows what the DMS actually received,
		// including the converted date.
		try {
			dbFileServer.createDatabaseFileBuilder()
					.from(request)
					.setName("createAppointmentRequest.json")
					.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
					.setMediaType("application/json")
					.withMetadata(dbFileServer.createMetadataBuilder()
										.setDirection(Metadata.Direction.Incoming)
										.setInterface(Interface.ID0439)
										.setBrand(Brand.FORD).isTraceFile()
										.build())
					.build();
		} catch (DatabaseFileException e) {
			LOG.error("Fehler bei der Speicherung der Daten in der DB", e);
		}
		
		// Das DMS erwartet eine Datei im ORDNER TMP
		Path requestFile = null;
		Path requestFileCopy = null;
		try {
			final Path tmpPath = this.service.getServerContext().getDmsEngine().getTmpPath();
			// The tracking id becomes the file name, which is why it is checked to stay inside the
			// temp folder.
			requestFile = resolveInTmpPath(tmpPath, fordTrackingId + ".json");
			// The ".json.muh" file is written with the same content and is deleted in the finally
			// block together with requestFile.
			requestFileCopy = resolveInTmpPath(tmpPath, fordTrackingId + ".json.muh");
			// Both files must exist before the call; the DMS receives only the bare file name and
			// looks it up in its temp folder.
			Utils.writeStringToPath(requestFile, request, Charset.forName("cp1252"));
			Utils.writeStringToPath(requestFileCopy, request, Charset.forName("cp1252"));
			// Here the DMS answer is the JSON text itself, unlike getAvailability where it is a
			// file name.
			final String response = cobolCall("createAppointment", companyConfiguration.getFirma().getFirmenNr(), requestFile.getFileName().toString());
			try {
				dbFileServer.createDatabaseFileBuilder()
						.from(response)
						.setName("createAppointmentResponse.json")
						.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
						.setMediaType("application/json")
						.withMetadata(dbFileServer.createMetadataBuilder()
											.setDirection(Metadata.Direction.Outgoing)
											.setInterface(Interface.ID0439)
											.setBrand(Brand.FORD).isTraceFile()
											.build())
						.build();
			} catch (DatabaseFileException e) {
				LOG.error("Fehler bei der Speicherung der Daten in der DB", e);
			}
			
			// Parsed after storing, so a non-JSON answer is still traced.
			return new JSONObject(response);
		} catch (IOException e) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] IO-Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(e);
		} catch (CobolRuntimeException e) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(extractErrorCodeFromException(e), e);
		} catch (JSONException e) {
			LOG.error(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Die Antwort vom DMS war kein JSON", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException("Die Antwort vom DMS war kein JSON", e);
			
		} finally {
			// Both files are deleted on every exit path; a file that was never written raises an
			// IOException that is ignored.
			if (requestFile != null) {
				try {
					Files.delete(requestFile);
				} catch (IOException ignore) { }
			}
			if (requestFileCopy != null) {
				try {
					Files.delete(requestFileCopy);
				} catch (IOException ignore) { }
			}
		}
	}
	
	
	/**
	 * Bildet den Statuscode des DMS auf einen Fehlercode ab.
	 *
	 * @param e Laufzeitfehler vom Dms-Server
	 * @return den entsprechenden neuen Fehlercode oder null
	 */
	private ErrorCode extractErrorCodeFromException(final CobolRuntimeException e) {
		ErrorCode errorCode = null;

		// Status 99 is not listed, so it maps to null like every other unlisted code.
		switch (e.getStatusCode()) {
			case 54:
			case 55:
			case 56:
			case 64:
			case 65:
			case 66:
			case 68:
			case 71:
			case 72:
			case 73:
			case 74:

				// alle oberen Fälle werden zu diesem einen Fehlercode zusammengefasst
				errorCode = ErrorCode.from("OSB400");
				break;
		}
		
		return errorCode;
	}
	
	
	/**
	 * Passes the identifier unchanged to the DMS and returns an empty JSON object on success; the
	 * DMS answer is not used.
	 */
	private JSONObject cancelAppointment(final CompanyConfiguration companyConfiguration, final String fordTrackingId, final String remoteHost, final JSONObject parameter) throws GenericException {
		if (LOG.isDebugEnabled()) 
			LOG.debug(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Löschen eines Termins. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), remoteHost));
		
		if (LOG.isTraceEnabled())
			LOG.trace(parameter.toString(2));

		String appointmentsIdentifier = JSONUtils.getStringOrNull(parameter, "appointmentsIdentifier");
		if (StringUtils.isEmpty(appointmentsIdentifier))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "appointmentsIdentifier wurde nicht angegeben");
		
		LOG.info(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Löschen des Termins mit der ID %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), appointmentsIdentifier));

		try {
			cobolCall("cancelAppointment", companyConfiguration.getFirma().getFirmenNr(), appointmentsIdentifier);
		} catch (CobolRuntimeException e) {
			// 73 and 99 only change the log text; both still end in the exception below, where 73
			// maps to OSB400 and 99 to null.
			if (e.getStatusCode() == 73 || e.getStatusCode() == 99) {
				if (e.getStatusCode() == 73)
					LOG.error(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Termin ist bereits zugewiesen und kann nur manuell storniert werden", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
				else
					LOG.error(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Termin ist in Bearbeitung und kann nur manuell storniert werden", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
				
			} else
				LOG.error(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			
			throw new GenericException(extractErrorCodeFromException(e), e);
		}
		
		return new JSONObject();
	}
	
	/**
	 * Every action reaches the DMS through this call: aktion selects the operation, firma the
	 * company and data carries the action-specific input.
	 */
	protected String cobolCall(final String aktion, final int firma, final String data) throws CobolRuntimeException {
		return this.service.getServerContext().getDmsEngine().getDmsProxy().fordOnlineServiceBooking(aktion, firma, data);
	}
}
