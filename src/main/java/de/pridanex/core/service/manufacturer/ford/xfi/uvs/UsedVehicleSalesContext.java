/*
 * Takes used-vehicle sales exports handed over by the DMS through a generic servlet call, turns
 * them into retail delivery reporting messages and places them in a persistent transfer queue for
 * sending over SOAP later. pushUsedVehicleSales validates the uploaded temp file, copies it,
 * stores the raw text as a trace file and parses it into data sets. Ordinary reports become one
 * message; history reports are serialized and split until each part stays under 2 MB. Each message
 * is marshalled, stored and enqueued, and sendTransferData later reloads it, adds a manifest and
 * sends it through a cached port whose endpoint follows the test mode set by startTestCase and
 * stopTestCase. start must run before any push or send.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.uvs;

import _generated.service.manufacturer.ford.xfi.mixed.com.xfront.unitsofmeasure.LengthUnitsContentType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.ActionCriteriaType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.ActionExpressionType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.ProcessType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ApplicationAreaType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.DestinationType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.DocumentIdentificationGroupType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.DocumentIdentificationType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.FinancingABIEType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.PartyABIEType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.PersonType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ProcessRetailDeliveryReportingDataAreaType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ProcessRetailDeliveryReportingType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.RetailDeliveryReportingHeaderType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.RetailDeliveryReportingType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.RetailDeliveryReportingVehicleLineItemType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.SenderType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.SoldFinanceType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.VehicleABIEType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.codelists.CountryEnumeratedType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.codelists.LanguageEnumeratedType;
import _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1.LengthMeasureType;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.AcknowledgeRetailDeliveryReportingPayload;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.Manifest;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ObjectFactory;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.PayloadManifest;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ProcessMessage;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ProcessRetailDeliveryReportingContent;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.ProcessRetailDeliveryReportingPayload;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.bindings.ProcessRetailDeliveryReportingWebService;
import _generated.service.manufacturer.ford.xfi.pdr.org.starstandards.webservices._2005._10.transport.bindings.StarTransportPortTypes;

import com.google.common.collect.Lists;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.XMLUtils;
import de.pridanex.core.service.manufacturer.ford.xfi.AbstractXFIServiceContext;
import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.service.manufacturer.ford.xfi.ImportTransferDataResult;
import de.pridanex.core.service.manufacturer.ford.xfi.SendTransferDataResult;
import de.pridanex.core.service.manufacturer.ford.xfi.TransferData;
import de.pridanex.core.service.manufacturer.ford.xfi.TransferQueue;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIInterface;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSVehicleSold;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.uvs.DMSHeader;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.JAXBContextLoader;
import de.renvofen.commons.JSONUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.service.manufacturer.ford.xfi.EvaluationType;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.soap.Detail;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.javatuples.Pair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays three roles at once: a dynamic sub-service with a start and shutdown lifecycle, a generic
 * servlet receiver for DMS calls, and a transfer context whose importTransferData and
 * sendTransferData overrides serve the UVS queue. Every method marked synchronized, plus the
 * enqueue block in the history path, uses this instance as its lock.
 */
public class UsedVehicleSalesContext extends AbstractXFIServiceContext implements DynamicSubService, GenericServlet {
    private static final Logger LOG = LoggerFactory.getLogger(UsedVehicleSalesContext.class);

    /**
     * WS-Addressing target that reconfigureAdressing writes onto the port on every getProcessPort
     * call, so each send carries it even though the port object itself is created only once and
     * reused.
     */
    private final static String ADRESSING_TO = "urn:ford/star/services/v1/GUDB/ProcessRetailDeliveryReportingWebService/5.10";
    /**
     * Shared by all instances; it creates the transport elements (content, payload, manifest,
     * message), and its class is what the JAXB context in start is built from.
     */
    private static ObjectFactory transportFactory = new ObjectFactory();
    /**
     * Cached client port, created lazily by getProcessPort on the first send and kept afterwards.
     * While it is still null, startTestCase and stopTestCase have no port to redirect, and the
     * endpoint is picked from the test flag when the port is finally created.
     */
    private StarTransportPortTypes processPort = null;
    /**
     * Set only in start; every marshal in the push path and every unmarshal in sendTransferData
     * goes through it, so start has to run before either is used.
     */
    private JAXBContextLoader transportFactoryJAXBContextClassLoader = null;
    /**
     * Queue for interface UVS, created and loaded in start; processAndQueueData creates and
     * enqueues its records, and shutdown stops it.
     */
    private TransferQueue transferQueue;

    // -------------------------------------------------------------------------

    public UsedVehicleSalesContext(FordService fordService) {
        // Only hands the service to the base class; the JAXB context, receiver registration and
        // queue are all set up later in start.
        super(fordService);
    }

    @Override
    public void start() throws ServiceException {
        // The JAXB context is built before the receiver is registered and before the queue starts,
        // because both incoming pushes and queued sends depend on it.
        transportFactoryJAXBContextClassLoader = JAXBContextLoader.newInstance(transportFactory.getClass());
        // Registering here makes genericServletRequest reachable; shutdown removes the receiver
        // under the same key, so the two keys have to stay identical.
        fordService.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::UVS", this);

        try {
            // enable test scenario if needed
            String evaluationTypeString = fordService.getSettings().getString("uvs.test.evaluation-type");
            // A stored evaluation type exists only after startTestCase persisted it and no later
            // stopTestCase deleted it, so a restart comes back up in the last test mode. An
            // unrecognised name makes valueOf throw IllegalArgumentException, which is not caught
            // here and is not wrapped in ServiceException.
            if (evaluationTypeString != null) {
                EvaluationType evaluationType = EvaluationType.valueOf(evaluationTypeString);
                String evaluationTypeId = fordService.getSettings().getString("uvs.test.evaluation-type-id");
                String triggerId = fordService.getSettings().getString("uvs.test.trigger-id");
                // The trigger id can be absent, for instance after a PHASE2 scenario, where
                // startTestCase stores it as null; the only difference is the log text.
                if (triggerId == null) {
                    LOG.warn("Wiederherstellen des Testszenarios " + evaluationType);
                } else {
                    LOG.warn("Wiederherstellen des Testszenarios " + evaluationType
                            + " mit der triggerId: " + triggerId);
                }
                // The scenario is restored before the queue is created and started, so the test
                // flag is already in place before the queue is started.
                enableTestSzenario(evaluationType, evaluationTypeId, triggerId);
            }

            // The queue receives this context, the database engine and file server from the base
            // class, and the UVS interface tag; it is created only after the test state is
            // settled.
            this.transferQueue = new TransferQueue(this.fordService, this, this.databaseEngine,
                    this.databaseFileServer, XFIInterface.UVS);
            this.transferQueue.loadDataAndStart();

        } catch (XFIException e) {
            // XFIException from restoring the scenario or from starting the queue is reported to
            // the caller as ServiceException.
            throw new ServiceException(e);
        }
    }

