/*
 * Runs the FSales sub-service, which publishes an FsalesService at the HTTP path "/fsales". The
 * service is told which company numbers have fsales enabled. start needs the DMS mirror server,
 * registers the service and gives it the enabled companies. configChange recomputes that set from
 * the new values and passes it on, except during a test. shutdown stops and unregisters the
 * service.
 */
package de.pridanex.core.service.thirdparty.fmade.fsales;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.thirdparty.fmade.FmadeService;
import de.bravania.shared.service.thirdparty.fmade.ConfigurationParameter;

import java.util.HashSet;
import java.util.Set;

/**
 * Import des Datenaustauschformates S-MIT über einen WebService von fmade
 */
public class FsalesContext extends AbstractDynamicSubService<FmadeService> implements DynamicSubService, ConfigurationParameter {

    /**
     * This is null until start has registered the service and again after shutdown.
     */
    private FsalesService fsalesService = null;

    public FsalesContext(FmadeService service) {
        super(service);
    }

    @Override
    public String getSubServiceId() {
        return "FSales";
    }

    @Override
    public void start() throws ServiceException {
        // The check runs before anything is registered, so a failure here leaves no web service
        // behind.
        if (!this.service.getServerContext().getDatabaseEngine().isDMSMirrorServerAvailable())
            throw new ServiceException("Dieser Service benötigt die MirrorEngine");

        // ----- Webservice registrieren
        try {
            this.fsalesService = new FsalesService(this);
            this.service.getServerContext().getHttpServerEngine().addService(fsalesService, "/fsales");
        } catch (HTTPServerException e) {
            // The HTTP server's message is copied into the ServiceException text.
            throw new ServiceException("Dieser Server war nicht in der Lage sich am Server als WebService zu registieren. Die Meldung lautete: " + e.getMessage(), e);
        }

        // ----- Konfiguration der Firmen durchlaufen
        final Set<Short> fsalesFirmen = new HashSet<>();
        for (Firma firma : this.service.getServerContext().getDmsEngine().getFirmen()) {
            final int company = firma.getFirmenNr();
            // Unlike the other flag lookups, this call passes no explicit default.
            final boolean enabled = this.service.getConfiguration().getBoolean(company, "company[{company}].fsales.enabled");
            if (enabled)
                fsalesFirmen.add((short) firma.getFirmenNr());
        }

        // ----- Aktive Firmen an den WebService übergeben
        this.fsalesService.setSmitFirmen(fsalesFirmen);
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // ----- Konfiguration der Firmen durchlaufen, Tests schreiben und Firmen suchen, die aktiv sind
        final Set<Short> fsalesFirmen = new HashSet<>();
        for (Firma firma : this.service.getServerContext().getDmsEngine().getFirmen()) {
            final int company = firma.getFirmenNr();
            event.setOkTestResults(company, new String[]{
                "company[{company}].fsales.enabled",
                "company[{company}].fsales.model-short-field",});
            ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(company, "company[{company}].fsales.enabled");
            // In test mode no company is collected, and the set is not passed on below, so a test
            // never changes the running web service.
            if (!isTest && entry.getNewValue().getBoolean())
                fsalesFirmen.add((short) firma.getFirmenNr());
        }
        // Firmen an den DatenAustauschServer übergeben
        if (!isTest)
            this.fsalesService.setSmitFirmen(fsalesFirmen);
    }

    /**
     * The null check makes a second shutdown, or one after a failed start, do nothing.
     */
    @Override
    public void shutdown() {
        if (this.fsalesService != null) {
            this.fsalesService.shutdown();
            this.service.getServerContext().getHttpServerEngine().removeService(this.fsalesService);
            this.fsalesService = null;
        }
    }

    /**
     * This returns null before start and after shutdown.
     */
    public FsalesService getFsalesService() {
        return this.fsalesService;
    }

}
