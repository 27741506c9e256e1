/*
 * Bundles a group of interface sub-services into one dynamic service. start builds each context
 * and adds it to subServices, brings the service's database tables to the current schema version,
 * registers a communication service, starts every sub-service in list order, renames an old export
 * directory and schedules a cron job. shutdown undoes this and sets the context fields back to
 * null, so the getters only return contexts between start and shutdown. Configuration changes are
 * checked per company here and then passed on to every sub-service, and per-company settings are
 * read into CompanyConfiguration objects. Two generic servlet methods switch one of four XFI
 * sub-services into or out of a test scenario.
 */
package de.pridanex.core.service.manufacturer.ford;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.auth.BearerTokenRequestor;
import de.pridanex.core.auth.MicrosoftAzureBearerTokenRequestor;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.dcdshub.DCDSHubContext;
import de.pridanex.core.service.manufacturer.ford.ecat.EcatContext;
import de.pridanex.core.service.manufacturer.ford.fhdsales.FHDSalesContext;
import de.pridanex.core.service.manufacturer.ford.fordstar.lds.LDSContext;
import de.pridanex.core.service.manufacturer.ford.fordstar.lds.LDSException;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSContext;
import de.pridanex.core.service.manufacturer.ford.fordstar.vmi.VMIContext;
import de.pridanex.core.service.manufacturer.ford.fsa.FSAContext;
import de.pridanex.core.service.manufacturer.ford.osb.OSBContext;
import de.pridanex.core.service.manufacturer.ford.voi.VOIContext;
import de.pridanex.core.service.manufacturer.ford.xfi.AbstractXFIService;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIException;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIInterface;
import de.pridanex.core.service.manufacturer.ford.xfi.cu.CustomerUpdateContext;
import de.pridanex.core.service.manufacturer.ford.xfi.otc.OverTheCounterContext;
import de.pridanex.core.service.manufacturer.ford.xfi.ro.RepairOrderContext;
import de.pridanex.core.service.manufacturer.ford.xfi.uvs.UsedVehicleSalesContext;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.Utils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.bravania.shared.db.DatabaseException;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.manufacturer.ford.ConfigurationParameter;
import de.bravania.shared.service.manufacturer.ford.xfi.EvaluationType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hauptdienst für alle integrierten Ford Schnittstellen.
 */
public class FordService extends AbstractDynamicService implements ConfigurationParameter, GenericServlet {

    /** Vorherige Package-Name */
    public static final String OLD_FORD_PACKAGE = "de.pridanex.plugin.ford";

    /**
     * Holds 180 days as a long; the value has no meaning attached in this class itself.
     */
    public static final long AUTO_DELETE_OFFSET_DAYS_NORMAL_FILES = 180L;

    /**
     * Shared formatter instances for the patterns named in each field; being static, every caller
     * in the program uses the same object.
     */
    public static final SimpleDateFormat dateFormat_DefaultTime = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat dateFormat_ShortTime = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat dateFormat_DefaultFullDateWithTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static final SimpleDateFormat dateFormat_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat dateFormat_yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * The SS part is milliseconds with a minimum width of two, so 5 ms prints as 05 but 123 ms
     * prints as 123; the resulting string length therefore varies between 16 and 17 characters.
     */
    public static final SimpleDateFormat dateFormat_yyyyMMddHHmmssSS = new SimpleDateFormat("yyyyMMddHHmmssSS");
    public static final SimpleDateFormat dateFormat_yyyy_MM_dd_HH_mm_ss_SS = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SS");

    /**
     * Property key under which databaseCheck stores the installed schema version, namespaced by
     * the service id M012.
     */
    private static final String CONFIG_DATABASE_VERSION = "db_version";
    /**
     * Target schema version; databaseUpgrade loads one script per step up to this number, so
     * raising it to N needs an upgrade_tables_(N-1)_N.sql resource next to the others.
     */
    private static final int DATABASE_VERSION = 16; // Bei jedem Schemawechsel >>INKREMENTIEREN<<

