package de.bravania.shared.config;

/**
 * Parameter der Server-Konfiguration (configuration.prop im Repository)
 */
public interface ServerConfigurationParameter {

	/** Pfad des DMS */
	@Parameter
	String DMS_PATH = "dms.path";

	/** Kundennummer des DMS */
	@Parameter
	String DMS_KDNR = "dms.kdnr";

	/** Schlüssel des DMS statt des mitgelieferten verwenden */
	@Parameter(defaultValue = "false")
	String DMS_KDNRKEY_OVERRIDE = "dms.kdnrkey.override";

	/** Schlüssel des DMS (verschlüsselt) */
	@Parameter
	String DMS_KEY = "dms.key";

	/** Debugging des Servers */
	@Parameter(defaultValue = "false")
	String DEBUGGING_CORE = "debugging.core";

	/** Debugging aller Komponenten */
	@Parameter(defaultValue = "false")
	String DEBUGGING_GLOBAL = "debugging.global";

	/** Log-Level des Servers */
	@Parameter(defaultValue = "INFO")
	String LOGGER_SERVER_LEVEL = "logger.server.level";

	/** Protokollierung der Client-Kommunikation */
	@Parameter(defaultValue = "false")
	String LOGGER_TRACE_CLIENTCOMM = "logger.trace.clientcomm";

	/** HTTP-Proxy verwenden */
	@Parameter(defaultValue = "false")
	String HTTP_PROXY = "http.proxy";

	/**
	 * This parameter has no default, so it reads as null until set.
	 */
	@Parameter
	String HTTP_PROXY_HOST = "http.proxy.host";

	/**
	 * The port is stored as text. Readers parse "8080" themselves.
	 */
	@Parameter(defaultValue = "8080")
	String HTTP_PROXY_PORT = "http.proxy.port";

	/** Port der vom Server verwalteten Datenbank */
	@Parameter(defaultValue = "5433")
	String DB_MANAGED_PORT = "db.managed.port";

	/** Maximale Anzahl Verbindungen der vom Server verwalteten Datenbank */
	@Parameter(defaultValue = "100")
	String DB_MANAGED_MAX_CONNECTIONS = "db.managed.max-connections";

	/** Weitere Netze (CIDR, kommagetrennt), die auf die verwaltete Datenbank zugreifen dürfen */
	@Parameter
	String DB_MANAGED_ADDITIONAL_NETWORKS = "db.managed.additional-networks";

	/** Spiegelung der DMS-Daten in die Datenbank */
	@Parameter(defaultValue = "false")
	String DB_MIRRORENGINE_ENABLED = "db.mirrorengine.enabled";

	/** Stand der Konfigurations-Upgrades */
	@Parameter(defaultValue = "0")
	String UPGRADE_VERSION = "upgrade.version";

	/** Updates des Servers automatisch installieren */
	@Parameter(defaultValue = "false")
	String UPDATER_AUTOINSTALL = "updater.autoinstall";

	/** Updates des DMS abgeschaltet */
	@Parameter(defaultValue = "false")
	String DMSUPDATER_DISABLED = "dmsupdater.disabled";

	/** Ereignisgesteuerter SMS-Versand */
	@Parameter(defaultValue = "false")
	String SMS_EVENTGENERATED_ENABLED = "sms.eventgenerated.enabled";

	/**
	 * Without a stored value, mail goes to a local SMTP server.
	 */
	@Parameter(defaultValue = "localhost")
	String MAIL_SMTP_HOST = "mail.smtp.host";

	/**
	 * The port is stored as text.
	 */
	@Parameter(defaultValue = "25")
	String MAIL_SMTP_PORT = "mail.smtp.port";

	/**
	 * This parameter has no default, so it is null until configured.
	 */
	@Parameter
	String MAIL_FROM = "mail.from";

	/**
	 * This parameter has no default, so it is null until configured.
	 */
	@Parameter
	String MAIL_ADMIN_ADDRESS = "mail.admin.address";

	/**
	 * This parameter has no default, so it is null until configured.
	 */
	@Parameter
	String MAIL_CUSTOMER_ADDRESS = "mail.customer.address";

	/**
	 * This parameter has no default, so it is null until configured.
	 */
	@Parameter
	String MAIL_VENDOR_ADDRESS = "mail.vendor.address";
}
