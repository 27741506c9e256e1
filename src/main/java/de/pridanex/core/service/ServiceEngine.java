/*
 * Manages the lifecycle of three kinds of background services: old-style services, services in
 * compatibility mode and dynamic services keyed by a string id. initEngine builds a context for
 * each registered class and loads or migrates each dynamic service's settings from a JSON string
 * in the database configuration. startEngine and shutdownEngine then walk the three lists in the
 * same fixed order. Once initialised, the engine registers itself as a generic message receiver.
 * Incoming requests are routed by method name to start, stop, read or change one dynamic service's
 * parameters.
 */
package de.pridanex.core.service;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.service.individual.i100.HelloWorldService;
import de.pridanex.core.service.individual.i102.DavidExportService;
import de.pridanex.core.service.individual.i103.HelpdeskSyncService;
import de.pridanex.core.service.manufacturer.fca.FiatService;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.service.manufacturer.jlr.JLRService;
import de.pridanex.core.service.manufacturer.kia.KiaService;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.seat.SeatService;
import de.pridanex.core.service.manufacturer.subaru.SubaruService;
import de.pridanex.core.service.manufacturer.toyota.ToyotaService;
import de.pridanex.core.service.manufacturer.volvo.VolvoService;
import de.pridanex.core.service.old.ServerServiceInformationOld;
import de.pridanex.core.service.old.ServerServiceOld;
import de.pridanex.core.service.old.boerse.TransferService;
import de.pridanex.core.service.thirdparty.ag.ServiceEntry;
import de.pridanex.core.service.thirdparty.dotzilla.CarGateService;
import de.pridanex.core.service.thirdparty.fmade.FmadeService;
import de.pridanex.core.service.thirdparty.formondo.FormondoService;
import de.pridanex.core.service.thirdparty.hrf.HRFService;
import de.pridanex.core.service.thirdparty.infomedia.InfomediaService;
import de.pridanex.core.service.thirdparty.jassy.JassyService;
import de.pridanex.core.service.thirdparty.netconnection.NetconnectionService;
import de.pridanex.core.service.thirdparty.prof4net.CatchService;
import de.pridanex.core.service.thirdparty.snapon.SnaponService;
import de.pridanex.core.service.thirdparty.triumphadler.TriumphadlerService;
import de.pridanex.core.service.thirdparty.veact.VEACTService;
import de.pridanex.core.service.thirdparty.zeitmechanik.ZeitmechanikService;
import de.pridanex.core.statics.Environment;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.Utils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.bravania.shared.communication.generic.server.service.ServiceConstants;
import de.bravania.shared.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ServiceEngine extends AbstractServerEngine implements GenericServlet, ServiceConstants<ClientSession, LoginSession> {

    /**
     * Liste aller alten Services, die von der Environment mitgebracht werden
     */
    private static final List<Class<? extends ServerServiceOld>> knownOldServices = new ArrayList<>();

    /**
     * Liste aller Services, die von der Environment mitgebracht werden, aber noch im alten Kompatibilitätsmodus sind
     */
    private static final List<Class<? extends Service>> knownServices = new ArrayList<>();

    /**
     * Map aller bekannten dynamischen Services
     */
    private static final Map<String, Class<? extends DynamicService>> knownDynamicServices = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(ServiceEngine.class);

    /**
     * Key in the database configuration under which one JSON object holds the properties of every
     * dynamic service, keyed by service id; initEngine reads it and saveServiceContextProperties
     * rewrites it.
     */
    private static final String PARAM_SERVICES_PROPERTIES = "services-properties";

    static {
        // Alte Dienste
        knownOldServices.add(TransferService.class);

        // Normale Dienste im Kompatibilitätsmodus
        knownServices.add(DavidExportService.class);
        knownServices.add(ServiceEntry.class);
        knownServices.add(FiatService.class);
        knownServices.add(SnaponService.class);

        // Dynamische Dienste
        knownDynamicServices.put("I100", HelloWorldService.class);
        // Each key is the service id used for request lookup, block files, old config folders and
        // the stored properties JSON; a second put with an existing key replaces the earlier class
        // rather than adding a service.
        knownDynamicServices.put("I103", HelpdeskSyncService.class);
        knownDynamicServices.put("M006", PSAService.class);
        knownDynamicServices.put("M012", FordService.class);
        knownDynamicServices.put("M015", HyundaiService.class);
        knownDynamicServices.put("M017", JLRService.class);
        knownDynamicServices.put("M019", KiaService.class);
        knownDynamicServices.put("M035", SeatService.class);
        knownDynamicServices.put("M039", SubaruService.class);
        knownDynamicServices.put("M041", VolvoService.class);
        knownDynamicServices.put("M044", ToyotaService.class);
        
        knownDynamicServices.put("M105", TriumphadlerService.class);
        knownDynamicServices.put("M106", FormondoService.class);
        knownDynamicServices.put("M107", CatchService.class);
        knownDynamicServices.put("M108", VEACTService.class);
        knownDynamicServices.put("M109", FmadeService.class);
        knownDynamicServices.put("M110", JassyService.class);
        knownDynamicServices.put("M110", JassyService.class);
        knownDynamicServices.put("M111", ZeitmechanikService.class);
        knownDynamicServices.put("M112", HRFService.class);
        knownDynamicServices.put("M102", CarGateService.class);
        knownDynamicServices.put("M113", NetconnectionService.class);
        knownDynamicServices.put("M114", InfomediaService.class);
    }

    /**
     * Set once by the constructor and used by initialisation and lookups to reach the database
     * config, the services path and the message receiver.
     */
    private ServerContext serverContext;
    /**
     * These three lists start empty and are filled only by initEngine, so the lookup methods and
     * the request handlers find nothing before it has run.
     */
    private List<ServerServiceInformationOld> servicesOld = new ArrayList<>();
    private List<ServiceContext> services = new ArrayList<>();
    private List<DynamicServiceContext> dynamicServices = new ArrayList<>();

    public ServiceEngine(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        // The same request JSON is passed whole to each handler, which reads serviceId from it
        // itself.
        JSONObject params = parameter.getRequestParameter();
        ClientSession clientSession = parameter.getClientSession();
        LoginSession loginSession = parameter.getLoginSession();

        // Only these four method names are handled; any other name falls through and the method
        // returns null rather than throwing.
        switch(method) {
            case "startService": {
                return startService(clientSession, loginSession, params);
            }

            case "stopService": {
                return stopService(clientSession, loginSession, params);
            }

            case "getCurrentParameter": {
                return getCurrentParameter(clientSession, loginSession, params);
            }

            case "setParameter": {
                return setParameter(clientSession, loginSession, params);
            }
        }

        return null;
    }

    @Override
    public GenericServletResponse startService(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException {
        // The same guard opens all four handlers: a serviceId that fails the emptiness check
        // raises PARAMETER_MISSING with the parameter name, before any lookup happens.
        String serviceId = JSONUtils.getStringOrNull(params, "serviceId");
        if(!Utils.ensureNotEmpty(serviceId)) {
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId");
        }

        // Only dynamic services are searched, so an id that belongs to a compatibility-mode
        // service is reported as not found here even though getServiceContext would return it.
        DynamicServiceContext context = getDynamicServiceContext(serviceId);
        if(context == null) {
            throw new GenericException("Der gesuchte Service " + serviceId + " wurde nicht gefunden");
        }

        // The context does the actual start and builds the response; this method only resolves the
        // id.
        return context.startService(clientSession, loginSession);
    }

    @Override
    public GenericServletResponse stopService(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException {
        String serviceId = JSONUtils.getStringOrNull(params, "serviceId");
        if(!Utils.ensureNotEmpty(serviceId)) {
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId");
        }

        DynamicServiceContext context = getDynamicServiceContext(serviceId);
        if(context == null) {
            throw new GenericException("Der gesuchte Service " + serviceId + " wurde nicht gefunden");
        }

        // Stopping goes through the context just like starting, so its stored properties and
        // running state stay in its hands.
        return context.stopService(clientSession, loginSession);
    }

    @Override
    public GenericServletResponse getCurrentParameter(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException {
        String serviceId = JSONUtils.getStringOrNull(params, "serviceId");
        if(!Utils.ensureNotEmpty(serviceId)) {
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId");
        }

        DynamicServiceContext context = getDynamicServiceContext(serviceId);
        if(context == null) {
            throw new GenericException("Der gesuchte Service " + serviceId + " wurde nicht gefunden");
        }

        // Returns the context's view of its current settings for the client; the request
        // parameters beyond serviceId are not used.
        return context.getCurrentParameter(clientSession, loginSession);
    }

    @Override
    public GenericServletResponse setParameter(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException {
        String serviceId = JSONUtils.getStringOrNull(params, "serviceId");
        if(!Utils.ensureNotEmpty(serviceId)) {
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "serviceId");
        }

        DynamicServiceContext context = getDynamicServiceContext(serviceId);
        if(context == null) {
            throw new GenericException("Der gesuchte Service " + serviceId + " wurde nicht gefunden");
        }

        // Unlike the other three handlers, the full request object, serviceId included, is
        // forwarded so the context can read the new values from it.
        return context.setParameter(clientSession, loginSession, params);
    }

    @Override
    public String getEngineName() {
        return "ServiceEngine";
    }

    public List<DynamicServiceContext> getDynamicServices() {
        // The wrapper blocks callers from changing the list but is backed by it, so contexts added
        // later by initEngine show through.
        return Collections.unmodifiableList(dynamicServices);
    }

    @Override
    public void initEngine() throws EngineException, StateException {
        // Order matters: settings must be loaded before the dynamic contexts are built, and all
        // contexts must exist before the one save and the initialisation loops run.
        setEngineState(EngineState.INITIALIZING);

        // Properties-Json auslesen und als Map sicherstellen
        String propertiesString = serverContext.getDatabaseEngine().getDatabaseConfig().getString(PARAM_SERVICES_PROPERTIES);
        Map<String, ServiceContextProperties> servicePropertiesMap = new HashMap<>();

        if(propertiesString != null) {
            JSONObject serviceProperties = new JSONObject(propertiesString);
            Iterator<String> serviceIds = serviceProperties.keys();

            while(serviceIds.hasNext()) {
                String serviceId = serviceIds.next();
                // Each key is a service id and each value must be a JSON object; a non-object
                // value makes getJSONObject throw and aborts initialisation.
                servicePropertiesMap.put(serviceId, ServiceContextProperties.parseProperties(serviceProperties.getJSONObject(serviceId)));
            }
        }

        /*
         * Zunächst binden wir die alten Dienste ein, damit wir hier erstmal einen kompatiblen Boden unter den Füßen
         * haben
         */
        for(Class<? extends ServerServiceOld> clazz : knownOldServices) {
            // A class that cannot be instantiated is logged and skipped, so one broken old service
            // does not stop the others or the engine from initialising.
            try {
                ServerServiceInformationOld serviceInformation = new ServerServiceInformationOld(serverContext, clazz);
                servicesOld.add(serviceInformation);

                LOG.debug("Der Service " + serviceInformation.getService().getServiceName() + " ist noch ein alter " +
                        "Dienst und muss zukünftig migriert werden");
            } catch(InstantiationException e) {
                LOG.error("Beim Erzeugen der ServiceInformation für die Klasse " + clazz.getName() + "' kam es zu einem " +
                        "Fehler: " + e.getLocalizedMessage(), e);
            } catch(IllegalAccessException e) {
                LOG.error("Beim Erzeugen der ServiceInformation für die Klasse " + clazz.getName() + "' kam es zu einem " +
                        "Fehler: " + e.getLocalizedMessage(), e);
            }
        }

        for(Class<? extends Service> clazz : knownServices) {
            try {
                // Same policy as above: a failure while building one compatibility-mode context is
                // logged and only that service is left out of the list.
                ServiceContext serviceContext = new ServiceContext(this.serverContext, clazz);
                Service service = serviceContext.getService();
                services.add(serviceContext);

                LOG.debug("Der Service mit der ID " + service.getServiceId() + " (" + service.getServiceName() + ") " +
                        "arbeitet im Kompatibilitätsmodus bezogen auf das Start/Stop-Verhalten");
            } catch(InstantiationException e) {
                LOG.error("Beim Erzeugen der ServiceInformation für die Klasse " + clazz.getName() + "' kam es zu einem " +
                        "Fehler: " + e.getLocalizedMessage(), e);
            } catch(IllegalAccessException e) {
                LOG.error("Beim Erzeugen der ServiceInformation für die Klasse " + clazz.getName() + "' kam es zu einem " +
                        "Fehler: " + e.getLocalizedMessage(), e);
            } catch(IOException e) {
                LOG.error("Beim Erzeugen der ServiceInformation für die Klasse " + clazz.getName() + "' kam es zu einem " +
                        "Fehler: " + e.getLocalizedMessage(), e);
            }
        }

        /*
         * Nun erstellen wir die DynamicServiceContexte
         */
        boolean saveNewConfig = false;
        // The keys come from a HashMap, so dynamic services are built and later started in hash
        // order, not in the order of the static block.
        Set<String> serviceIds = knownDynamicServices.keySet();

        for(String serviceId : serviceIds) {
            // Only in a test environment, a file named after the id with a .block suffix in the
            // services path, for example <id>.block, skips the service entirely. No context is
            // created, so requests for that id are reported as not found. A save during this run
            // also leaves that id out of the stored JSON.
            if(Environment.IS_TEST_ENVIRONMENT) {
                File blockFile = new File(serverContext.getServerProperties().getServicesPath(), serviceId + ".block");
                if(blockFile.exists()) {
                    LOG.warn("Die Datei " + blockFile.getAbsolutePath() + " existiert. Ein Initialstart des " +
                            "Service " + serviceId + " wird daher umgangen");
                    continue;
                }
            }

            Class<? extends DynamicService> clazz = knownDynamicServices.get(serviceId);
            ServiceContextProperties serviceContextProperties = servicePropertiesMap.get(serviceId);

            // No stored properties: use the old file-based settings if they exist, otherwise
            // defaults, and mark the result for saving so the next start finds it in the database.
            if(serviceContextProperties == null) {
                Configuration config = getOldConfigurationIfExistent(serviceId);

                if(config != null) {
                    LOG.info("Migriere alte Basis-Einstellungen von Service " + serviceId + " auf das neue " +
                            "DynamicService-Verhalten");
                    serviceContextProperties = migrateOldSettingsToNewsSettings(config);
                } else {
                    // Keine Einstellungen zum Migrieren gefunden - wir nutzen normale Properties
                    serviceContextProperties = new ServiceContextProperties();
                }

                saveNewConfig = true;
            }

            // The context gets a reference to this engine, which it can use to reach the server
            // context or to trigger saveServiceContextProperties.
            DynamicServiceContext serviceContext = new DynamicServiceContext(serviceId, this,
                    serviceContextProperties, clazz);
            dynamicServices.add(serviceContext);
        }

        // Saving once after the loop writes the properties of every built context in one pass,
        // including the entries that were already stored and the newly created ones.
        if(saveNewConfig) {
            saveServiceContextProperties();
        }

        /*
         * Nun können alle Services entsprechend initialisiert werden und dem MessageReceiver einverleibt werden
         */
        for(ServerServiceInformationOld service : servicesOld) {
            service.initialize();
        }

        for(ServiceContext service : services) {
            service.initializeService();
        }

        // Requests sent to the name Core::Service are delivered to genericServletRequest from now
        // on; doing this last means handlers only see fully built lists.
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("Core::Service", this);
        setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public synchronized void startEngine() throws EngineException, StateException {
        // Old services start first, then compatibility-mode services, then dynamic ones. Only
        // dynamic services whose stored properties say enabled are started. A ServiceException
        // from one of them is logged and the loop moves on, so one failing service leaves the rest
        // running.
        setEngineState(EngineState.STARTING);

        for(ServerServiceInformationOld serviceContextOld : servicesOld) {
            serviceContextOld.start();
        }

        for(ServiceContext serviceContext : services) {
            serviceContext.startService();
        }

        for(DynamicServiceContext serviceContext : dynamicServices) {
            ServiceContextProperties serviceProperties = serviceContext.getServiceContextProperties();

            if(serviceProperties.isEnabled()) {
                try {
                    serviceContext.startService();
                } catch(ServiceException e) {
                    LOG.error("Während des Startens von Service-ID " + serviceContext.getServiceId() + " kam es zu einem "
                            + "Fehler: " + e.getLocalizedMessage(), e);
                }
            }
        }

        setEngineState(EngineState.STARTED);
    }

    @Override
    public void shutdownEngine() throws StateException {
        // Shutdown walks the lists in the same order as start, not in reverse. Every dynamic
        // context is asked to shut down whether or not it was started; the context decides what
        // that means for its state.
        setEngineState(EngineState.STOPPING);

        for(ServerServiceInformationOld serviceContextOld : servicesOld) {
            serviceContextOld.shutdown();
        }

        for(ServiceContext serviceContext : services) {
            serviceContext.shutdownService();
        }

        for(DynamicServiceContext serviceContext : dynamicServices) {
            // Der DynamicServiceContext wird das Shutdown-Verhalten korrekt abarbeiten
            serviceContext.shutdownService();
        }

        setEngineState(EngineState.STOPPED);
    }

    public ServerContext getServerContext() {
        return serverContext;
    }

    /**
     * Matches on exact class equality, so a subclass of clazz is not found; the unchecked cast
     * holds because the matching instance's class equals clazz. When no entry matches, it throws
     * instead of returning null.
     */
    public <T extends ServerServiceOld> T getOldService(java.lang.Class<T> clazz) throws ServiceException {
        for(ServerServiceInformationOld serviceInformation : servicesOld) {
            if(serviceInformation.getService().getClass() == clazz) {
                return (T)serviceInformation.getService();
            }
        }

        throw new ServiceException("Der angegebene Service " + clazz.getName() + " wurde nicht gefunden");
    }

    /**
     * Compatibility-mode contexts are searched before dynamic ones and the first id match wins;
     * old services have no id here and are never returned.
     */
    public AbstractServiceContext getServiceContext(String serviceId) {
        if(serviceId == null) return null;

        for(AbstractServiceContext serviceInformation : services) {
            if(serviceId.equals(serviceInformation.getServiceId())) {
                return serviceInformation;
            }
        }

        for(AbstractServiceContext serviceInformation : dynamicServices) {
            if(serviceId.equals(serviceInformation.getServiceId())) {
                return serviceInformation;
            }
        }

        return null;
    }

    /**
     * Returns the TService object or null if not found<br>
     * <strong>Achtung:</strong> Diese Methode betrifft den alten Service-Typ
     *
     * @param clazz - die Klasse, die gesucht werden soll
     * @param <T>   - Der generische Typ des Services
     * @return den normalen Service, der gesucht wurde oder <code>null</code>, wenn der Service nicht gefunden wurde
     */
    public <T extends Service> T getService(Class<T> clazz) {
        // Same exact-class match as getOldService, but a miss returns null instead of throwing.
        for(ServiceContext serviceInformation : services) {
            if(serviceInformation.getService().getClass() == clazz) return (T)serviceInformation.getService();
        }

        return null;
    }

    /**
     * Returns the TService object or null if not found
     * @param clazz - die Klasse, die gesucht werden soll
     * @param <T>   - Der generische Typ des Services
     * @return den laufenden Service, der gesucht wurde, oder <code>null</code>
     */
    public synchronized <T extends DynamicService> T getDynamicService(Class<T> clazz) {
        // A dynamic service that is registered but not running yields null, so callers cannot tell
        // a stopped service from an unknown class.
        for(DynamicServiceContext serviceInformation : dynamicServices) {
            if(serviceInformation.isRunning() && serviceInformation.getService().getClass() == clazz) return (T)serviceInformation.getService();
        }

        return null;
    }

    private DynamicServiceContext getDynamicServiceContext(String serviceId) {
        // A null id returns null, so the callers report the service as not found; the request
        // handlers have already rejected empty ids.
        if(serviceId == null) return null;

        for(DynamicServiceContext dynamicServiceInformation : dynamicServices) {
            if(serviceId.equals(dynamicServiceInformation.getServiceId())) {
                return dynamicServiceInformation;
            }
        }

        return null;
    }

    /**
     * Holt alte Basis-Einstellungen eines Services aus dem Dateisystem
     *
     * @param serviceId ID des Services, dessen Konfiguration geladen werden soll
     * @return Einstellungen des alten Services oder <code>null</code>, wenn keine existieren
     */
    private Configuration getOldConfigurationIfExistent(String serviceId) {
        // Looks for <services path>/<serviceId>/service.config; a missing folder or file yields
        // null.
        File serviceDirectory = new File(serverContext.getServerProperties().getServicesPath(), serviceId);

        if(!serviceDirectory.exists()) {
            return null;
        }

        Configuration checkConfig = null;

        try {
            File configurationFile = new File(serviceDirectory, "service.config");
            if(configurationFile.exists()) {
                // An IOException while loading leaves checkConfig null and is not logged, so an
                // unreadable file is treated like a missing one.
                checkConfig = new Configuration(new PersistenceConfiguration(configurationFile));
            }
        } catch(IOException e) {
            // Dies sollte nicht vorkommen
        }

        // A config only counts as old settings while it still has an enabled key. After
        // migrateOldSettingsToNewsSettings deletes that key from this configuration object, the
        // object no longer passes this check.
        if(checkConfig != null && !checkConfig.isNull("enabled")) {
            return checkConfig;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the whole JSON from the contexts currently in the list and overwrites the stored
     * string. A stored entry whose id has no context at that moment is therefore dropped. It is
     * synchronized against concurrent callers on this engine.
     */
    synchronized void saveServiceContextProperties() {
        JSONObject servicePropertiesJSON = new JSONObject();

        for(DynamicServiceContext serviceContext : dynamicServices) {
            servicePropertiesJSON.put(serviceContext.getServiceId(), serviceContext.getServiceContextProperties().toJSON());
        }

        serverContext.getDatabaseEngine().getDatabaseConfig().setString(PARAM_SERVICES_PROPERTIES, servicePropertiesJSON.toString());
    }

    private ServiceContextProperties migrateOldSettingsToNewsSettings(Configuration config) {
        ServiceContextProperties properties = new ServiceContextProperties();

        // Missing keys fall back to disabled, no debugging and INFO.
        boolean enabled = config.getBoolean("enabled", false);
        boolean debugging = config.getBoolean("debugging", false);
        String loggerLevel = config.getString("logger.level", Level.INFO.toString());

        // Einstellungen setzen
        properties.setEnabled(enabled);
        properties.setDebugging(debugging);
        // valueOf matches the enum constant names exactly, for example DEBUG gives Level.DEBUG,
        // while debug or an unknown name throws IllegalArgumentException and aborts
        // initialisation.
        properties.setLogLevel(Level.valueOf(loggerLevel));

        // Einstellungen in der config löschen
        config.delete("enabled");
        config.delete("debugging");
        config.delete("logger.level");

        return properties;
    }
}