    private static final Logger LOG = LoggerFactory.getLogger(FordService.class);

    /*
     * Services
     */
    private FSAContext fsaContext;
    /**
     * The context fields are set in start and reset to null in shutdown, so the getters below
     * return null before start and after shutdown.
     */
    private EcatContext ecatContext;
    private LDSContext ldsContext;
    private VMIContext vmiContext;
    private OWSContext owsContext;
    private UsedVehicleSalesContext usedVehicleSalesContext;
    private CustomerUpdateContext customerUpdateContext;
    private OverTheCounterContext otcContext;
    private RepairOrderContext roContext;
    private VOIContext voiContext;
    private OSBContext osbContext;
    private FHDSalesContext fhdsSalesContext;
    private DCDSHubContext dcdsHubContext;

    /**
     * Replaces every occurrence of the literal token {firma} with the company number, e.g.
     * "x/{firma}/y" with 7 gives "x/7/y"; strings without the token come back unchanged.
     */
    public static String paramReplaceFirma(String param, int firma) {
        return param.replace("{firma}", "" + firma);
    }

    /**
     * Uses the same {firma} token as paramReplaceFirma but fills in a dealer number string instead
     * of a company number.
     */
    public static String paramReplaceDealer(String param, String dealerNumber) {
        return param.replace("{firma}", dealerNumber);
    }

    /**
     * Wraps the placeholder name in braces before replacing, so placeholder "dealer" with value
     * "A1" turns every "{dealer}" into "A1".
     */
    public static String paramReplacePlaceholder(String param, String placeholder, String value) {
        return param.replace("{" + placeholder + "}", value);
    }

    /**
     * Delegates to the int overload with the company's number, so firma must not be null.
     */
    public static String paramReplaceFirma(String param, Firma firma) {
        return paramReplaceFirma(param, firma.getFirmenNr());
    }

    /**
     * Enthält alle Sub-Services
     */
    private List<DynamicSubService> subServices = new ArrayList<>();

    /**
     * Kommunikationsdienst
     */
    private FordCommService commService;
    /**
     * Created lazily by requestDebugDirectory and cached; reads and writes go through that
     * synchronized method.
     */
    private File debugDirectory = null;
    /**
     * Checked at the top of shutdown; while it is true, shutdown returns without removing services
     * or clearing fields.
     */
    private boolean ignoreStart;

    /**
     * One token requestor per environment, built in the constructor and handed out unchanged by
     * the two getters below.
     */
    private BearerTokenRequestor liveBearerTokenRequestor;
    private BearerTokenRequestor qaBearerTokenRequestor;

    /*
     * Konstruktor
     */

    public FordService() {
        // The id M012 passed here is the same namespace databaseCheck uses to read and write the
        // schema version property.
        super("M012", "Schnittstellenpaket Ford");
        liveBearerTokenRequestor = new MicrosoftAzureBearerTokenRequestor("<TENANT_ID>",
                "<LIVE_SCOPE_APP_ID>/.default", "<LIVE_CLIENT_ID>",
                "<LIVE_CLIENT_SECRET>");
        qaBearerTokenRequestor = new MicrosoftAzureBearerTokenRequestor("<TENANT_ID>",
                "<QA_SCOPE_APP_ID>/.default", "<QA_CLIENT_ID>",
                "<QA_CLIENT_SECRET>");
    }

    /*
     * Methoden
     */

    @Override
    public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
        return ConfigurationParameter.class;
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // Checks each company's dealer-number entry; the loop leaves entry pointing at the last
        // company's entry, but it is reassigned below before any further use.
        List<Firma> firmen = serverContext.getDmsEngine().getFirmen();

        ConfigurationChangeEntry entry = null;

