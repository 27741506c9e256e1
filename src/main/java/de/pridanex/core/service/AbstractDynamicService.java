/*
 * Base class for dynamic services. It keeps the ID and name passed in by the subclass. When
 * setServiceContext binds a context, it caches that context's server context, configuration and
 * settings. Subclasses still supply start, shutdown and configChange. Logger name and parameter
 * class both return null, so the defaults apply.
 */
package de.pridanex.core.service;

import de.pridanex.core.ServerContext;
import de.pridanex.core.config.PersistenceConfiguration;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.service.ServiceGlobals;

/**
 * Basis der dynamischen Dienste. Die Felder zum Kontext werden gesetzt, sobald der
 * {@link DynamicServiceContext} den Dienst vor dem Start an sich bindet.
 */
public abstract class AbstractDynamicService implements DynamicService {

	private final String serviceId;
	private final String serviceName;

	/**
	 * Null until setServiceContext runs. The three fields below hold the objects the context
	 * returned at that moment and are not read again later.
	 */
	protected AbstractServiceContext serviceContext;
	protected ServerContext serverContext;
	protected Configuration configuration;
	protected PersistenceConfiguration settings;

	protected AbstractDynamicService(String serviceId, String serviceName) {
		this.serviceId = serviceId;
		this.serviceName = serviceName;
	}

	@Override
	public void setServiceContext(AbstractServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		// A null context fails here with NullPointerException.
		this.serverContext = serviceContext.getServerContext();
		this.configuration = serviceContext.getConfiguration();
		this.settings = serviceContext.getSettings();
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public String getLoggerName() {
		return null;
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return null;
	}

	public AbstractServiceContext getServiceContext() {
		return serviceContext;
	}

	public ServerContext getServerContext() {
		return serverContext;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public PersistenceConfiguration getSettings() {
		return settings;
	}

	public boolean isDebuggingEnabled() {
		// Returns false before a context is bound instead of failing.
		return serviceContext != null && serviceContext.isDebuggingEnabled();
	}

	/**
	 * Dateiablage der Datenbank mit der Service-ID als Präfix
	 */
	public DatabaseFileServer getServiceFileServer() {
		// Needs a bound context, because serverContext is null before that. The service ID keeps
		// each service's files under its own prefix.
		return serverContext.getDatabaseEngine().getFileServer(serviceId);
	}
}
