/*
 * Manages one service through a state machine. The constructor creates the instance, its
 * directories, configuration, logger and file appender, and leaves the state INSTANTIATED.
 * initializeService moves it to INITIALIZED or ERROR, internalStartService moves it to STARTET,
 * and shutdownService returns it to INITIALIZED. The enabled flag, log level and debugging flag
 * live in the service configuration itself, so setConfig both validates these keys and acts on
 * them, starting or stopping the service when enabled flips. Failures during initialize, start and
 * stop are logged and recorded as ERROR rather than rethrown.
 */
package de.pridanex.core.service;

import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeEventImpl;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationChangeResult;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.log.GlobalLogLevelListener;
import de.renvofen.commons.config.impl.CombinedReadOnlyConfig;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.AbstractServiceConfigurationParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ServiceContext implements GlobalLogLevelListener, AbstractServiceContext {
	
	/**
	 * shutdownService returns to INITIALIZED, while internalStartService also accepts STOPPED as a
	 * starting state.
	 */
	public enum ServiceState {INSTANTIATED, INITIALIZED, STARTET, ERROR, STOPPED, HALT};
	
	private final static Logger LOG = LoggerFactory.getLogger(ServiceContext.class);
	
	private ServerContext serverContext;
	
	private Class<? extends Service> serviceClass;
	
	private Service service;
	
	private ServiceState currentState;
	
	private String serviceId;
	
	private File workDirectory;
	
	private File serviceDirectory;
	
	private Configuration serviceConfiguration;
	
	private PersistenceConfiguration serviceProperties;
	
	private Logger serviceLogger;

	/**
	 * The service is instantiated immediately and supplies its own id, which names both
	 * directories; only the service directory is created here. Reflection and configuration IO
	 * errors propagate to the caller.
	 */
	public ServiceContext(final ServerContext serverContext, final Class<? extends Service> serviceClass) throws InstantiationException, IllegalAccessException, IOException {
		super();
		
		this.serverContext = serverContext;
		this.serviceClass = serviceClass;
		
		this.currentState = ServiceState.INSTANTIATED;
		
		this.service = serviceClass.newInstance();
		this.serviceId = this.service.getServiceId();
		
		this.workDirectory = new File(serverContext.getServerProperties().getWorkPath(), "services" + File.separatorChar + this.serviceId);
		
		this.serviceDirectory = new File(serverContext.getServerProperties().getServicesPath(), this.serviceId);
		this.serviceDirectory.mkdirs();

		File propertiesFile = new File(serviceDirectory, "service.properties");
		this.serviceProperties = new PersistenceConfiguration(propertiesFile);
		
		File configurationFile = new File(serviceDirectory, "service.config");
		this.serviceConfiguration = new Configuration(new PersistenceConfiguration(configurationFile));
		Class<? extends AbstractServiceConfigurationParameter> defaults = this.service.getConfigurationParameterClass();
		if (defaults != null)
			this.serviceConfiguration.applyDefaultsFromClass(defaults);
		else
			this.serviceConfiguration.applyDefaultsFromClass(AbstractServiceConfigurationParameter.class);
		
		this.serviceLogger = LoggerFactory.getLogger(_getLoggerName());
		
		// A level is restored only when logger.level differs from its default; otherwise the
		// logger keeps its current level. Level.valueOf throws IllegalArgumentException for a name
		// that is not an slf4j level constant.
		if(!serviceConfiguration.isDefault("logger.level")){
			String logLevel = serviceConfiguration.getString("logger.level");
			serverContext.getLoggerEngine().setLoggerLogLevel(serviceLogger, Level.valueOf(logLevel));
			serviceLogger.info("Logger mit Level " + logLevel + " wiederhergestellt");
		}
		
		// An appender failure is only logged, so the context is still built.
		try {
			serverContext.getLoggerEngine().addRollingFileAppender(serviceLogger, this.service.getServiceName(), serverContext.getServerProperties().getProperty("org.apache.log4j.RollingFileAppender#PatternLayout"), serviceDirectory.toPath().resolve("service.log"));
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}

		// The service receives its context, and the context registers for global level changes,
		// only after everything above is in place.
		this.service.setServiceContext(this);
		
		serverContext.getLoggerEngine().addGlobalLogLevelChangedListener(this);
	}

	@Override
	public boolean isDebuggingEnabled() {
		return this.serviceConfiguration.getBoolean("debugging");
	}

	@Override
	public ServerContext getServerContext() {
		return this.serverContext;
	}

	@Override
	public Configuration getConfiguration() {
		return this.serviceConfiguration;
	}

	@Override
	public PersistenceConfiguration getSettings() {
		return this.serviceProperties;
	}
	
	/**
	 * Handles the three keys the context owns before passing the event on to the service. It is
	 * called once with isTest true, which only records results, and once with isTest false, which
	 * also starts or stops the service.
	 */
	private void configChange(ConfigurationChangeEvent event, final boolean isTest) throws ConfigurationChangeException {
		ConfigurationChangeEntry entry = event.getConfigurationChangeEntry("enabled");
		// Enabling a service that is not running works only from INITIALIZED: the test pass
		// approves it and the apply pass performs the start. A start failure becomes an Error
		// result on the entry. Any other state, such as ERROR or STOPPED, is rejected with that
		// state in the message.
		if (entry.getNewValue().getBoolean() && currentState != ServiceState.STARTET) {
			if (currentState == ServiceState.INITIALIZED) {
				try {
					if (!isTest) internalStartService();
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} catch (ServiceException e) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler beim Starten: " + e.getLocalizedMessage());
				}	
			} else if (currentState == ServiceState.STARTET) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der Dienst läuft bereits");
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der Dienst hat einen ungültigen Zustand: " + currentState);
			}
		} else if (!entry.getNewValue().getBoolean() && currentState == ServiceState.STARTET) {
			
			// Disabling a running service stops it in the apply pass and marks all entries OK, so
			// the service's own configChange is not consulted.
			if (currentState == ServiceState.STARTET) {
				if (!isTest) shutdownService();
				event.setAllOk();
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der Dienst läuft nicht");
			}
			
			return; //Important: Don't change anything, but return here. Otherwise the logLevel would be set while shutdown
		}
		
		// A changed level is set directly, without the comparison against the server level that
		// _revalidateLogLevel applies.
		entry = event.getConfigurationChangeEntry("logger.level");
		if (entry.hasChanged()) {
			this.serverContext.getLoggerEngine().setLoggerLogLevel(
					this.serviceLogger, 
					Level.valueOf(entry.getNewValue().getString())
				);
			LOG.info("Logging für " + serviceLogger.getName() + " wurde auf "  + Level.valueOf(entry.getNewValue().getString()) + " geändert");
		}
		
		entry = event.getConfigurationChangeEntry("debugging");
		if (entry.hasChanged()) {
			if (entry.getNewValue().getBoolean() == true)
				LOG.warn("Debugging für " + serviceLogger.getName() + " wurde aktiviert");
			else
				LOG.info("Debugging für " + serviceLogger.getName() + " wurde deaktiviert");
		}
		
		// The context has already handled these keys, so they are marked OK before the service
		// judges the rest.
		event.setOkTestResults(new String[] {
				"enabled", 
				"logger.level",
				"debugging"
			});
		
		service.configChange(event, isTest);
	}

	@Override
	public File getWorkDirectory() {
		return this.workDirectory;
	}

	@Override
	public File getTempDirectory() {
		return serverContext.getTmpDir();
	}

	@Override
	public Path getWorkPath() {
		return this.workDirectory.toPath();
	}

	@Override
	public Path getTempPath() {
		return serverContext.getTmpPath();
	}
	
	@Override
	public String getServiceId() {
		return this.serviceId;
	}
	
	/**
	 * Any exception from initialize sets ERROR and is only logged, so callers must check
	 * getCurrentState. There is no state check, so it can run again from any state.
	 */
	public void initializeService() {
		try {
			LOG.trace("Service " + service.getServiceName() + " wird initialisiert");
			
			service.initialize();
			currentState = ServiceState.INITIALIZED;
			
			LOG.trace("Service " + service.getServiceName() + " erfolgreich initialisiert");
		} catch (ServiceException e) {
			currentState = ServiceState.ERROR;
			LOG.error(
					"Während der Initialisierung des Service '" + service.getServiceName() + "' kam es zu einem Fehler: " + e.getLocalizedMessage(),
					e);
		} catch (Exception e) {
			currentState = ServiceState.ERROR;
			LOG.error(
					"Während der Initialisierung des Service '" + service.getServiceName() + "' kam es zu einem Fehler: " + e.getLocalizedMessage(),
					e);
		}
	}
	
	/**
	 * Does nothing unless the state is INITIALIZED and the enabled setting is true; start failures
	 * set ERROR.
	 */
	void startService() {
		if (currentState == ServiceState.INITIALIZED &&
			this.serviceConfiguration.getBoolean("enabled")) {
			try {
				internalStartService();
			} catch (ServiceException e) {
				currentState = ServiceState.ERROR;
				LOG.error(
						"Während dem Starten des Service '" + service.getServiceName() + "' kam es zu einem Fehler: " + e.getLocalizedMessage(),
						e);
			} catch (Exception e) {
				currentState = ServiceState.ERROR;
				LOG.error(
						"Während dem Starten des Service '" + service.getServiceName() + "' kam es zu einem Fehler: " + e.getLocalizedMessage(),
						e);
			}
		}
	}
	
	void shutdownService() {
		if (this.currentState == ServiceState.STARTET) {
			try {
				LOG.trace("Service " + service.getServiceName() + " wird gestoppt");

				service.shutdown();
				// Success returns to INITIALIZED, which internalStartService accepts, so the
				// service can be started again by enabling it.
				currentState = ServiceState.INITIALIZED;

				LOG.trace("Service " + service.getServiceName() + " erfolgreich gestoppt");
			} catch (Exception e) {
				currentState = ServiceState.ERROR;
				LOG.error(
						"Während dem Stoppen des Service '" + service.getServiceName() + "' kam es zu einem Fehler: " + e.getLocalizedMessage(),
						e);
			}
		}
	}
	
	public ServiceState getCurrentState() {
		return this.currentState;
	}
	
	public Service getService() {
		return this.service;
	}

	@Override
	public ConfigurationChangeResult setConfig(Properties newConfig) throws ConfigurationChangeException, IOException {
		// A RuntimeException from either pass is wrapped in ConfigurationChangeException. One
		// example is Level.valueOf on an unknown logger.level name.
		try {
			ConfigurationChangeEventImpl event;
			event = new ConfigurationChangeEventImpl(
								this.serverContext, 
								new CombinedReadOnlyConfig<Configuration>(this.serviceConfiguration), 
								new Configuration(newConfig, this.serviceConfiguration.getDefaultsFromClass()),
								this.serviceConfiguration.getDefaultsFromClass());
			
			//Test for broken or inconsistent configuration
			configChange(event, true);
			
			//Apply the new configuration if no errors
			if (!event.isError()) {
				if (event.hasChanged())
					this.serviceConfiguration.getBaseConfig().replaceProperties(newConfig);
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
		// The levels passed in are ignored; _revalidateLogLevel reads the current server level
		// again.
		_revalidateLogLevel();
	}

	private void internalStartService() throws ServiceException {
		// The state becomes STARTET only after start returns, so an exception from start leaves
		// the state unchanged for the caller to handle.
		if (this.currentState != ServiceState.INITIALIZED && this.currentState != ServiceState.STOPPED) {
			throw new ServiceException(
					"Der Service befindet sich nicht im erwarteten Zustand. Erwartet: " + 
					ServiceState.INITIALIZED + " oder " + ServiceState.STOPPED + ", Ist: " + 
					this.currentState);
		}
		
		LOG.trace("Service " + service.getServiceName() + " wird gestartet");

		service.start();
		currentState = ServiceState.STARTET;

		LOG.trace("Service " + service.getServiceName() + " erfolgreich gestartet");
	}
	
	private String _getLoggerName(){
		String loggerName = service.getLoggerName();
		if (loggerName == null) loggerName = this.serviceClass.getPackage().getName();
		return loggerName;
	}
	
	private void _revalidateLogLevel(){
		Level ourLogLevel = Level.valueOf(serviceConfiguration.getString("logger.level"));
		Level globalLogLevel = serverContext.getLoggerEngine().getServerLogLevel();

		Level newLogLevel = ourLogLevel;
		// A lower toInt means more verbose, so the more verbose of the two levels wins. For
		// example, a configured ERROR (40) under a global INFO (20) gives INFO, while a configured
		// DEBUG (10) keeps DEBUG.
		if(ourLogLevel.toInt() >= globalLogLevel.toInt())
			newLogLevel = globalLogLevel;
		
		serverContext.getLoggerEngine().setLoggerLogLevel(serviceLogger, newLogLevel);
	}
}