        // A valid dealer number is DEU followed by exactly five letters or digits, e.g. DEU12A4B
        // matches while DEU1234 (four characters) or deu12A4B (lower-case prefix) fail.
        Pattern p = Pattern.compile("DEU[a-zA-Z0-9]{5}");
        for (Firma f : firmen) {
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
            String dealerNumber = entry.getNewValue().getString();

            // An invalid value marks only this company's entry as an error and moves on, so one
            // bad company does not stop validation of the others.
            if (dealerNumber != null) {
                if (!p.matcher(dealerNumber).matches()) {
                    entry.setTestResult(Result.Error, "Der Inhalt der DealerNummer muss dem Format 'DEU[xxxxx]' entsprechen");
                    continue;
                }

                entry.setTestResult(Result.Ok);
                continue;
            }

            // Er ist null - entweder wurde er auf null gesetzt
            // oder es gab diesen Parameter vorher nicht
            entry.setTestResult(Result.Ok);
        }

        // The callcenter flag is applied only when isTest is false; a test run leaves the file
        // system and settings untouched and just reports the entry as Ok.
        entry = event.getConfigurationChangeEntry("wuerth-callcenter.enable");
        if (!isTest) {
            if (entry.getNewValue().getBoolean()) {
                Path exportPath = serverContext.getDmsEngine().getTransferInterfacesPath().resolve("ford-wuerth-nachkontakt");
                Path exportPathService = exportPath.resolve("service");
                Path exportPathVerkauf = exportPath.resolve("verkauf");

                // The service and verkauf subdirectories are created separately; a failure on
                // either logs and returns, which also skips the Ok result below and the forwarding
                // to the sub-services.
                try {
                    Files.createDirectories(exportPathService);
                }
                catch (IOException e) {
                    LOG.error(String.format("Fehler bei der Anlage des Verzeichnisses '%s'. Abbruch", exportPathService.toAbsolutePath().toString()));
                    // Ausnahme nicht einfach ignorieren - dass muss funktionieren
                    return;
                }

                try {
                    Files.createDirectories(exportPathVerkauf);
                }
                catch (IOException e) {
                    LOG.error(String.format("Fehler bei der Anlage des Verzeichnisses '%s'. Abbruch", exportPathVerkauf.toAbsolutePath().toString()));
                    // Ausnahme nicht einfach ignorieren - dass muss funktionieren
                    return;
                }
            }
            else {
                // Disabling removes the stored setting and deletes the whole export directory,
                // including both subdirectories and any files in them.
                settings.delete("wuerth-callcenter.enable");
                Path exportPath = serverContext.getDmsEngine().getTransferInterfacesPath().resolve("ford-wuerth-nachkontakt");

                FileUtils.delete(exportPath.toFile());
            }
        }

        event.getConfigurationChangeEntry("wuerth-callcenter.enable").setTestResult(Result.Ok);

