/*
 * Hosts one dynamically loaded service. It derives the service's work and config directories from
 * the server paths, creates a fresh service instance on every start, and persists the enabled flag
 * and logging settings through the owning ServiceEngine. The package-private methods that take a
 * client and login session back remote start, stop and parameter calls, and they return null on
 * success. They delegate to startService and shutdownService, which keep the running flag. init
 * runs once per context, after the first instance exists, and builds the settings, configuration
 * and service logger that later log-level changes and configuration updates reuse.
 */
package de.pridanex.core.service;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeEventImpl;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationChangeResult;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.log.GlobalLogLevelListener;
import de.renvofen.commons.config.impl.CombinedReadOnlyConfig;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.AbstractServiceConfigurationParameter;
import de.bravania.shared.service.ServiceGlobals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class DynamicServiceContext implements GlobalLogLevelListener, AbstractServiceContext {
	
	private final static Logger LOG = LoggerFactory.getLogger(DynamicServiceContext.class);
	
	/**
	 * Set at the end of init. It stops init from repeating and keeps globalLogLevelChange from
	 * touching serviceLogger before that logger exists.
	 */
	private boolean initialized = false;
	
	/**
	 * True only between a successful service.start() in startService and the end of
	 * shutdownService.
	 */
	private boolean running = false;
	
	private ServiceEngine serviceEngine;
	
	private ServerContext serverContext;
	
	private Class<? extends DynamicService> serviceClass;
	
	/**
	 * Replaced by a new instance on every startService and set to null by shutdownService, so it
	 * is null while the service is stopped.
	 */
	private DynamicService service;
	
	private ServiceContextProperties serviceContextProperties;
	
	private String serviceId;
	
	private File workDirectory;
	
	private File serviceDirectory;
	
	private Configuration serviceConfiguration;
	
	private PersistenceConfiguration serviceProperties;
	
	private Logger serviceLogger;
	
	/**
	 * The work directory becomes workPath/services/serviceId and the service directory
	 * servicesPath/serviceId, and neither is created until init. Because the context registers as
	 * a listener here, log-level callbacks can arrive before init, which globalLogLevelChange
	 * guards against.
	 */
	public DynamicServiceContext(final String serviceId, final ServiceEngine serviceEngine, final ServiceContextProperties serviceContextProperties, final Class<? extends DynamicService> serviceClass) {
		super();
		this.serviceId = serviceId;
		this.serviceEngine = serviceEngine;
		this.serverContext = serviceEngine.getServerContext();
		this.serviceContextProperties = serviceContextProperties;
		this.serviceClass = serviceClass;
		this.workDirectory = new File(serverContext.getServerProperties().getWorkPath(), "services" + File.separatorChar + serviceId);
		this.serviceDirectory = new File(serverContext.getServerProperties().getServicesPath(), serviceId);
		serverContext.getLoggerEngine().addGlobalLogLevelChangedListener(this);
	}
	
	
	/**
	 * Marks the service enabled and saves the properties only after the start succeeds, so the
	 * flag survives restarts. A ServiceException is logged and rethrown as GenericException, and
	 * the enabled flag is left untouched.
	 */
	GenericServletResponse startService(final ClientSession clientSession, final LoginSession loginSession) throws GenericException {
		if (running)
			throw new GenericException("Der Service läuft bereits");
		
		try {
			this.startService();
			
			serviceContextProperties.setEnabled(true);
			serviceEngine.saveServiceContextProperties();
			
			return null; //OK
		} catch (ServiceException e) {
			LOG.error("Während des Startens von Service " + serviceId + " kam es zu einem Fehler: " + e.getLocalizedMessage(), e);
			throw new GenericException("Während des Startens des Services kam es zu einer Ausnahme", e);
		}
	}

	/**
	 * Stopping cannot fail here because shutdownService throws no checked exceptions; the disabled
	 * flag is saved afterwards.
	 */
	GenericServletResponse stopService(final ClientSession clientSession, final LoginSession loginSession) throws GenericException {
		if (!running)
			throw new GenericException("Der Service ist nicht gestartet");
		
		this.shutdownService();
		
		serviceContextProperties.setEnabled(false);
		serviceEngine.saveServiceContextProperties();
		
		return null;
	}
	
	GenericServletResponse getCurrentParameter(final ClientSession clientSession, final LoginSession loginSession) throws GenericException {
		return new JSONMethodResponse(serviceContextProperties.toJSON());
	}
	
	GenericServletResponse setParameter(final ClientSession clientSession, final LoginSession loginSession, final JSONObject params) throws GenericException {
		if (!running)
			throw new GenericException("Der Service ist nicht gestartet");
		
		// The new values are expected under the key params.
		JSONObject newParams = params.getJSONObject("params");
		// Overwrites any enabled value sent by the caller with the current one. This path can
		// therefore change the log level and debugging but never the enabled flag, which only
		// start and stop set.
		newParams.put("enabled", serviceContextProperties.isEnabled());
		
		ServiceContextProperties newProperties;
		newProperties = ServiceContextProperties.parseProperties(newParams);
		applyNewServiceEngineProperties(newProperties);
		
		return null;
	} 
	
	/*
	 * Creates the service directories, loads settings and configuration and sets up the service logger.
	 * Runs only once.
	 * 
	 * @throws IOException When there is an IO problem. Normally with managing the workdirectory, config or propertiesstorage.
	 */
	private void init() throws IOException {
		if (initialized)
			return;
		
		serviceDirectory.mkdirs();
		workDirectory.mkdirs();
		
		File propertiesFile = new File(serviceDirectory, "service.properties");
		serviceProperties = new PersistenceConfiguration(propertiesFile);
		
		File configurationFile = new File(serviceDirectory, "service.config");
		this.serviceConfiguration = new Configuration(new PersistenceConfiguration(configurationFile));
		
		// Reads the parameter class from the service instance, so init must run after service is
		// assigned. On a restart the directories and configuration from the first instance are
		// kept, because init returns early.
		Class<? extends ServiceGlobals> defaults = service.getConfigurationParameterClass();
		if (defaults != null)
			this.serviceConfiguration.applyDefaultsFromClass(defaults);
		else
			this.serviceConfiguration.applyDefaultsFromClass(AbstractServiceConfigurationParameter.class);
		
		String loggerName = service.getLoggerName();
		if (loggerName == null) loggerName = this.serviceClass.getPackage().getName();
		this.serviceLogger = LoggerFactory.getLogger(loggerName);
		
		Level ourLevel = serviceContextProperties.getLogLevel();
		// slf4j Level.toInt grows as verbosity drops, from TRACE 0 up to ERROR 40. If the
		// service's own level is as quiet as the server level or quieter, the logger goes to
		// adjustLogLevelToServerLevel. Otherwise the more verbose own level is set: for example,
		// own DEBUG (10) under server INFO (20) keeps DEBUG.
		if (ourLevel.toInt() >= serverContext.getLoggerEngine().getServerLogLevel().toInt())
			serverContext.getLoggerEngine().adjustLogLevelToServerLevel(serviceLogger);
		else
			serverContext.getLoggerEngine().setLoggerLogLevel(serviceLogger, ourLevel);

		// A failing appender is only logged, so init still completes and marks itself initialized.
		try {
			serverContext.getLoggerEngine().
						addRollingFileAppender(
								serviceLogger, 
								service.getServiceName(), 
								serverContext.getServerProperties().getProperty("org.apache.log4j.RollingFileAppender#PatternLayout"), 
								serviceDirectory.toPath().resolve("service.log")
							);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
		
		initialized = true;
	}
	
	ServiceContextProperties getServiceContextProperties() {
		return serviceContextProperties;
	}
	
	private void applyNewServiceEngineProperties(final ServiceContextProperties serviceEngineProperties) {
		// The old log level and debugging flag are read before the field is replaced, because the
		// comparisons below need them. The level is compared with the logger's actual level, not
		// with the previous properties.
		Level currentLogLevel = serverContext.getLoggerEngine().getLoggerLogLevel(serviceLogger);
		boolean currentDebugging = serviceContextProperties.isDebugging();
		
		serviceContextProperties = serviceEngineProperties;

		Level newLogLevel = serviceEngineProperties.getLogLevel();
		if (!currentLogLevel.equals(newLogLevel)) {
			serverContext.getLoggerEngine().setLoggerLogLevel(serviceLogger, newLogLevel);
			LOG.info("Logging für " + serviceLogger.getName() + " wurde auf "  + newLogLevel + " geändert");
		}
		
		if (serviceEngineProperties.isDebugging() != currentDebugging)
			LOG.info("Debugging für " + serviceLogger.getName() + " wurde " + (serviceEngineProperties.isDebugging() ? "aktiviert" : "deaktiviert"));
		
		// Saves even when nothing changed.
		serviceEngine.saveServiceContextProperties();
	}

	@Override
	public boolean isDebuggingEnabled() {
		return serviceContextProperties.isDebugging();
	}

	@Override
	public ServerContext getServerContext() {
		return serverContext;
	}

	@Override
	public Configuration getConfiguration() {
		return serviceConfiguration;
	}

	@Override
	public PersistenceConfiguration getSettings() {
		return serviceProperties;
	}
	
	private void configChange(ConfigurationChangeEvent event, final boolean isTest) throws ConfigurationChangeException {
		service.configChange(event, isTest);
	}

	@Override
	public File getWorkDirectory() {
		return workDirectory;
	}

	@Override
	public File getTempDirectory() {
		return serverContext.getTmpDir();
	}

	@Override
	public Path getWorkPath() {
		return workDirectory.toPath();
	}

	@Override
	public Path getTempPath() {
		return serverContext.getTmpPath();
	}
	
	@Override
	public String getServiceId() {
		return serviceId;
	}
	
	public Class<? extends DynamicService> getServiceClass() {
		return serviceClass;
	}

	void startService() throws ServiceException {
		if (running) throw new ServiceException("Der Service läuft bereits");
		
		LOG.trace("Service-ID " + serviceId + " wird gestartet");

		try {
			// Needs an accessible no-arg constructor. Reflection failures, IO errors from init and
			// runtime errors from start all become ServiceException, and running stays false in
			// each case.
			this.service = serviceClass.getDeclaredConstructor().newInstance();
			init();
			// The context is attached only after init, so the getters init calls on the service
			// must work without a context.
			service.setServiceContext(this);

			service.start();
			LOG.info("Service-ID " + serviceId + " (" + service.getServiceName() + ") wurde gestartet");
			
			this.running = true;
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new ServiceException("Fehler bei der Instantiierung der Service-Klasse", e);
		} catch (IOException e) {
			throw new ServiceException("Fehler bei der Initialisierung der Umgebung", e);
		} catch (RuntimeException e) {
			throw new ServiceException("Laufzeitfehler während der Instantiierung der Service-Klasse", e);
		}
	}
	
	void shutdownService() {
		if (!running)
			return;
		
		// The name is taken before service is nulled, for the final log message.
		String name = service.getServiceName();
		
		LOG.trace("Service " + name + " wird heruntergefahren");

		service.shutdown();
		service = null;

		LOG.info("Service-ID " + serviceId + " (" + name + ") wurde angehalten");
		
		running = false;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isEnabled() {
		return serviceContextProperties.isEnabled();
	}
	
	public DynamicService getService() {
		return service;
	}

	@Override
	public ConfigurationChangeResult setConfig(Properties newConfig) throws ConfigurationChangeException, IOException {
		// Runs the service's check twice over one event. The test pass compares a read-only view
		// of the current configuration with a candidate built from newConfig and the same
		// defaults. Only if no error was flagged are the stored properties replaced (and only when
		// something changed), after which the apply pass runs. The event is returned either way,
		// so callers read errors from it.
		try {
			ConfigurationChangeEventImpl event;
			event = new ConfigurationChangeEventImpl(
								serverContext, 
								new CombinedReadOnlyConfig<Configuration>(serviceConfiguration), 
								new Configuration(newConfig, serviceConfiguration.getDefaultsFromClass()),
								serviceConfiguration.getDefaultsFromClass());
			
			//Test for broken or inconsistent configuration
			configChange(event, true);
			
			//Apply the new configuration if no errors
			if (!event.isError()) {
				if (event.hasChanged())
					serviceConfiguration.getBaseConfig().replaceProperties(newConfig);
				configChange(event, false);
			}
			
			return event;
		} catch (RuntimeException e) {
			throw new ConfigurationChangeException(
					"Laufzeitfehler beim Anwenden der Einstellung für den Service " + 
					getService().getServiceName(), e);
		}
	}

	@Override
	public void globalLogLevelChange(Level oldLogLevel, Level newLogLevel) {
		if (!initialized) return;
		
		Level ourLevel = serviceContextProperties.getLogLevel();
		
		// Same rule as in init, but against the new server level: the lower toInt wins. For
		// example, own WARN (30) under a new INFO (20) sets INFO, while own DEBUG (10) keeps
		// DEBUG.
		if (ourLevel.toInt() >= newLogLevel.toInt())
			serverContext.getLoggerEngine().setLoggerLogLevel(serviceLogger, newLogLevel);
		else
			serverContext.getLoggerEngine().setLoggerLogLevel(serviceLogger, ourLevel);
	}
}
