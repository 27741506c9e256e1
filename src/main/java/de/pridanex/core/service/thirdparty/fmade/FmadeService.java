/*
 * Registers the fmade service under "M109" and hands configuration, start and shutdown to a single
 * FsalesContext built in the constructor. Before that sub-service starts, settings rows in the
 * server_property table that still carry the old plugin name are moved to "M109".
 */
package de.pridanex.core.service.thirdparty.fmade;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.thirdparty.fmade.fsales.FsalesContext;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.thirdparty.fmade.ConfigurationParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schnittstelle für den Datenaustausch mit fmade
 */
public class FmadeService extends AbstractDynamicService implements ConfigurationParameter {

    private static final Logger LOG = LoggerFactory.getLogger(FmadeService.class);
    private FsalesContext fsales = null;

    public FmadeService() {
        super("M109", "fmade");
        // The context gets this service so it can reach the server context and the configuration.
        this.fsales = new FsalesContext(this);
    }

    @Override
    public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
        return ConfigurationParameter.class;
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        this.fsales.configChange(event, isTest);
    }

    @Override
    public void start() throws ServiceException {
        // A failed migration is only logged, and fsales.start() below runs either way.
        try (Connection c = this.serverContext.getDatabaseEngine().getConnection()) {
            // Konvertierung von alten Einstellungen im Plugin
            try (PreparedStatement ps = c.prepareStatement(String.format("UPDATE %s SET plugin = ? WHERE plugin = ?", "server_property"))) {
                ps.setString(1, "M109");
                ps.setString(2, "de.pridanex.plugin.nissan");
                // The count is of updated rows. After the first successful run no rows match any
                // more, so later starts update nothing and log nothing.
                final int colsUpdates = ps.executeUpdate();
                if (colsUpdates > 0)
                    LOG.info(colsUpdates + " alte Einstellungen aus dem vorherigen Plugin wurden konvertiert");
            }
            // The explicit commit makes the update persist when the connection is not in
            // auto-commit mode.
            c.commit();
        } catch (SQLException e) {
            LOG.error("Fehler beim Konvertieren von alten Einstellungen in der Datenbank", e);
        }
        this.fsales.start();
    }

    @Override
    public void shutdown() {
        this.fsales.shutdown();
    }

}