        // Sub-services see the change only after this class has handled its own keys, and in the
        // same order they were added in start.
        for (DynamicSubService subService : subServices) {
            subService.configChange(event, isTest);
        }
    }

    /**
     * Synchronized so that concurrent first calls create and assign the debug directory only once;
     * later calls return the cached File without touching the file system.
     */
    public synchronized File requestDebugDirectory() {
        if (debugDirectory == null) {
            debugDirectory = new File(serviceContext.getWorkDirectory(), "debug");
            debugDirectory.mkdirs();
        }

        return debugDirectory;
    }

    public BearerTokenRequestor getLiveBearerTokenRequestor() {
        return liveBearerTokenRequestor;
    }

    public BearerTokenRequestor getQaBearerTokenRequestor() {
        return qaBearerTokenRequestor;
    }

    /**
     * Order matters: contexts must exist and be in subServices before databaseCheck, registration
     * and the start loop, and each later step relies on subServices being filled.
     */
    @Override
    public void start() throws ServiceException {
        // An LDSException from any constructor in this block aborts start as a ServiceException;
        // contexts already added before it stay in subServices.
        try {
            fsaContext = new FSAContext(this);
            subServices.add(fsaContext);

            ecatContext = new EcatContext(this);
            subServices.add(ecatContext);

            ldsContext = new LDSContext(this);
            subServices.add(ldsContext);

            vmiContext = new VMIContext(this);
            subServices.add(vmiContext);

            owsContext = new OWSContext(this);
            subServices.add(owsContext);

            usedVehicleSalesContext = new UsedVehicleSalesContext(this);
            subServices.add(usedVehicleSalesContext);

            customerUpdateContext = new CustomerUpdateContext(this);
            subServices.add(customerUpdateContext);

            otcContext = new OverTheCounterContext(this);
            subServices.add(otcContext);

            roContext = new RepairOrderContext(this);
            subServices.add(roContext);

            voiContext = new VOIContext(this);
            subServices.add(voiContext);

            osbContext = new OSBContext(this);
            subServices.add(osbContext);

            fhdsSalesContext = new FHDSalesContext(this);
            subServices.add(fhdsSalesContext);

            dcdsHubContext = new DCDSHubContext(this);
            subServices.add(dcdsHubContext);

        }
        catch (LDSException e) {
            throw new ServiceException(e);
        }

        // pruefe ob Tabellen existieren, falls nein erzeuge diese
        try {
            databaseCheck();
        }
        catch (DatabaseException e) {
            LOG.error("Es gab einen Fehler beim Aktualisieren der Ford-Tabellen: " + e.getLocalizedMessage(), e);
            // normale Vorgehensweise nicht aufhalten
        }

        commService = new FordCommService(this);
        serverContext.getClientEngine().addService(commService);

        // Each sub-service is started in the order added; a ServiceException from one is logged
        // and the loop continues with the next.
        for (DynamicSubService subService : subServices) {
            try {
                subService.start();
            }
            catch (ServiceException e) {
                LOG.error(String.format("Es gab einen Fehler beim Starten des Sub-Service '%s'", subService.getClass()), e);
                // Weitermachen, auch wenn die Services ggf. nicht oder falsch arbeiten können
            }
        }

        // Moves the export directory from its old name with an umlaut to the transliterated name
        // used by configChange, so both code paths agree on one location.
        try {
            // Umbenennung des Integrationsverzeichnis von "ford-würth-nachkontakt" zu "ford-wuerth-nachkontakt"
            Path exportPathOld = serverContext.getDmsEngine().getTransferInterfacesPath().resolve("ford-w\u00fcrth-nachkontakt");
            Path exportPathNew = serverContext.getDmsEngine().getTransferInterfacesPath().resolve("ford-wuerth-nachkontakt");

            if (Files.exists(exportPathOld)) {
                // If only the old directory exists it is moved; if the move fails it is deleted
                // instead, and if both exist the old one is deleted without merging its contents.
                if (!Files.exists(exportPathNew)) {
                    LOG.info(String.format("Umbenennung des existierenden Pfads '%s' nach '%s'", serverContext.getDmsEngine().getBasePath().relativize(exportPathOld).toString(),
                            serverContext.getDmsEngine().getBasePath().relativize(exportPathNew).toString()));
                    try {
                        // Das Verzeichnis ist noch vom alten Namen
                        Files.move(exportPathOld, exportPathNew);
                    }
                    catch (IOException e) {
                        LOG.error("Konnte den Pfad nicht umbenennen. Der Pfad muss entfernt werden");
                        FileUtils.delete(exportPathOld.toFile());
                    }
                }
                else {
                    // Der alte Pfad wird geloescht
                    LOG.warn(String.format("Der alte Pfad '%s' existiert noch, w\u00e4hrend es den neuen Pfad '%s' bereits gibt. L\u00f6sche den alten Pfad",
                            serverContext.getDmsEngine().getBasePath().relativize(exportPathOld).toString(),
                            serverContext.getDmsEngine().getBasePath().relativize(exportPathNew).toString()));
                    FileUtils.delete(exportPathOld.toFile());
                }
            }

            // CronJob zur Ablage der Protokolldatensaetze im Zielverzeichnis
            serverContext.getCronEngine().addQuarzCronJobFlex(WuerthCallcenterCronJob.class, "0 0 22 ? * MON-SAT");
        }
        catch (SchedulerException e) {
            LOG.error("Feher beim Einstellen des WuerthCallcenterCronJob", e);
            // Trotzdem weitermachen
        }

        // Registers this object as the generic server message receiver; shutdown removes it under
        // the same key.
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::XFI", this);
    }

    /**
     * Builds one JSON object keyed by each sub-service id, holding that sub-service's connect
     * condition, so the client receives all conditions in a single response.
     */
    @Override
    public JSONObject clientConnectServiceCondition(ClientSession clientSession) {
        // Wir holen die Informationen der Sub-Services
        JSONObject loginCondition = new JSONObject();

        for (DynamicSubService subService : subServices) {
            JSONUtils.putValueOrNull(loginCondition, subService.getSubServiceId(), subService.clientConnectServiceCondition(clientSession));
        }

        return loginCondition;
    }

    /**
     * Same shape as clientConnectServiceCondition, but each value comes from the sub-service's
     * login condition for the given login session.
     */
    @Override
    public JSONObject clientLoginServiceCondition(LoginSession loginSession) {
        JSONObject loginCondition = new JSONObject();

        for (DynamicSubService subService : subServices) {
            JSONUtils.putValueOrNull(loginCondition, subService.getSubServiceId(), subService.clientLoginServiceCondition(loginSession));
        }

        return loginCondition;
    }

    /**
     * Dispatches on the method name; only the two test-scenario methods are handled and any other
     * name raises a GenericException.
     */
    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        JSONObject params = parameter.getRequestParameter();
        ClientSession clientSession = parameter.getClientSession();
        LoginSession loginSession = parameter.getLoginSession();

        switch (method) {
            // Schaltet auf ein Test-Szenario der XFI Schnittstelle um
        case "startTestCaseSzenario":
            return startXFITestCaseSzenario(params, clientSession, loginSession);

            // Schaltet vom Test-Betrieb im Live-Betrieb
        case "stopTestCaseSzenario":
            return stopXFITestCaseSzenario(params, clientSession, loginSession);
        default:
            throw new GenericException("Unbekannte Funktion " + method);
        }
    }

    /**
     * Tears down in reverse of start: unregister the comm service, shut down each sub-service in
     * list order, drop the context references, then clear subServices so a later start does not
     * add duplicates.
     */
    @Override
    public void shutdown() {
        if (ignoreStart) {
            return;
        }

        serverContext.getClientEngine().removeService(commService);

        for (DynamicSubService subServce : subServices) {
            subServce.shutdown();
        }

        fsaContext = null;
        ecatContext = null;
        ldsContext = null;
        vmiContext = null;
        owsContext = null;
        usedVehicleSalesContext = null;
        customerUpdateContext = null;
        otcContext = null;
        roContext = null;
        voiContext = null;
        osbContext = null;
        fhdsSalesContext = null;
        dcdsHubContext = null;

        subServices.clear();

        serverContext.getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::XFI");
    }

    public FSAContext getFsaContext() {
        return fsaContext;
    }

    public String getResourcePrefix() {
        return "/res/service/manufacturer/ford/";
    }

    public LDSContext getLdsContext() {
        return ldsContext;
    }

    public VMIContext getVmiContext() {
        return vmiContext;
    }

    public VOIContext getVoiContext() {
        return voiContext;
    }

    public OSBContext getOsbContext() {
        return osbContext;
    }

    public FHDSalesContext getFhdsSalesContext() {
        return fhdsSalesContext;
    }

    public DCDSHubContext getDcdsHubContext() {
        return dcdsHubContext;
    }

    public OWSContext getOwsContext() {
        return owsContext;
    }

    public UsedVehicleSalesContext getUsedVehicleSalesContext() {
        return usedVehicleSalesContext;
    }

    public CustomerUpdateContext getCustomerUpdateContext() {
        return customerUpdateContext;
    }

    public OverTheCounterContext getOtcContext() {
        return otcContext;
    }

    public RepairOrderContext getRoContext() {
        return roContext;
    }

    /**
     * Returns one configuration per company in the order the DMS engine lists them; an empty
     * company list gives an empty list.
     */
    public List<CompanyConfiguration> getCompanyConfigurations() {
        List<CompanyConfiguration> list = new ArrayList<>();

        for (Firma firma : serverContext.getDmsEngine().getFirmen()) {
            list.add(getCompanyConfiguration(firma));
        }

        return list;
    }

    /**
     * Looks the company up by number and delegates; an unknown number yields null through the
     * Firma overload.
     */
    public CompanyConfiguration getCompanyConfiguration(int companyCode) {
        return getCompanyConfiguration(serverContext.getDmsEngine().getFirma(companyCode));
    }

    /**
     * Reads all per-company settings fresh from configuration on each call; the returned object is
     * newly built every time.
     */
    public CompanyConfiguration getCompanyConfiguration(Firma firma) {
        if (firma == null) {
            return null;
        }

        CompanyConfiguration config = new CompanyConfiguration(firma);
        int companyCode = firma.getFirmenNr();

        String siteCode = configuration.getString(companyCode, "company[{company}].dealer-number");
        String dealerNumber = null;

        // An empty dealer-number setting is treated like a missing one and leaves both codes null;
        // otherwise the dealer number is the site code without its three-character prefix, e.g.
        // DEU12A4B gives 12A4B.
        if (siteCode != null) {
            if (siteCode.length() == 0) {
                siteCode = null;
            }
            else {
                dealerNumber = siteCode.substring(3);
            }
        }

        config.setSiteCode(siteCode);
        config.setDealerNumber(dealerNumber);

        config.setLdsEnabled(configuration.getBoolean(companyCode, "company[{company}].lds.enable"));
        config.setVmiEnabled(configuration.getBoolean(companyCode, "company[{company}].vmi.enable"));
        config.setOwsEnabled(configuration.getBoolean(companyCode, "company[{company}].ows.enable"));
        config.setEcatEnabled(configuration.getBoolean(companyCode, "company[{company}].ecat.enable"));
        config.setFhdSalesEnabled(configuration.getBoolean(companyCode, "company[{company}].fhdsales.enable"));
        config.setFsaEnabled(configuration.getBoolean(companyCode, "company[{company}].fsa.enable"));
        config.setGoasisEnabled(configuration.getBoolean(companyCode, "company[{company}].goasis.enable"));
        config.setUsedVehicleSalesEnabled(configuration.getBoolean(companyCode, "company[{company}].uvs.enable"));
        config.setCustomerUpdateEnabled(configuration.getBoolean(companyCode, "company[{company}].cu.enable"));
        config.setOtcEnabled(configuration.getBoolean(companyCode, "company[{company}].otc.enable"));
        config.setRoEnabled(configuration.getBoolean(companyCode, "company[{company}].ro.enable"));
        config.setVoiEnabled(configuration.getBoolean(companyCode, "company[{company}].voi.enable"));
        config.setOsbEnabled(configuration.getBoolean(companyCode, "company[{company}].osb.enable"));
        config.setDcdsHubEnabled(configuration.getBoolean(companyCode, "company[{company}].dcdshub.enable"));

        return config;
    }

    /**
     * Closes in reverse order of acquisition (result set, statement, connection), skipping nulls
     * and ignoring SQLExceptions so a failure on one close does not stop the others.
     */
    public void closeRessources(Connection c, PreparedStatement ps, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (SQLException ignoriert) {
            }
        }

        if (ps != null) {
            try {
                ps.close();
            }
            catch (SQLException ignoriert) {
            }
        }

        if (c != null) {
            try {
                c.close();
            }
            catch (SQLException ignoriert) {
            }
        }
    }

    /**
     * Schaltet ein Test-Szenario der XFI Schnittstelle ein.
     * 
     * @param params
     *            Parameter mit Ziel-Interface, Bewertungstyp und Trigger-ID
     * @param clientSession
     *            ClientSession des Verbinungsstartpunkts
     * @param loginSession
     *            LoginSession des Verbindungspunkts
     * @return VOID
     * @throws GenericException
     *             bei Fehlern
     */
    private GenericServletResponse startXFITestCaseSzenario(JSONObject params, ClientSession clientSession, LoginSession loginSession) throws GenericException {
        // All three parameters must be present; valueOf throws IllegalArgumentException for names
        // that are not constants of XFIInterface or EvaluationType.
        JSONUtils.requireParametersNonNull(params, "interface", "evaluationType", "trigger-id");

        XFIInterface targetInterface = XFIInterface.valueOf(params.getString("interface"));
        EvaluationType evaluationType = EvaluationType.valueOf(params.getString("evaluationType"));
        String triggerId = params.getString("trigger-id");

        AbstractXFIService service = null;

        // Only the UVS, CU, OTC and RO interfaces map to a context; any other constant of
        // XFIInterface is reported as unknown.
        switch (targetInterface) {
        case UVS:
            service = usedVehicleSalesContext;
            break;
        case CU:
            service = customerUpdateContext;
            break;
        case OTC:
            service = otcContext;
            break;
        case RO:
            service = roContext;
            break;
        default:
            throw new GenericException("Das Ziel-Interface " + targetInterface + " ist nicht bekannt");
        }

        try {
            // An XFIException from the sub-service is wrapped in a GenericException, keeping its
            // message and cause.
            service.startTestCase(evaluationType, triggerId);
        }
        catch (XFIException e) {
            throw new GenericException("Fehler beim Umschalten auf das angegebene Test-Szenario: " + e.getLocalizedMessage(), e);
        }

        return GenericServletResponse.VOID;
    }

    /**
     * Schaltet das Test-Szenario der XFI Schnittstelle aus.
     * 
     * @param params
     *            Parameter mit dem Ziel-Interface
     * @param clientSession
     *            ClientSession des Verbinungsstartpunkts
     * @param loginSession
     *            LoginSession des Verbindungspunkts
     * @return VOID
     * @throws GenericException
     *             bei Fehlern
     */
    private GenericServletResponse stopXFITestCaseSzenario(JSONObject params, ClientSession clientSession, LoginSession loginSession) throws GenericException {
        // Only the interface name is required here, since stopping a test case needs no evaluation
        // type or trigger id.
        JSONUtils.requireParametersNonNull(params, "interface");

        XFIInterface targetInterface = XFIInterface.valueOf(params.getString("interface"));

        AbstractXFIService service = null;

        // Uses the same interface-to-context mapping as startXFITestCaseSzenario, so a scenario
        // can only be stopped on an interface it can be started on.
        switch (targetInterface) {
        case UVS:
            service = usedVehicleSalesContext;
            break;
        case CU:
            service = customerUpdateContext;
            break;
        case OTC:
            service = otcContext;
            break;
        case RO:
            service = roContext;
            break;
        default:
            throw new GenericException("Das Ziel-Interface " + targetInterface + " ist nicht bekannt");
        }

        try {
            service.stopTestCase();
        }
        catch (XFIException e) {
            throw new GenericException("Fehler beim Umschalten auf den Live-Betrieb: " + e.getLocalizedMessage(), e);
        }

        return GenericServletResponse.VOID;
    }

    /*
     * Datenbank Methoden
     */

    private void databaseCheck() throws DatabaseException {
        // Keeps the tables on the schema version in DATABASE_VERSION: a stored version of 0 (also
        // the default when the property is absent) runs the create script and jumps straight to
        // the target version, a lower version runs the upgrade chain, and a version at or above
        // the target changes nothing.
        DatabaseEngine databaseServer = serverContext.getDatabaseEngine();

        // Any dialect other than PostgreSQL skips all table work with a warning, leaving the
        // stored version untouched.
        if (databaseServer.getDatabaseDialect() != DatabaseDialect.POSTGRESQL) {
            LOG
                    .warn("Es wurde keine angeschlossene PostgreSQL Datenbank gefunden. Es k\u00f6nnen daher keine Tabellen erstellt oder aktualisiert werden. Manche Teile dieses Schnittstellenpakets werden daher nicht funktionieren!");
            return;
        }

        Connection c = null;
        ResultSet rs = null;

        try {
            c = databaseServer.getConnection();

            // Tabellen
            int db_version = Integer.parseInt(databaseServer.getProperty("M012", CONFIG_DATABASE_VERSION, "0"));
            LOG.debug("Ford-Systemtabellen-Version: " + db_version);

            if (db_version == 0) {
                // Tabellen und Felder sind noch nicht vorhanden
                databaseCreate(c);

                // Umsetzung erfolgreich
                databaseServer.setProperty("M012", CONFIG_DATABASE_VERSION, "" + DATABASE_VERSION);
            }
            else if (db_version < DATABASE_VERSION) {
                // Tabellen und Felder aelter
                databaseUpgrade(c, db_version);

                // Umsetzung erfolgreich
                databaseServer.setProperty("M012", CONFIG_DATABASE_VERSION, "" + DATABASE_VERSION);
            }

            // The create or upgrade statements run on connection c, and this commit makes them
            // permanent; an SQLException earlier jumps past it to the finally block.
            c.commit();
        }
        catch (SQLException e) {
            throw new DatabaseException(e);
        }
        finally {
            databaseServer.rollbackAndCloseResources(rs, c);
        }
    }

    /**
     * Loads the whole create script from the classpath and runs it as one executeUpdate call; a
     * missing or unreadable resource is reported as an SQLException.
     */
    private void databaseCreate(Connection c) throws SQLException {
        LOG.debug("Erzeuge Ford-Tabellen in der Datenbank");

        String name = "/res/service/manufacturer/ford/db/create_tables.sql";
        try {
            String sql = Utils.getResourceStringContent(name);
            c.createStatement().executeUpdate(sql);
        }
        catch (IOException e) {
            throw new SQLException("Konnte das Template f\u00fcr die Datenbankerzeugung nicht einladen", e);
        }
    }

    /**
     * Steps the version up one at a time, running upgrade_tables_N_(N+1).sql for each N until
     * DATABASE_VERSION is reached; the caller only invokes it with a lower version, so the loop
     * ends.
     */
    private void databaseUpgrade(Connection c, int currentVersion) throws SQLException {
        LOG.info("Upgrade der Ford Tabellen von Version " + currentVersion + " auf Version " + DATABASE_VERSION);

        String sql = "";

        try {
            while (currentVersion != DATABASE_VERSION) {
                String name = "/res/service/manufacturer/ford/db/upgrade_tables_" + currentVersion + "_" + (currentVersion + 1) + ".sql";

                sql = Utils.getResourceStringContent(name);
                // If a script throws, the loop stops with currentVersion at the failed step; no
                // version is written, because databaseCheck sets the property only after this
                // method returns.
                c.createStatement().executeUpdate(sql);
                currentVersion++;
            }
        }
        catch (IOException e) {
            throw new SQLException("Konnte das Template f\u00fcr die Datenbankerzeugung nicht einladen", e);
        }
    }
}
