/*
 * Builds the daily "dms" status report: DMS and client versions, license expiry, update mode,
 * per-company DMS status data, and per-company configuration with the valid employees. pullStatus
 * answers only the EarlyDaily interval and returns null for every other interval. Every value is
 * read through the shared ServerContext at call time. A failed query for a single company is
 * recorded or logged, and the loop moves on to the next company. An IOException or
 * LicenseException throws away the whole report and yields null.
 */
package de.pridanex.core.status.appender;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.license.LicenseException;
import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.DateUtils;
import de.bravania.shared.dto.EmployeeDto;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMSAppender implements StatusAppender {

    private static final Logger LOG = LoggerFactory.getLogger(DMSAppender.class);

    private ServerContext context;

    public DMSAppender(ServerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "dms";
    }

    @Override
    public JSONObject pullStatus(Interval interval) {
        // Any interval other than EarlyDaily yields null, so this report is built at most once per
        // daily cycle.
        if(interval != Interval.EarlyDaily) return null;

        try {
            // Check versions
            JSONObject data = new JSONObject();
            data.put("dms.version", context.getDmsEngine().getDmsVersion());
            data.put("client.version", context.getDmsEngine().getClientVersion());
            // A LicenseException raised while reading the license data ends in the catch below,
            // and no report is returned.
            data.put("license.valid.until", context.getLicenseEngine().getExpiresOn().format(DateUtils.dateTimeFormatter_dd_MM_yyyy));

            // Look for update options
            if(context.getServerConfig().getBoolean("dmsupdater.disabled")) data.put("update.mode", "disabled");
            else if(context.getServerConfig().getBoolean("updater.autoinstall")) data.put("update.mode", "automatic");
            else data.put("update.mode", "manual");
            // The checks above give "disabled" precedence over autoinstall: with both flags true
            // the mode is "disabled", and with neither it is "manual". The last install date is
            // copied from the server properties as a string.
            data.put("update.lastinstall", context.getServerProperties().getString("dmsupdater.last.installed.date"));

            // Add DMS status information
            JSONObject dms_status = new JSONObject();
            // The object is attached before it is filled, so entries added in the loop below still
            // appear in the result.
            data.put("dms_status", dms_status);
            for(Firma firma : context.getDmsEngine().getDmsProxy().getFirmen()) {
                try {
                    JSONObject firmenDaten = context.getDmsEngine().getDmsProxy().getStatusData(firma.getFirmenNr());
                    // Companies whose status query returns null are left out. Keys are the company
                    // number as text, so company 3 becomes "3".
                    if(firmenDaten != null) dms_status.put(""+firma.getFirmenNr(),firmenDaten);
                } catch(Exception e) {
                    // A failing company is logged as a warning and skipped so the remaining
                    // companies are still reported. The stack trace goes only to debug level.
                    LOG.warn("Fehler bei der Abfrage von Firma "+firma.getFirmenNr()+" für die Statusmeldung: "+e.getLocalizedMessage());
                    LOG.debug(e.getMessage(),e);
                }
            }

            // Add DMS configuration
            JSONArray companyConfigurations = new JSONArray();
            data.put("company_configurations", companyConfigurations);
            // This list comes from the DMS engine, not from the proxy list used for dms_status, so
            // the two sections may cover different companies.
            List<Firma> firmen = context.getDmsEngine().getFirmen();
            for(Firma firma : firmen) {
                JSONObject companyConfiguration = new JSONObject();
                JSONArray mitarbeiterArray = new JSONArray();
                companyConfigurations.put(companyConfiguration);
                companyConfiguration.put("mitarbeiter", mitarbeiterArray);
                companyConfiguration.put("companyNr", firma.getFirmenNr());
                companyConfiguration.put("companyName", firma.getBezeichnung());
                try {
                    companyConfiguration.put("hersteller", context.getDmsEngine().getDmsProxy().getHersteller(firma.getFirmenNr()));
                } catch(Exception e) {
                    // Each of the three proxy lookups fails independently: its field becomes JSON
                    // null, a matching "-error" field carries the message, and the other lookups
                    // still run.
                    companyConfiguration.put("hersteller", JSONObject.NULL);
                    companyConfiguration.put("hersteller-error", "Fehler bei der Abfrage: "+e.getLocalizedMessage());
                }
                try {
                    companyConfiguration.put("parameter", context.getDmsEngine().getDmsProxy().getParameter(firma.getFirmenNr()));
                } catch(Exception e) {
                    companyConfiguration.put("parameter", JSONObject.NULL);
                    companyConfiguration.put("parameter-error", "Fehler bei der Abfrage: "+e.getLocalizedMessage());
                }
                try {
                    companyConfiguration.put("module", context.getDmsEngine().getDmsProxy().getModules(firma.getFirmenNr()));
                } catch(Exception e) {
                    companyConfiguration.put("module", JSONObject.NULL);
                    companyConfiguration.put("module-error", "Fehler bei der Abfrage: "+e.getLocalizedMessage());
                }

                // Valid MITARBEITER
                List<EmployeeDto> mitarbeiterList = context.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO().getValidMitarbeiters(firma.getFirmenNr());
                // Employees are serialized into the array attached earlier. Unlike the proxy
                // calls, this lookup has no per-company catch.
                for(EmployeeDto mitarbeiter : mitarbeiterList) mitarbeiterArray.put(mitarbeiter.toJSON());
            }

            return data;
        } catch(IOException e) {
            // Any IOException from the try block throws away everything collected so far, so no
            // DMS data are sent for this cycle.
            LOG.error("Fehler beim ermitteln der DMS-Versionen. Es werden keine DMS-Daten übermittelt",e);
            return null;
        } catch(LicenseException e) {
            LOG.error("Fehler beim ermitteln der Lizenz-Information. Es werden keine DMS-Daten übermittelt",e);
            return null;
        }
    }
}
