/*
 * Dynamic service "M035" that owns the IA-XD transferer and the Autopart, DataTransfer and DSMARIA
 * contexts. start builds all four objects and then starts the three contexts. shutdown stops the
 * contexts and clears every reference. configChange first marks the country and partner codes as
 * passing for each company, then hands the event to each context in turn. getCompanyConfigurations
 * reads the settings of all companies from the configuration on every call.
 */
package de.pridanex.core.service.manufacturer.seat;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.seat.autopart.AutopartContext;
import de.pridanex.core.service.manufacturer.seat.datatransfer.DataTransferContext;
import de.pridanex.core.service.manufacturer.seat.dsmaria.DSMARIAContext;
import de.pridanex.core.service.manufacturer.seat.iaxd.IAXDTransferer;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.manufacturer.seat.ConfigurationParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Schnittstellenpaket Seat: Autopart und DSMARIA über den IA-XD-Datenaustausch sowie die
 * SFTP-Datenübertragung.
 */
public class SeatService extends AbstractDynamicService implements ConfigurationParameter {

	/**
	 * These fields are null before start and after shutdown, and the getters then return null.
	 */
	private IAXDTransferer iaxdTransferer;
	private AutopartContext autopartContext;
	private DataTransferContext dataTransferContext;
	private DSMARIAContext dsmariaContext;

	public SeatService() {
		super("M035", "Schnittstellenpaket Seat");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	/**
	 * Der IA-XD-Transferer entsteht zuerst, da sich Autopart schon im Konstruktor daran anmeldet.
	 */
	@Override
	public void start() throws ServiceException {
		this.iaxdTransferer = new IAXDTransferer(this);
		this.autopartContext = new AutopartContext(this);
		this.dataTransferContext = new DataTransferContext(this);
		this.dsmariaContext = new DSMARIAContext(this);

		// All four objects are assigned before any context starts, so a context can already reach
		// the others through the getters while starting.
		this.autopartContext.start();
		this.dataTransferContext.start();
		this.dsmariaContext.start();
	}

	@Override
	public void shutdown() {
		// Checking autopartContext alone skips the stop calls when start never ran, because start
		// assigns the three contexts together.
		if (this.autopartContext != null) {
			this.autopartContext.shutdown();
			this.dataTransferContext.shutdown();
			this.dsmariaContext.shutdown();
		}
		// The references are cleared in any case, so the next start builds fresh instances.
		this.autopartContext = null;
		this.dataTransferContext = null;
		this.dsmariaContext = null;
		this.iaxdTransferer = null;
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Ländercode und Partnercode prüfen Autopart und DSMARIA, wenn sie freigeschaltet sind
		for (Firma f : this.serverContext.getDmsEngine().getFirmen()) {
			// This runs for every DMS company, enabled or not; the context calls below then add
			// their own checks.
			event.setOkTestResults(f.getFirmenNr(), new String[] { COUNTRYCODE, PARTNERCODE });
		}
		// The contexts are used without a null check, so this method needs start to have run.
		this.autopartContext.configChange(event, isTest);
		this.dataTransferContext.configChange(event, isTest);
		this.dsmariaContext.configChange(event, isTest);
	}

	public IAXDTransferer getIaxdTransferer() {
		return iaxdTransferer;
	}

	public AutopartContext getAutopartContext() {
		return autopartContext;
	}

	public DSMARIAContext getDsmariaContext() {
		return dsmariaContext;
	}

	/**
	 * Liest die Einstellungen aller Firmen bei jedem Aufruf neu.
	 */
	public List<CompanyConfiguration> getCompanyConfigurations() {
		// There is one entry per DMS company, including companies with every interface disabled;
		// the list is not filtered by the flags.
		List<CompanyConfiguration> list = new ArrayList<>();
		for (Firma firma : this.serverContext.getDmsEngine().getFirmen()) {
			int firmNr = firma.getFirmenNr();
			CompanyConfiguration config = new CompanyConfiguration(firma);
			config.setAutopartEnabled(this.configuration.getBoolean(firmNr, AUTOPART_ENABLE, false));
			config.setDsmariaEnabled(this.configuration.getBoolean(firmNr, DSMARIA_ENABLE, false));
			config.setDatatransferEnabled(this.configuration.getBoolean(firmNr, DATATRANSFER_ENABLE, false));
			// String parameters are stored exactly as getString returns them, with no default.
			config.setCountryCode(this.configuration.getString(firmNr, COUNTRYCODE));
			config.setDealerNumber(this.configuration.getString(firmNr, PARTNERCODE));
			config.setDatatransferWanType(this.configuration.getString(firmNr, DATATRANSFER_WAN_TYPE));
			config.setDatatransferSftpLogin(this.configuration.getString(firmNr, DATATRANSFER_SFTP_LOGIN));
			config.setDatatransferSftpPassword(this.configuration.getString(firmNr, DATATRANSFER_SFTP_PASSWORD));
			config.setDatatransferTransfertimeFrom(this.configuration.getString(firmNr, DATATRANSFER_TRANSFERTIME_FROM));
			config.setDatatransferTransfertimeTo(this.configuration.getString(firmNr, DATATRANSFER_TRANSFERTIME_TO));
			list.add(config);
		}
		return list;
	}
}