    @Override
    public void shutdown() {
        // The null check covers a start that failed before the queue existed, for example when
        // enableTestSzenario threw, so shutdown can still remove the receiver.
        if (transferQueue != null) {
            transferQueue.shutdown();
        }
        fordService.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::UVS");
    }

    @Override
    public String getSubServiceId() {
        return "XFI::UVS";
    }

    @Override
    public JSONObject clientConnectServiceCondition(ClientSession clientSession) {
        // No conditions are imposed on connecting or logging-in clients; null is returned for both
        // this and the login variant.
        return null;
    }

    @Override
    public JSONObject clientLoginServiceCondition(LoginSession loginSession) {
        return null;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        JSONObject params = parameter.getRequestParameter();
        ClientSession clientSession = parameter.getClientSession();
        LoginSession loginSession = parameter.getLoginSession();

        // Only the method name pushUsedVehicleSales is dispatched; any other name throws
        // GenericException naming the unknown method.
        switch (method) {
            case "pushUsedVehicleSales":
                return pushUsedVehicleSales(params, clientSession, loginSession);

            default:
                throw new GenericException("Unbekannte Funktion " + method);
        }
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // Checks every DMS company: when the new value of its UVS enable flag is true, the new
        // dealer number must not be empty. The result is written onto the enable entry, never onto
        // the dealer-number entry, and disabled companies always get Ok.
        List<Firma> firmen = fordService.getServerContext().getDmsEngine().getFirmen();
        ConfigurationChangeEntry entry = null;
        for (Firma f : firmen) {
            // Einträge
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].uvs.enable");
            if (entry.getNewValue().getBoolean()) {
                // Entry der Händlernummer
                ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
                // For example, a company with UVS switched on and an empty dealer number gets an
                // Error result carrying its company number; once a dealer number is entered the
                // same entry gets Ok.
                if (!checkParam.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error,
                            "UVS in Firma " + f.getFirmenNr() + " ben\u00f6tigt die H\u00e4ndlernummer");
                } else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                }
            } else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public synchronized void startTestCase(EvaluationType evaluationType, String triggerId) throws XFIException {
        LoggerUtils.warn(LOG, "Aktiviere Test-Szenario {0} mit der triggerID {1}", evaluationType, triggerId);
        String evaluationTypeId = null;

        // Each known type maps to one fixed evaluation id; any other type throws before the
        // scenario, the port or the settings are touched.
        switch (evaluationType) {
            case MOCK:
                evaluationTypeId = "4527e7e0-71ec-4ff7-bb99-600ebff01c24";
                break;
            case BASIC:
                evaluationTypeId = "bc7ddc9d-e55e-4112-86a7-5e19946d08d8";
                break;
            case PHASE1:
                evaluationTypeId = "aaeefd48-e96d-4a69-a756-fa46b3a8a6a2";
                break;
            case PHASE2:
                // PHASE2 clears both the id and the trigger id the caller passed, so it is
                // enabled, persisted and later restored without either.
                evaluationTypeId = null;
                triggerId = null;
                break;

            default:
                throw new XFIException("Der Evaluation-Type " + evaluationType + " ist nicht bekannt");
        }

        // The scenario is switched on first; the port redirect and the persisted settings below
        // then follow it.
        enableTestSzenario(evaluationType, evaluationTypeId, triggerId);

        // Only an already created port is redirected here; when none exists yet, getProcessPort
        // applies the same choice of endpoint at creation. A value set in the URL system property
        // overrides the built-in default in every branch.
        if (processPort != null) {
            String endpoint = System.getProperty("ford.uvs.url", "https://b2dgwqa.ford.com/5027/StarTransport2");

            // With isMotiveRetailTest true the second lookup replaces the first default, but if
            // the system property is set both lookups return that same value.
            if (isMotiveRetailTest()) {
                endpoint = System.getProperty("ford.uvs.url", "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/uvs");
            }
            LOG.warn("Testumgebung: Setze Endpunkt auf " + endpoint);
            ((BindingProvider) processPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        }

        // enable test szenario also if not fore production
        fordService.getSettings().setString("uvs.test.evaluation-type", evaluationType.toString());
        // Persisting type, id and trigger is what lets start restore this scenario after a
        // restart; a null id or trigger, as for PHASE2, is passed on as null.
        fordService.getSettings().setString("uvs.test.evaluation-type-id", evaluationTypeId);
        fordService.getSettings().setString("uvs.test.trigger-id", triggerId);
    }

    @Override
    public void stopTestCase() throws XFIException {
        LOG.info("Wechsel in den LIVE-Modus");
        disableTestSzenario();

        // An existing port is pointed back at the live default only outside the test environment;
        // inside it the port keeps whatever endpoint it had, while the scenario itself is still
        // switched off above.
        if (processPort != null && !Environment.IS_TEST_ENVIRONMENT) {
            LOG.info("Setze Endpunkt auf LIVE-Betrieb: https://b2dgw.ford.com/5027/StarTransport2");
            ((BindingProvider) processPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    System.getProperty("ford.uvs.url", "https://b2dgw.ford.com/5027/StarTransport2"));
        }
        // disable test szenario also if not fore production
        fordService.getSettings().delete("uvs.test.evaluation-type");
        // Removing all three keys keeps start from restoring a test scenario on the next restart.
        fordService.getSettings().delete("uvs.test.evaluation-type-id");
        fordService.getSettings().delete("uvs.test.trigger-id");
    }

    // -------------------------------------------------------------------------

    /**
     * Speisst Exportdaten aus dem DMS zum Versand ein.
     */
    protected GenericServletResponse pushUsedVehicleSales(JSONObject params, ClientSession clientSession, LoginSession loginSession)
            throws GenericException {
        // A missing filename fails here, before the login session is checked.
        JSONUtils.requireParameterNonNull(params, "filename");

        String filename = params.getString("filename");

        // A login session is required because employee id and company code are both taken from the
        // logged-in employee.
        if (loginSession == null) {
            throw new GenericException("Keine LoginSession angegeben");
        }

        int employeeId = loginSession.getMitarbeiter().getId();
        int companyCode = loginSession.getMitarbeiter().getCompanyCode();
        CompanyConfiguration companyConfiguration = fordService.getCompanyConfiguration(companyCode);
        Path tmpPath = fordService.getServerContext().getDmsEngine().getTmpPath();
        // The name is resolved against the DMS temp directory and both paths are normalized, so
        // relative segments are resolved before the containment check below.
        Path path = tmpPath.resolve(filename);
        Path normalizedTmpPath = tmpPath.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        // The file must lie strictly inside the temp directory: with temp directory /srv/tmp,
        // "a.txt" gives /srv/tmp/a.txt and passes, "../x" gives /srv/x and fails, and "."
        // normalizes to /srv/tmp itself and fails too.
        if (!normalizedPath.startsWith(normalizedTmpPath) || normalizedPath.equals(normalizedTmpPath)) {
            throw new GenericException("Ung\u00fcltiger Dateiname: " + filename);
        }

        // All further checks, the copy and the queuing happen in the inner overload; the finally
        // block below deletes the uploaded file whether that succeeds or throws.
        try {
            pushUsedVehicleSales(companyConfiguration, employeeId, path);

        } catch (XFIException e) {
            LOG.error("Fehler bei der \u00dcbergabe der Daten vom DMS an den Dienst", e);
            if (e.getCause() != null) {
                // When the cause is a DMSFormatException, its text is appended so the client sees
                // which part of the DMS data failed; every other XFIException is wrapped
                // unchanged.
                if (e.getCause() instanceof DMSFormatException) {
                    DMSFormatException formatException = (DMSFormatException) e.getCause();

                    throw new GenericException(e.getLocalizedMessage() + ": " + formatException.getLocalizedMessage(), e);
                }
            }

            throw new GenericException(e);

        } finally {
            // Temp-Datei wieder löschen!
            try {
                // A failed deletion is only logged, so a push that was queued successfully still
                // returns VOID.
                Files.delete(path);

            } catch (IOException e) {
                LOG.error("Konnte die Datei " + path.toAbsolutePath().toString()
                        + " nach dessen Verarbeitung nicht l\u00f6schen", e);
            }
        }

        return GenericServletResponse.VOID;
    }

    private void pushUsedVehicleSales(CompanyConfiguration companyConfiguration, int employeeId, Path path)
            throws XFIException {
        // Preconditions are checked in this order, and the first that fails throws: company
        // configured, UVS enabled for it, non-zero employee id, uploaded file present.
        if (companyConfiguration == null) {
            throw new XFIException("F\u00fcr diese Firma wurde die Ford-Schnittstelle nicht konfiguriert!");

        } else if (!companyConfiguration.isUsedVehicleSalesEnabled()) {
            throw new XFIException("F\u00fcr die angegebene Firma " + companyConfiguration.getFirma().getFirmenNr()
                    + " wurde die Schnittstelle 'UsedVehicleSales' nicht aktiviert!");

        } else if (employeeId == 0) {
            throw new XFIException("Es wurde keine Mitarbeiter-ID gesetzt");

        } else if (!Files.exists(path)) {
            throw new XFIException("Die \u00fcbergebene Datei existiert nicht: "
                    + path.toAbsolutePath());
        }

        Path dmsImportFile = null;

        try {
            // One process id ties together the raw trace file, every stored message file and every
            // queue record from this push; all parts of a split history report share it.
            int processId = this.databaseFileServer.getNextGlobalUniqueProcessId();
            // The copy gets a debug name built from interface and process id, so it outlives the
            // caller deleting the original upload. Files.copy without options refuses an existing
            // target and throws, which surfaces below as IOException.
            String tmpFilename = Utils.createDebugFilename(XFIInterface.UVS.toString(), "" + processId, "DMS-Export") + ".txt";
            dmsImportFile = fordService.getServerContext().getDmsEngine().getTmpPath().resolve(tmpFilename);
            // Datei ins lokale Tmp-Verzeichnis speichern
            Files.copy(path, dmsImportFile);

            int companyCode = companyConfiguration.getFirma().getFirmenNr();

            LoggerUtils.debug(LOG,
                    "[pushUsedVehicleSales] companyCode:{0}, employeeId:{1}, file:{2}. Datei wird vom "
                            + "DMS zum Versand \u00fcbergeben",
                    companyCode, employeeId, dmsImportFile.toAbsolutePath());

            // Rohdateien in der Datenbank speichern
            DatabaseFile rawInputData = null;
            try {
                DatabaseFileBuilder databaseFileBuilder = this.databaseFileServer.createDatabaseFileBuilder();
                MetadataBuilder metadataBuilder = this.databaseFileServer.createMetadataBuilder();

                // The raw DMS text is stored as a trace file that is deleted automatically after
                // the server's configured number of keep days; its id is attached to every queue
                // record of this push as the raw input reference.
                rawInputData = databaseFileBuilder
                        .from(dmsImportFile)
                        .setName("pushUsedVehicleSales.txt")
                        .setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
                        .setMediaType("text/plain")
                        .setCreateBy(employeeId)
                        .autoDeleteIn(Duration.ofDays(this.databaseFileServer.getTracefilesKeepDays()))
                        .withMetadata(metadataBuilder
                                .setDirection(Metadata.Direction.Local)
                                .withDescription("UsedVehicleSales Roh-Daten vom DMS")
                                .setInterface(Interface.ID0425)
                                .setBrand(Brand.FORD)
                                .setProcessId(processId)
                                .isTraceFile()
                                .build())
                        .build();

            } catch (DatabaseFileException e) {
                throw new XFIException("Datei konnte nicht eingeladen werden", e);
            }

            // Parsing reads the local copy, not the upload; the first data set alone decides
            // whether the whole file is handled as a history report.
            List<DMSDataSet> dataSet = DMSDataSet.loadDataSet(dmsImportFile);
            // prüfen auf Historienmeldung
            if (dataSet.get(0).getSales().isHistory()) {
                LoggerUtils.info(LOG,
                        "[pushUsedVehicleSales] companyCode:{0}, employeeId:{1}. Historienmeldung. Pr\u00fcfung auf Splitting",
                        companyCode, employeeId);

                // Daten erst noch die Nachrichtengröße prüfen und ggf. Splitten und in die Queue hinzufügen
                Deque<List<DMSDataSet>> checkDataSets = new LinkedList<>();
                // checkDataSets holds lists still to be measured and is used as a stack through
                // addFirst and poll; sizedDataSets collects accepted lists with their already
                // built message, in the order they will be enqueued.
                Queue<Pair<List<DMSDataSet>, ProcessMessage>> sizedDataSets = new LinkedList<>();
                // The limit applies to the UTF-8 bytes of the marshalled message, measured the
                // same way processAndQueueData serializes it later.
                int maxByte = 2_097_152; // 2_097_152 = 2 MB
                checkDataSets.offer(dataSet);
                try {
                    // Each pass builds and measures the list at the head. Oversized lists are
                    // partitioned and their parts pushed back onto the front from last to first,
                    // so the first part is polled next; parts are therefore checked depth-first
                    // and accepted in the original record order of the file.
                    while (!checkDataSets.isEmpty()) {
                        List<DMSDataSet> currentDataSet = checkDataSets.poll();
                        ProcessMessage currentMessage = createBOD(companyConfiguration, currentDataSet);

                        StringWriter writer = new StringWriter();
                        Marshaller marshaller = transportFactoryJAXBContextClassLoader.createMarshaller(false);
                        marshaller.marshal(currentMessage, writer);
                        // The message measured here is the one later stored and sent, because
                        // accepted parts carry it into processAndQueueData and are not rebuilt.
                        byte[] buf = writer.toString().getBytes("UTF-8");

                        // Only lists above the limit are split; a list at exactly 2,097,152 bytes
                        // is accepted as it is.
                        if (buf.length > maxByte) {
                            // Größe ist zu groß, also die Liste Splitten
                            List<List<DMSDataSet>> partitionedLists = null;

                            // Above 8 MiB the list is cut in one step into about 1.25 times size
                            // divided by limit parts: a 10,485,760-byte message gives
                            // (int)(10485760 * 1.25 / 2097152) = 6, so 600 sets become chunks of
                            // 100. With 605 sets Lists.partition returns seven lists, the last
                            // holding 5.
                            if (buf.length > 8_388_608) {
                                int partitions = (int) ((double) buf.length * 1.25 / (double) maxByte);
                                LoggerUtils.trace(LOG,
                                        "[pushUsedVehicleSales] companyCode:{0}, employeeId:{1}. Historienmeldung: "
                                                + "Nachricht zu gro\u00df (Gr\u00f6\u00dfe:{2}, Limit:{3}) - Splitten der Liste in {4} Teile",
                                        companyCode, employeeId, Utils.humanReadableByteCount(buf.length, false),
                                        Utils.humanReadableByteCount(maxByte, false), partitions);

                                // immer 20% Puffer, da die Daten womöglich nicht gleichmäßig bündig sind..
                                partitionedLists = Lists.partition(currentDataSet, currentDataSet.size() / partitions);

                            } else {
                                // Daten sind unter 8.388.608 Byte, also erstmal durch 2 splitten...
                                LoggerUtils.trace(LOG,
                                        "[pushUsedVehicleSales] companyCode:{0}, employeeId:{1}. Historienmeldung: "
                                                + "Teilen der Liste",
                                        companyCode, employeeId);

                                // Between 2 and 8 MiB the list is halved and each half is measured
                                // again on a later pass; an odd count such as 5 gives a chunk size
                                // of 2 and thus three lists of 2, 2 and 1.
                                partitionedLists = Lists.partition(currentDataSet, currentDataSet.size() / 2);
                            }

                            // von Hinten nach vorn setzen
                            for (int i = partitionedLists.size() - 1; i >= 0; i--) {
                                // In die Liste der DataSets packen und nachfolgend weiter abarbeiten
                                checkDataSets.addFirst(partitionedLists.get(i));
                            }

                        } else {
                            // A fitting list is kept together with its message so that
                            // processAndQueueData does not build it again; the log shows how many
                            // lists still wait to be measured and how many have been accepted.
                            LoggerUtils.info(LOG,
                                    "[pushUsedVehicleSales] companyCode:{0}, employeeId:{1}. Historienmeldung: "
                                            + "Nachricht innerhalb des Limits. Vorsehen f\u00fcr den Versand -> Anzahl noch zu pr\u00fcfender "
                                            + "Nachrichten:{2}, Anzahl gepr\u00fcfter Nachrichten:{3}",
                                    companyCode, employeeId, checkDataSets.size(), sizedDataSets.size() + 1);

                            // in die Liste der final zu verarbeitenden Textpaketen
                            sizedDataSets.offer(Pair.with(currentDataSet, currentMessage));
                        }
                    }

                } catch (JAXBException e) {
                    // A marshalling failure while sizing aborts the whole push before any part of
                    // it has been enqueued.
                    throw new XFIException("Fehler beim serialisieren der Daten", e);
                }

                // Diese Daten jetzt als Queue an den Sender weiterreichen
                synchronized (this) {
                    // en-Queuing
                    LoggerUtils.info(LOG,
                            "[pushUsedVehicleSales] companyCode:{0}, employeeId:{1}. Historienmeldung. Anzahl zu \u00fcbermittelnder "
                                    + "Splitt-Nachrichten: {2}",
                            companyCode, employeeId, sizedDataSets.size());

                    // Enqueuing runs under this instance's lock, the same lock sendTransferData
                    // holds, so no send runs while the parts of one history report are being
                    // queued. Each part gets count and current, for example three parts get 1/3,
                    // 2/3 and 3/3.
                    int countOfTransmissions = sizedDataSets.size();
                    int currentTransmission = 0;

                    while (!sizedDataSets.isEmpty()) {
                        currentTransmission++;

                        JSONObject historyInformation = new JSONObject();

                        historyInformation.put("count", countOfTransmissions);
                        historyInformation.put("current", currentTransmission);

                        Pair<List<DMSDataSet>, ProcessMessage> data = sizedDataSets.poll();

                        // One queue record per accepted part, in acceptance order; if
                        // processAndQueueData throws, the remaining parts are not queued while the
                        // earlier ones stay in the queue.
                        processAndQueueData(companyConfiguration, employeeId, processId, rawInputData.getId(),
                                data.getValue0(), data.getValue1(), historyInformation);
                    }
                }
            } else {
                // Non-history data becomes exactly one record; the message is built inside
                // processAndQueueData and no exchange information is stored.
                processAndQueueData(companyConfiguration, employeeId, processId, rawInputData.getId(), dataSet, null, null);
            }

        } catch (IOException e) {
            // An IOException escaping the copy and the steps after it is reported with the copy
            // message; DatabaseFileException gets its own text, and both are rethrown as
            // XFIException.
            throw new XFIException("Konnte die Datei zur lokalen Verarbeitung nicht kopieren", e);

        } catch (DatabaseFileException e) {
            throw new XFIException("Datei konnte nicht verarbeitet werden", e);

        } finally {
            // Temp-Datei wieder löschen!
            if (!isTestActivated()) {
                // In test mode the local DMS copy is left in the temp directory; otherwise it is
                // deleted even after a failure, and a failed deletion is only logged.
                try {
                    Files.delete(dmsImportFile);

                } catch (IOException e) {
                    LOG.error("Konnte die Datei " + dmsImportFile.toAbsolutePath().toString()
                            + " nach dessen Verarbeitung nicht l\u00f6schen", e);
                }
            }
        }
    }

    private void processAndQueueData(CompanyConfiguration companyConfiguration, int employeeId, int processId,
                                     int rawInputDatabaseId, List<DMSDataSet> dataSet, ProcessMessage processMessage,
                                     JSONObject historyExchangeInformation) throws XFIException {
        int companyCode = companyConfiguration.getFirma().getFirmenNr();

        // The queue record is created before anything else, so each later failure can be logged
        // against it with setParseErrorLog before the exception is rethrown.
        TransferData transferData =
                transferQueue.createNewTransferData(companyCode, processId, rawInputDatabaseId, employeeId, null, null);

        JSONObject exchangeInformation = null;
        // History counters are nested under a history key, for example
        // {"history":{"count":3,"current":2}}, which is the shape sendTransferData reads back.
        if (historyExchangeInformation != null) {
            exchangeInformation = new JSONObject();
            exchangeInformation.put("history", historyExchangeInformation);
        }

        // Document Builder
        try {
            if (processMessage == null) {
                // Daten aufbereiten
                processMessage = createBOD(companyConfiguration, dataSet);
            }

            StringWriter writer = new StringWriter();
            Marshaller marshaller = transportFactoryJAXBContextClassLoader.createMarshaller(false);
            marshaller.marshal(processMessage, writer);

            // These bytes are exactly what sendTransferData later loads and unmarshals, and their
            // length is stored alongside them as the file size.
            byte[] buf = writer.toString().getBytes("UTF-8");
            DatabaseFile parsedInputData = null;
            try {
                DatabaseFileBuilder databaseFileBuilder = this.databaseFileServer.createDatabaseFileBuilder();
                MetadataBuilder metadataBuilder = this.databaseFileServer.createMetadataBuilder();
                ByteArrayInputStream is = new ByteArrayInputStream(buf);

                // The message is stored as an outgoing XML file without an auto-delete period
                // being set here, unlike the raw trace file; its id is what the record is enqueued
                // with.
                parsedInputData = databaseFileBuilder
                        .from(is)
                        .setName("processMessage.xml")
                        .setCompanyCode(companyCode)
                        .setSize(buf.length)
                        .setMediaType("text/xml")
                        .setCreateBy(employeeId)
                        .setFileCreationTime(new Date())
                        .withMetadata(metadataBuilder
                                .setDirection(Metadata.Direction.Outgoing)
                                .setInterface(Interface.ID0425)
                                .setBrand(Brand.FORD)
                                .setProcessId(processId)
                                .withDescription("Durch JAXB interpretierte ProcessRetailDeliveryReporting-Daten")
                                .build())
                        .build();

            } catch (DatabaseFileException e) {
                transferQueue.setParseErrorLog(transferData,
                        "Daten konnten nicht in die DB gespeichert werden", e);

                throw new XFIException("Daten konnten nicht gespeichert werden", e);
            }

            // The exchange information is written to the record before enqueueWithData, so the
            // record already carries its history counters when it is queued.
            if (exchangeInformation != null) {
                transferQueue.updateExchangeInformation(transferData, exchangeInformation.toString());
            }

            // Record in die Datenbank schreiben
            transferQueue.enqueueWithData(transferData, parsedInputData.getId());

            LoggerUtils.debug(LOG,
                    "[pushUsedVehicleSales] Datei erfolgreich angenommen und f\u00fcr den n\u00e4chsten Versand "
                            + "vorgesehen");

        } catch (RuntimeException e) {
            // Runtime failures from building or storing the message are logged on the record and
            // turned into XFIException like the checked serialization errors below.
            transferQueue.setParseErrorLog(transferData, "Fehler beim Erstellen der Anfrage", e);
            throw new XFIException("Fehler beim Erstellen der Anfrage", e);

        } catch (JAXBException e) {
            transferQueue.setParseErrorLog(transferData, "Fehler beim serialisieren der Daten", e);
            throw new XFIException("Fehler beim serialisieren der Daten", e);

        } catch (UnsupportedEncodingException e) {
            transferQueue.setParseErrorLog(transferData, "Fehler beim serialisieren der Daten", e);
            throw new XFIException("Fehler beim serialisieren der Daten", e);
        }
    }

    /**
     * Überführt Daten aus dem DMS in das Format der Schnittstelle.
     */
    private ProcessMessage createBOD(CompanyConfiguration companyConfiguration, List<DMSDataSet> dataSet) {
        // Process Message
        ProcessRetailDeliveryReportingType processRetailDeliveryReporting = starstandardFactory
                .createProcessRetailDeliveryReportingType();
        // Each call builds one message with a single report whose data area holds one reporting
        // entry per data set; sender fields come from the company configuration plus fixed codes,
        // and the result is wrapped in content, payload and ProcessMessage for transport.
        processRetailDeliveryReporting.setReleaseID("5.10.2");

        processRetailDeliveryReporting.setSystemEnvironmentCode(getSystemEnvironmentCode());
        processRetailDeliveryReporting.setLanguageCode(LanguageEnumeratedType.DE_DE);

        // ApplicationArea | Sender
        ApplicationAreaType applicationArea = starstandardFactory.createApplicationAreaType();
        processRetailDeliveryReporting.setApplicationArea(applicationArea);

        SenderType sender = starstandardFactory.createSenderType();
        applicationArea.setSender(sender);

        DestinationType destination = starstandardFactory.createDestinationType();
        applicationArea.setDestination(destination);

        applicationArea.setCreationDateTime(XMLUtils.createXMLGregorianCalendar(new Date(), true, false));
        // Creation time and BOD id are fresh on every build; history parts reuse the message built
        // while sizing, so their id is generated only once.
        applicationArea.setBODID(createUnqualifiedIdentifier(UUID.randomUUID().toString()));

        // TaskID: "H" bei Historienmeldung, sonst "D"
        if (dataSet.get(0).getSales().isHistory()) {
            sender.setTaskID(createUnqualifiedIdentifier("H"));
        } else {
            sender.setTaskID(createUnqualifiedIdentifier("D"));
        }

        sender.setCreatorNameCode(createUnqualifiedText("DMSCO"));
        sender.setSenderNameCode(createUnqualifiedCode("XX"));
        // configChange rejects enabling UVS for a company without a dealer number, so a configured
        // company normally reaches this point with one set.
        sender.setDealerNumberID(createUnqualifiedIdentifier(companyConfiguration.getDealerNumber()));
        sender.setAreaNumber(createUnqualifiedText("1"));
        sender.setDealerCountryCode(CountryEnumeratedType.DEU);
        sender.setLanguageCode("de-DE");

        // The sender's system version is the short DMS version of the running server, so it
        // follows installed updates without configuration.
        sender.setSystemVersion(fordService.getServerContext().getSystemInformation().getDmsVersion().getShortVersion());
        // CPS-Code des DMS (fest vergeben)
        sender.setPartyID(createUnqualifiedIdentifier("CPS001"));

        // Daten
        ProcessRetailDeliveryReportingDataAreaType processRetailDeliveryReportingDataArea = starstandardFactory
                .createProcessRetailDeliveryReportingDataAreaType();
        processRetailDeliveryReporting.setProcessRetailDeliveryReportingDataArea(processRetailDeliveryReportingDataArea);

        ProcessType processType = oagisObjectFactory.createProcessType();
        processRetailDeliveryReportingDataArea.setProcess(processType);

        // ProcessType | ActionCriteria
        ActionCriteriaType actionCriteriaType = oagisObjectFactory.createActionCriteriaType();
        // One action criteria entry with one expression, value S and action code Add, applies to
        // every reporting entry in this message.
        processType.getActionCriteria().add(actionCriteriaType);

        ActionExpressionType actionExpressionType = oagisObjectFactory.createActionExpressionType();
        actionCriteriaType.getActionExpression().add(actionExpressionType);
        actionExpressionType.setValue("S");
        actionExpressionType.setActionCode("Add");

        // Daten eintragen
        for (DMSDataSet dmsDataSet : dataSet) {
            DMSHeader dmsHeaderSales = dmsDataSet.getSales();
            DMSCustomer dmsBuyer = dmsDataSet.getBuyer();
            DMSVehicleSold dmsVehicleSold = dmsDataSet.getVehicle();

            // Each data set becomes its own reporting entry with exactly one vehicle line item, so
            // the number of entries equals the number of data sets.
            RetailDeliveryReportingType retailDeliveryReportingType = starstandardFactory.createRetailDeliveryReportingType();
            processRetailDeliveryReportingDataArea.getRetailDeliveryReporting().add(retailDeliveryReportingType);

            // RetailDeliveryReporting | RetailDeliveryReportingHeader | RetailDeliveryReportingHeaderType (optional)
            RetailDeliveryReportingHeaderType retailDeliveryReportingHeaderType = starstandardFactory
                    .createRetailDeliveryReportingHeaderType();
            retailDeliveryReportingType.setRetailDeliveryReportingHeader(retailDeliveryReportingHeaderType);

            // DocumentDateTime | DocumentIdentificationGroup | DocumentIdentification: Identifikation einer Verkaufstransaktion.
            retailDeliveryReportingHeaderType.setDocumentDateTime(XMLUtils.createXMLGregorianCalendar(new Date(), true, false));
            DocumentIdentificationGroupType documentIdentificationGroupType = starstandardFactory
                    .createDocumentIdentificationGroupType();
            retailDeliveryReportingHeaderType.setDocumentIdentificationGroup(documentIdentificationGroupType);

            DocumentIdentificationType documentIdentificationType = starstandardFactory
                    .createDocumentIdentificationType();
            documentIdentificationGroupType.setDocumentIdentification(documentIdentificationType);
            // The document date is the time of building while the sales date below comes from the
            // DMS; the DMS document id identifies the sale.
            documentIdentificationType.setDocumentID(createUnqualifiedIdentifier("" + dmsHeaderSales.getDocumentId()));

            // SalesDate
            retailDeliveryReportingHeaderType.setSalesDate(XMLUtils.createXMLGregorianCalendar(dmsHeaderSales.getSalesDate(), false, false));
            // SaleCategory[CSD]String
            retailDeliveryReportingHeaderType.setSaleCategoryString(dmsHeaderSales.getSaleCategoryString());

            // SalesPersonParty | PartyABIEType[] (optional)
            PartyABIEType partyABIEType = starstandardFactory.createPartyABIEType();
            // A sales person party and person are always added; when neither id below is present,
            // the person is sent without any ID.
            retailDeliveryReportingHeaderType.getSalesPersonParty().add(partyABIEType);

            // SpecifiedPerson | PersonType (optional)
            PersonType personType = starstandardFactory.createPersonType();
            partyABIEType.setSpecifiedPerson(personType);

            // ID[] | IdentifierType[] (optional)
            if (dmsHeaderSales.getSpecifiedPersonId() != null) {
                IdentifierType id = createUnqualifiedIdentifier(dmsHeaderSales.getSpecifiedPersonId());
                id.setSchemeID("local");
                personType.getID().add(id);
            }
            // A second ID tagged with scheme STARS is added when present, so the person carries
            // zero, one or two IDs, each distinguishable by its scheme.
            if (dmsHeaderSales.getStarsId() != null) {
                IdentifierType id = createUnqualifiedIdentifier(dmsHeaderSales.getStarsId());
                id.setSchemeID("STARS");
                personType.getID().add(id);
            }

            // BuyerParty | PartyABIEType[] (required)
            partyABIEType = starstandardFactory.createPartyABIEType();
            retailDeliveryReportingHeaderType.getBuyerParty().add(partyABIEType);
            // The buyer party is filled by the base class from the DMS customer bean; it is the
            // only buyer party per entry.
            copyCustomerBeanToParty(dmsBuyer, partyABIEType);

            // SoldFinance | SoldFinanceType (optional)
            SoldFinanceType soldFinanceType = starstandardFactory.createSoldFinanceType();
            // Finance and financing elements are always created, with the finance type string
            // taken as the DMS delivers it.
            retailDeliveryReportingHeaderType.setSoldFinance(soldFinanceType);

            // Financing | FinancingABIEType (optional)
            FinancingABIEType financingABIEType = starstandardFactory.createFinancingABIEType();
            soldFinanceType.setFinancing(financingABIEType);

            // FinanceTypeString
            financingABIEType.setFinanceTypeString(dmsHeaderSales.getFinanceTypeString());

            // RetailDeliveryReporting | RetailDeliveryReportingVehicleLineItem[] (required)
            RetailDeliveryReportingVehicleLineItemType retailDeliveryReportingVehicleLineItemType = starstandardFactory
                    .createRetailDeliveryReportingVehicleLineItemType();
            retailDeliveryReportingType.getRetailDeliveryReportingVehicleLineItem().add(retailDeliveryReportingVehicleLineItemType);

            // Vehicle | VehicleABIEType (required)
            VehicleABIEType vehicle = starstandardFactory.createVehicleABIEType();
            retailDeliveryReportingVehicleLineItemType.setVehicle(vehicle);

            // Vehicle | VehicleNote[] | UnqualifiedTextType[] (optional)
            vehicle.getVehicleNote().add(createUnqualifiedText(dmsVehicleSold.getText()));

            // Vehicle | VehicleID | IdentifierType (required)
            vehicle.setVehicleID(createUnqualifiedIdentifier(dmsVehicleSold.getVin()));

            // DeliveryDistanceMeasure | LengthMeasureType (required)
            LengthMeasureType lengthMeasureType = qualifiedObjectFactory.createLengthMeasureType();
            retailDeliveryReportingVehicleLineItemType.setDeliveryDistanceMeasure(lengthMeasureType);

            // The odometer reading is sent as delivery distance and only the unit follows the
            // flag, with no conversion: a reading of 12000 with isTachoKilometer false goes out as
            // 12000 miles.
            lengthMeasureType.setValue(BigDecimal.valueOf(dmsVehicleSold.getTachostand()));
            lengthMeasureType.setUnitCode(
                    dmsVehicleSold.isTachoKilometer() ? LengthUnitsContentType.KILOMETER : LengthUnitsContentType.MILE);

            // Saletype | SaleTypeDescription | UnqualifiedTextType (optional)
            retailDeliveryReportingVehicleLineItemType.setSaleTypeDescription(createUnqualifiedText(dmsVehicleSold.getArt()));
        }

        // Transport
        ProcessRetailDeliveryReportingContent content = transportFactory.createProcessRetailDeliveryReportingContent();
        // The payload gets exactly one content element, which is the count sendTransferData later
        // insists on.
        content.setProcessRetailDeliveryReporting(processRetailDeliveryReporting);

        ProcessRetailDeliveryReportingPayload payload = transportFactory.createProcessRetailDeliveryReportingPayload();
        payload.getContent().add(content);

        ProcessMessage processMessage = transportFactory.createProcessMessage();
        processMessage.setPayload(payload);

        return processMessage;
    }

    public static void main(String[] args) throws Exception {
        File file = new File("/home/devuser/Downloads/tmp2.xml");
        Unmarshaller unmarshaller = JAXBContextLoader.newInstance(transportFactory.getClass()).createUnmarshaller();

        System.out.println(unmarshaller.unmarshal(file).getClass());
    }

    // -------------------------------------------------------------------------

    @Override
    protected ImportTransferDataResult importTransferData(TransferData transferData) throws XFIException {
        // UVS only sends data, so any import request is logged and answered with OTHERERROR.
        LOG.error("F\u00fcr UsedVehicleSales gibt es keine Einzuspielenden Daten");

        return ImportTransferDataResult.CreateResult(
                ImportTransferDataResult.ImportResult.OTHERERROR,
                "F\u00fcr UsedVehicleSales gibt es keine Einzuspielenden Daten");
    }

    @Override
    protected synchronized SendTransferDataResult sendTransferData(TransferData transferData) throws XFIException {
        // Runs under the instance lock shared with getProcessPort, startTestCase and the history
        // enqueue block, so the per-call headers set on the shared port belong to this send until
        // it returns.
        CompanyConfiguration companyConfiguration = fordService.getCompanyConfiguration(transferData.getCompanyNumber());
        // Exchange Information auswerten
        JSONObject exchangeInformation = null;
        // Records stored without exchange information count as ordinary reports; only a history
        // key switches on history logging and the completion message.
        if (transferData.getExchangeInformation() != null) {
            exchangeInformation = new JSONObject(transferData.getExchangeInformation());
        } else {
            exchangeInformation = new JSONObject();
        }

        boolean isHistory = false;
        int historyCountOfTransmissions = 0;
        int historyCurrentTransmission = 0;

        if (exchangeInformation.has("history")) {
            isHistory = true;

            // History-Information auswerten
            JSONObject historyInformation = exchangeInformation.getJSONObject("history");

            // The counters are read back as processAndQueueData stored them, count being the total
            // number of parts and current the position of this one.
            historyCountOfTransmissions = JSONUtils.getIntOrNull(historyInformation, "count");
            historyCurrentTransmission = JSONUtils.getIntOrNull(historyInformation, "current");
        }

        try {
            // Im Test-System ohne aktivierten Test-Modus wird nichts gesendet
            if (Environment.IS_TEST_ENVIRONMENT && !isTestActivated()) {
                LOG.warn("Daten\u00fcbergabe in ein Test-System ohne aktivierten Test-Modus. "
                        + "Best\u00e4tige den Versand, aber f\u00fchre keine Kommunikiation aus");
                // The record is reported as an ordinary success, exactly as after a real send,
                // although nothing was transmitted.
                return SendTransferDataResult.EmptyOkResult;
            }

            // The company is checked again at send time against the current configuration; a
            // missing or disabled company yields OTHERERROR instead of an exception.
            if (companyConfiguration == null) {
                LoggerUtils.error(LOG,
                        "[sendTransferData] companyCode:{0}, employeeId:{1}. Fehler beim Senden der Daten: "
                                + "Die angegebene Firma existiert nicht", transferData.getCompanyNumber(),
                        transferData.getCreateBy());

                return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.OTHERERROR,
                        "Die angegebene Firma existiert nicht");

            } else if (!companyConfiguration.isUsedVehicleSalesEnabled()) {
                LoggerUtils.error(LOG,
                        "[sendTransferData] companyCode:{0}, employeeId:{1}. Fehler beim Senden der Daten: F\u00fcr die angegeben "
                                + "Firma ist die Schnittstelle UsedVehicleSales deaktiviert", transferData.getCompanyNumber(),
                        transferData.getCreateBy());

                return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.OTHERERROR,
                        "F\u00fcr die angegeben Firma ist die Schnittstelle UsedVehicleSales deaktiviert");
            }

            int fileId = transferData.getDataFileId();
            // The file id is the one processAndQueueData passed to enqueueWithData, so the stored
            // bytes are sent unchanged apart from the content id set below.
            DatabaseFile dbFile = this.databaseFileServer.loadFile(fileId);

            Unmarshaller unmarshaller = transportFactoryJAXBContextClassLoader.createUnmarshaller();
            ProcessMessage processMessage = (ProcessMessage) unmarshaller.unmarshal(dbFile.getInputStream());
            ProcessRetailDeliveryReportingPayload payload = processMessage.getPayload();

            // createBOD always puts exactly one content element into the payload; any other count
            // throws XFIException, which is not converted into a result here.
            if (payload.getContent().size() != 1) {
                throw new XFIException("Im 'payload' der ProcessMessage darf immer nur exakt ein Element enhalten sein. "
                        + "Hier sind es jedoch " + payload.getContent().size() + " Elemente!");
            }

            ProcessRetailDeliveryReportingContent content = payload.getContent().get(0);
            // The content gets the id star, and the manifest below references this same content
            // object through setContentID, linking payload and manifest.
            String contentId = "star";
            content.setId(contentId);

            if (isHistory) {
                LoggerUtils.info(LOG,
                        "[sendTransferData - companyCode:{0}, employeeId:{1}] \u00dcbermittle UVS-Daten an Ford "
                                + "(Historienmeldung {2}/{3})",
                        transferData.getCompanyNumber(), transferData.getCreateBy(),
                        historyCurrentTransmission, historyCountOfTransmissions);

            } else {
                LoggerUtils.info(LOG,
                        "[sendTransferData - companyCode:{0}, employeeId:{1}] \u00dcbermittle UVS-Daten an Ford",
                        transferData.getCompanyNumber(), transferData.getCreateBy());
            }

            // The port is shared by all companies; this call stamps the addressing target and this
            // company's site code onto it before the send.
            StarTransportPortTypes port = getProcessPort(companyConfiguration);

            PayloadManifest payloadManifest = transportFactory.createPayloadManifest();

            // One manifest entry describes the single content element with namespace, element name
            // and version.
            Manifest manifest = transportFactory.createManifest();
            payloadManifest.getManifest().add(manifest);
            manifest.setContentID(content);
            manifest.setNamespaceURI("http://www.starstandard.org/STAR/5");
            manifest.setElement("ProcessRetailDeliveryReportingWebService");
            manifest.setVersion("5.10.2");

            // A trace handler is attached for this send so the outgoing data is recorded under the
            // record's company, interface and process id.
            attachTraceHandler(XFIInterface.UVS, port, companyConfiguration.getFirma().getFirmenNr(), Interface.ID0425,
                    transferData.getProcessId(), "Gesendete UVS-Daten");

            // The holders receive the acknowledgement and the returned manifest; neither is
            // inspected after the call.
            Holder<AcknowledgeRetailDeliveryReportingPayload> acknowledgeHolder = new Holder<>();
            Holder<PayloadManifest> manifestHolder = new Holder<>();

            try {
                // Nachricht senden und Antwort entgegennehmen
                port.processMessage(
                        payload,
                        payloadManifest,
                        acknowledgeHolder,
                        manifestHolder
                );

                // The completion message appears only when the part sent is the last one, for
                // example 3/3.
                if (isHistory && (historyCurrentTransmission == historyCountOfTransmissions)) {
                    LoggerUtils.info(LOG,
                            "[sendTransferData - companyCode:{0}, employeeId:{1}] Abschluss der Historienmeldung. "
                                    + "Alle Daten wurden erfolgreich \u00fcbermittelt",
                            transferData.getCompanyNumber(), transferData.getCreateBy());
                }

            } catch (WebServiceException e) {
                // Known temporary problems yield TEMPFAIL with the helper's message; every other
                // WebServiceException falls through to a non-retryable error result whose message
                // says the data will not be sent again.
                String temporaryProblemMessage = handleWellKnownTemporarlyProblems(LOG, "sendTransferData",
                        companyConfiguration.getFirma().getFirmenNr(), transferData.getCreateBy(), e);

                if (temporaryProblemMessage != null) {
                    return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.TEMPFAIL,
                            temporaryProblemMessage, e);
                }

                String message = "Fehler w\u00e4hrend des Sendevorgangs. Ausnahme '" + e.getLocalizedMessage()
                        + "'. Die Daten werden nicht erneut gesendet!";

                // For SOAP faults the fault code, fault string and detail are appended; each
                // detail child adds one tab-indented line, and without a detail a single dash is
                // shown.
                if (e instanceof SOAPFaultException) {
                    SOAPFaultException soapFault = (SOAPFaultException) e;
                    SOAPFault fault = soapFault.getFault();

                    if (fault != null) {
                        String faultDetails = "-";
                        if (fault.hasDetail()) {
                            faultDetails = "";
                            Detail d = fault.getDetail();
                            for (Iterator<?> iter = d.getChildElements(); iter.hasNext(); ) {
                                faultDetails += "\n\t- " + iter.next().toString();
                            }
                        }

                        String faultInfos = "Fault-Code: " + fault.getFaultCode() + "\nFault-String: "
                                + fault.getFaultString() + "\nFault-Details: " + faultDetails;
                        message += "\n\nFault-Infos\n" + faultInfos;
                    }
                }

                LoggerUtils.error(LOG, e, "[sendTransferData - Firma:{0}] {1}",
                        companyConfiguration.getFirma().getFirmenNr(), message);

                return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.FORDERROR, message, e);
            }

            // Reaching this line means processMessage returned without throwing; that alone counts
            // as a successful send.
            return SendTransferDataResult.EmptyOkResult;

        } catch (DatabaseFileException | JAXBException e) {
            // Loading or unmarshalling the stored file fails permanently with OTHERERROR.
            LOG.error("Fehler beim Einladen der Datei aus der Datenbank", e);

            return SendTransferDataResult.CreateResult(
                    SendTransferDataResult.SendResult.OTHERERROR,
                    "Fehler beim Einladen der Datei aus der Datenbank", e);

        } catch (SOAPException e) {
            // SOAPException while obtaining the port is answered with TEMPFAIL.
            LOG.error("Fehler beim Beziehen des ProcessPorts", e);

            return SendTransferDataResult.CreateResult(
                    SendTransferDataResult.SendResult.TEMPFAIL,
                    "Fehler beim Beziehen des ProcessPorts", e);
        }
    }

    /**
     * Creates the port once with WS-Addressing and verbose pretty-printed CXF message logging,
     * picks the endpoint from the test flag at that moment, applies the client defaults and caches
     * it. Every call, including the first, then resets the addressing target and appends the
     * company's site code header.
     */
    private synchronized StarTransportPortTypes getProcessPort(CompanyConfiguration companyConfiguration)
            throws SOAPException {
        StarTransportPortTypes processPort = this.processPort;

        // The local variable is written to the field only after full configuration, so if creation
        // throws the field stays null and the next call tries again.
        if (processPort == null) {
            LoggingFeature loggingFeature = new LoggingFeature();
            loggingFeature.setPrettyLogging(true);
            loggingFeature.setVerbose(true);
            loggingFeature.setLogMultipart(true);

            ProcessRetailDeliveryReportingWebService service = null;
            service = new ProcessRetailDeliveryReportingWebService();
            processPort = service.getProcessRetailDeliveryReportingStarTransport(new WSAddressingFeature(), loggingFeature);

            // The endpoint is fixed when the port is created; later mode switches reach it only
            // through startTestCase and stopTestCase.
            if (isTestActivated()) {
                // ändere Endpunkt falls gewünscht (Im Test- Modus)
                String endpoint = System.getProperty("ford.uvs.url", "https://b2dgwqa.ford.com/5027/StarTransport2");
                if (isMotiveRetailTest()) {
                    endpoint = System.getProperty("ford.uvs.url", "https://exchange-staging.motiveintegrator.com/mockservice/ford/fmc-5-1/uvs");
                }
                LOG.warn("Testumgebung: Setze Endpunkt auf " + endpoint);
                ((BindingProvider) processPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
            } else {
                ((BindingProvider) processPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                        System.getProperty("ford.uvs.url", "https://b2dgw.ford.com/5027/StarTransport2"));
            }

            // Client defaults from the base class are applied once, right after creation and
            // before the port is cached.
            configureClientWithDefaults(processPort);

            this.processPort = processPort;
        }

        // Reapplied on every call even for the cached port, so the target does not depend on
        // whatever earlier calls left on it.
        reconfigureAdressing(processPort, ADRESSING_TO);

        // Die SiteCodes werden pro Aufruf gesetzt, versuche sie nicht zu merken...
        appendSiteCodeHeader(processPort, companyConfiguration.getSiteCode());

        return processPort;
    }
}
