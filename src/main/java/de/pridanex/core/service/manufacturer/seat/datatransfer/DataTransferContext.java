/*
 * Keeps one Transmitter per company that has data transfer enabled and lets a socket client run
 * all of them on demand. start registers this object as the handler for the "enter SeatTransfer"
 * command and then builds the transmitters from the service's company configurations. configChange
 * checks each company's settings and, outside test mode, rebuilds the whole list. shutdown stops
 * every transmitter. The transmitter list is the shared state: activateTransmitter and
 * stopTransmitter are synchronized, and the socket path locks the same monitor while it iterates,
 * so a rebuild and a manual run never overlap.
 */
package de.pridanex.core.service.manufacturer.seat.datatransfer;

import de.pridanex.api.comm.socket.ClientSocketConnection;
import de.pridanex.api.comm.socket.SocketEngineException;
import de.pridanex.api.comm.socket.SocketProtocolException;
import de.pridanex.api.comm.socket.SocketProtocolHandler;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationEntry;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.seat.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.seat.SeatService;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTransferContext extends AbstractDynamicSubService<SeatService> implements SocketProtocolHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DataTransferContext.class);

    /**
     * These hosts can be overridden by system properties, which are read once when the class is
     * initialised. Setting a property later has no effect on them.
     */
    private static final String WAN_ADDRESS_EXTRANET        = System.getProperty("seat.datatransfer.extranet-host", "wan-gateway-a.example");
    private static final String WAN_ADDRESS_INTERNET        = System.getProperty("seat.datatransfer.internet-host", "wan-gateway-b.example");
    private static final String WAN_ADDRESS_INTERNAL_TEST   = System.getProperty("seat.datatransfer.test-host", "10.0.0.17");

    /**
     * Port used for both WAN types. The local test port applies only when the login switches to
     * the internal test server in activateTransmitter.
     */
    private static final int SftpPort                       = 4647;
    private static final int SftpPortLocalTest              = 37290;

    /**
     * Holds the transmitters that are currently active. activateTransmitter replaces the contents
     * as a whole, and every access happens while holding this object's monitor.
     */
    private List<Transmitter> transmitter                   = new ArrayList<>();

    public DataTransferContext(SeatService service) {
        super(service);
    }

    @Override
    public void start() throws ServiceException {
        // Beobachte das Protokoll
        try {
            // If registration fails, the error is only logged and start carries on, so
            // transmitters are still built but no socket client can trigger them.
            service.getServerContext().getSocketEngine().addProtocolHandler("enter SeatTransfer", this);
        } catch (SocketEngineException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }

        // Konfiguration einlesen
        activateTransmitter();
    }

    /**
     * A session reads exactly one line after the greeting. Only "start transfer" runs the
     * transmitters, in list order, with a progress line sent before each one; any other input gets
     * "-ERR". An IOException is logged rather than rethrown, and the finally block ends the
     * connection in every case, so each session carries a single command.
     */
    @Override
    public void forwardCommunication(String startCommand, ClientSocketConnection clientConnection)
            throws SocketProtocolException {
        try {
            clientConnection.println("+OK SeatTransfer entered");
            String command = clientConnection.readLine();
            if ("start transfer".equals(command)) {
                // Locking this object keeps activateTransmitter and stopTransmitter from changing
                // the list during the loop, which would otherwise risk a
                // ConcurrentModificationException. A configuration change therefore waits until
                // every transmission has finished.
                synchronized (this) {
                    for (Transmitter transmitter : this.transmitter) {
                        clientConnection.println("Starte Transfer "+transmitter.getName());
                        transmitter.execute();
                    }
                }
                clientConnection.println("+OK Ausfuehrung erfolgreich abgeschlossen");
            } else {
                clientConnection.println("-ERR Command not understood");
            }

        } catch (IOException e) {
            LOG.error(e.getLocalizedMessage(), e);
        } finally {
            clientConnection.aboard();
        }
    }

    @Override
    public void shutdownHandler() {}

    @Override
    public void shutdown() {
        stopTransmitter();
    }

    @Override
    public String getSubServiceId() {
        return "DataTransfer";
    }

    /**
     * Sets a test result on each company's data-transfer entries. When a company has the feature
     * disabled, all dependent keys are marked Ok. When it is enabled, the WAN type must be
     * INTERNET or EXTRANET, login and password must be non-empty, and both times must parse as ISO
     * local times with the from-time strictly earlier. For example, "08:00" to "09:00" passes,
     * while "09:00" to "09:00" marks both entries as errors.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        ConfigurationChangeEntry entry = null;
        ConfigurationEntry newValue  = null;

        for (Firma firma : service.getServerContext().getDmsEngine().getFirmen()) {
            entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].datatransfer.enable");
            newValue = entry.getNewValue();

            // Basis-Entry ist Ok
            entry.setTestResult(ConfigurationChangeEntry.Result.Ok);

            if (newValue.getBoolean()) {
                entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].datatransfer.wan-type");
                newValue = entry.getNewValue();
                if ("INTERNET".equals(newValue.getString())
                ||  "EXTRANET".equals(newValue.getString())) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                } else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Unbekannte Einstellung: "+newValue.getString());
                }

                entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].datatransfer.sftp.login");
                newValue = entry.getNewValue();
                if (newValue.isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                } else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "SFTP Login muss angegeben worden sein");
                }

                entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].datatransfer.sftp.password");
                newValue = entry.getNewValue();
                if (newValue.isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                } else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "SFTP Passwort muss angegeben worden sein");
                }

                // Each time stays null when its entry is empty or does not parse, which skips the
                // ordering check below. An Ok result for the time entries is set only inside that
                // check.
                LocalTime timeFrom = null;
                LocalTime timeTo  = null;

                ConfigurationChangeEntry timeFromEntry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].datatransfer.transfertime-from");
                newValue = timeFromEntry.getNewValue();
                if (newValue.isNotEmpty()) {
                    try {
                        timeFrom = LocalTime.parse(newValue.getString());
                    } catch (DateTimeParseException e) {
                        timeFromEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler bei der Von-Zeitangabe: "+e.getLocalizedMessage());
                    }
                } else {
                    timeFromEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "DATATRANSFER_TRANSFERTIME_FROM muss angegeben worden sein");
                }

                ConfigurationChangeEntry timeToEntry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].datatransfer.transfertime-to");
                newValue = timeToEntry.getNewValue();
                if (newValue.isNotEmpty()) {
                    try {
                        timeTo = LocalTime.parse(newValue.getString());
                    } catch (DateTimeParseException e) {
                        timeToEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler bei der Bis-Zeitangabe: "+e.getLocalizedMessage());
                    }
                } else {
                    timeToEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "DATATRANSFER_TRANSFERTIME_TO muss angegeben worden sein");
                }
                // Die Reihenfolge nur pruefen, wenn beide Zeiten gueltig sind
                if (timeFrom != null && timeTo != null) {
                    // Both times are compared within a single day, so a window that crosses
                    // midnight, such as 22:00 to 02:00, is rejected.
                    if (timeFrom.isBefore(timeTo)) {
                        timeFromEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                        timeToEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                    } else {
                        timeFromEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "Zeitangabe liegt hinter der Bis-Zeit");
                        timeToEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "Zeitangabe liegt vor der Von-Zeit");
                    }
                }

            } else {
                // With the feature disabled, every dependent key is marked Ok, so whatever values
                // they hold produce no errors.
                event.setOkTestResults(firma.getFirmenNr(), new String[] {
                        "company[{company}].datatransfer.wan-type",
                        "company[{company}].datatransfer.sftp.login",
                        "company[{company}].datatransfer.sftp.password",
                        "company[{company}].datatransfer.transfertime-from",
                        "company[{company}].datatransfer.transfertime-to",
                });
            }
        }

        // In test mode only the results are recorded. Otherwise the transmitters are rebuilt from
        // the service's company configurations.
        if (!isTest) {
            activateTransmitter();
        }
    }


    /**
     * Shuts down each transmitter and then empties the list. activateTransmitter calls this method
     * while it already holds the same monitor; Java monitors are reentrant, so this does not
     * block.
     */
    private synchronized void stopTransmitter() {
        for (Transmitter transmitter : this.transmitter) {
            LOG.info("[firma: %d] Deaktiviere Transmitter".formatted(transmitter.getFirma()));
            transmitter.shutdown();
        }
        this.transmitter.clear();
    }

    // Synchronisiere jeden und alle Transmitter
    private synchronized void activateTransmitter() {
        // Starte jeden Transmitter neu. Dafür müssen zunächst die alten deaktiviert werden.
        stopTransmitter();

        // Die Firmenkonfigurationen einlesen
        for (CompanyConfiguration companyConfiguration : service.getCompanyConfigurations()) {

            // Each enabled company gets exactly one transmitter. Any WAN type other than
            // "EXTRANET", including unexpected strings, selects the internet host.
            if (companyConfiguration.isDatatransferEnabled()) {
                LOG.info("[firma: %d] Aktiviere Transmitter".formatted(companyConfiguration.getFirma().getFirmenNr()));
                String sftpHost = companyConfiguration.getDatatransferWanType();
                int sftpPort    = SftpPort;
                String remoteBasePath = "/";
                if (sftpHost.equals("EXTRANET")) {
                    // Extranet-Configuration
                    sftpHost = WAN_ADDRESS_EXTRANET;
                } else {
                    // Internet-Configuration
                    sftpHost = WAN_ADDRESS_INTERNET;
                }
                final String sftpUser           = companyConfiguration.getDatatransferSftpLogin();
                final String sftpPass           = companyConfiguration.getDatatransferSftpPassword();

                // The login "sftp-test" overrides host, port and base path whatever the WAN type
                // is. The remote base path then becomes "/home/" instead of "/".
                if ("sftp-test".equals(sftpUser)) {
                    LOG.warn("Der SFTP-Benutzer heisst sftp-test, daher wird auf den internen Testserver umgestellt");
                    sftpHost = WAN_ADDRESS_INTERNAL_TEST;
                    sftpPort = SftpPortLocalTest;
                    remoteBasePath = "/home/";
                }

                // If either time fails to parse, both fall back to 08:00 and 09:00, even when the
                // other one parsed correctly.
                LocalTime timeFrom = null;
                LocalTime timeTo = null;
                try {
                    timeFrom = LocalTime.parse(companyConfiguration.getDatatransferTransfertimeFrom());
                    timeTo = LocalTime.parse(companyConfiguration.getDatatransferTransfertimeTo());
                } catch (DateTimeParseException e) {
                    LOG.error("Fehler bei der Interpretation der Von-/Bis-Zeiten. Es werden 08:00 und 09:00 angenommen", e);
                    timeFrom = LocalTime.of(8, 0);
                    timeTo = LocalTime.of(9, 0);
                }
                try {
                    // A DataTransferException raised here skips only this company; the remaining
                    // companies are still activated.
                    Transmitter transmitter = new Transmitter(service,
                        companyConfiguration.getFirma().getFirmenNr(),
                        sftpHost,
                        sftpPort,
                        sftpUser,
                        sftpPass,
                        remoteBasePath,
                        timeFrom, timeTo
                    );
                    this.transmitter.add(transmitter);
                    LOG.info("Tansmitter eingestellt: " + transmitter.toString());
                } catch (DataTransferException e) {
                    LOG.error("Fehler während der Erzeugung des SEAT-Transmitters: "+e.getLocalizedMessage(), e);
                }
            }
        }
    }
}
