/*
 * Connects a Ford service to the OWS interface, with this context acting as the shared hub for
 * three workers: repair-order processing, claim-status requests and standard-code retrieval. The
 * constructor creates the workers and passes each this context, from which they fetch the JAXB
 * context loaders. start registers a generic message receiver under "Ford::OWS" and requires a
 * PostgreSQL database; only then does it schedule three Quartz cron jobs, start the workers and
 * set the started flag. The execute methods and pushRepairOrder do nothing or fail unless that
 * flag is set, and shutdown removes the registrations and stops the workers.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ObjectFactory;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.RequestClaimStatus.ClaimType;
import de.pridanex.core.statics.Environment;
import de.pridanex.shared.JAXBContextLoader;
import de.renvofen.commons.FUTUREDELETE;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OWSContext extends AbstractDynamicSubService<FordService> {

    private static final Logger              LOG                           = LoggerFactory.getLogger(OWSContext.class);
    
    /**
     * Entfernt bei allen Document-Ids die führende 0
     */
    @FUTUREDELETE(description="Das Entfernen der führenden 0 kann später wieder entfallen")
    protected static List<String> stripDocumentId(Collection<String> orderNumbers) {
        // Only a single leading zero is removed, so "007" becomes "07" and "123" stays unchanged.
        // Elements must not be null, because startsWith would throw.
        List<String> stripped = new ArrayList<String>();
        for (String orderNumber: orderNumbers) {
            if (orderNumber.startsWith("0")) {
                orderNumber = orderNumber.substring(1);
            }
            stripped.add(orderNumber);
        }
        return stripped;
    }

    /**
     * Each loader is created once per context and is read by the workers through the
     * package-private getters below.
     */
    private JAXBContextLoader                spaTransportJAXBContextLoader = JAXBContextLoader
                                                                                   .newInstance(ObjectFactory.class);

    private JAXBContextLoader                gscTransportJAXBContextLoader = JAXBContextLoader
                                                                                   .newInstance(_generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ObjectFactory.class);

    private JAXBContextLoader                dmsJAXBContextLoader          = JAXBContextLoader
                                                                                   .newInstance(_generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0.ObjectFactory.class);

    /**
     * The workers are created in the constructor with this context and are set to null in shutdown
     * after being shut down.
     */
    private ProcessRepairOrder               processRepairOrder;
    private RequestClaimStatus               requestClaimStatus;
    private GetStandardCodes                 getStandardCodes;
    
    /**
     * The handles are kept so that shutdown can remove exactly the jobs that start scheduled.
     */
    private CronJobData                      regularlyCronJobData;
    private CronJobData                      stadardCodesCronJobData;
    private CronJobData                      dailyCronJobData;
    
    /**
     * This flag becomes true only after all three jobs are scheduled and all workers have started
     * without an exception. The synchronized cron methods and pushRepairOrder check it first.
     */
    private boolean                          started                       = false;

    private GenericOWSMessageReceiver        genericMessageReciever;
    
    public OWSContext(FordService fordService) {
        super(fordService);
        processRepairOrder = new ProcessRepairOrder(fordService, this);
        requestClaimStatus = new RequestClaimStatus(fordService, this);
        getStandardCodes = new GetStandardCodes(fordService, this);
    }

    @Override
    public synchronized void start() throws ServiceException {
        // The receiver is registered before the database check, so it stays registered even when
        // the interface remains inactive.
        genericMessageReciever = new GenericOWSMessageReceiver(service);
        service.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::OWS", genericMessageReciever);

        // With any other dialect, no job is scheduled and started stays false, so the cron methods
        // return immediately and pushRepairOrder throws.
        if (service.getServerContext().getDatabaseEngine().getDatabaseDialect() != DatabaseDialect.POSTGRESQL) {
            LOG.warn("Die Schnittstelle OWS kann nicht gestartet werden, da keine externe Postgresql-Datenbank eingestellt wurde");
            return;
        }

        try {
            // These are Quartz expressions with a seconds field. The first runs at minutes 5 and
            // 35 of every hour, the second daily at 07:10:00, and the third at 01:20:00 Monday to
            // Saturday.
            regularlyCronJobData = service.getServerContext().getCronEngine().addQuarzCronJobFlex(OWSRegularlyCronJob.class, "0 5,35 * * * ?");
            dailyCronJobData = service.getServerContext().getCronEngine().addQuarzCronJobFlex(OWSDailyCronJob.class, "0 10 7 * * ?");
            stadardCodesCronJobData = service.getServerContext().getCronEngine().addQuarzCronJobFlex(OWSStandardCodesCronJob.class, "0 20 1 ? * MON-SAT");

            // If a worker's start throws, jobs that were already scheduled stay registered, but
            // started stays false, so their runs return early.
            processRepairOrder.start();
            requestClaimStatus.start();
            getStandardCodes.start();
            this.started = true;
        } catch (JAXBException e) {
            throw new ServiceException(e);
        } catch (SchedulerException e) {
            throw new ServiceException("Fehler bei der Einstellung des Cronjobs", e);
        }
    }

    @Override
    public void shutdown() {
        service.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::OWS");
        // A scheduler error is only logged, so the workers are still shut down below.
        try {
            service.getServerContext().getCronEngine().removeCronJob(this.regularlyCronJobData);
            service.getServerContext().getCronEngine().removeCronJob(this.dailyCronJobData);
            service.getServerContext().getCronEngine().removeCronJob(this.stadardCodesCronJobData);
        } catch (SchedulerException e) {
            LOG.error("Fehler beim Entfernen des CronJobs", e);
        }
        processRepairOrder.shutdown();
        requestClaimStatus.shutdown();
        getStandardCodes.shutdown();
        processRepairOrder = null;
        requestClaimStatus = null;
        getStandardCodes = null;
    }

    JAXBContextLoader getSpaTransportJAXBContextLoader() {
        return spaTransportJAXBContextLoader;
    }

    JAXBContextLoader getGscTransportJAXBContextLoader() {
        return gscTransportJAXBContextLoader;
    }

    JAXBContextLoader getDmsJAXBContextLoader() {
        return dmsJAXBContextLoader;
    }
    
    @Override
    public String getSubServiceId() {
        return "OWS";
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // Prüfe alle Firmenkonfigurationen für OWS
        List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();
        ConfigurationChangeEntry entry = null;
        // The check runs for every company the DMS reports. When the new ows.enable value is true,
        // the entry is Ok only if the new dealer number is not empty. For example, company 3 with
        // OWS enabled and no dealer number gets the error "OWS in Firma 3 benötigt die
        // Händlernummer". A disabled company is always Ok.
        for (Firma f : firmen) {
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].ows.enable");
            if (entry.getNewValue().getBoolean()) {
                ConfigurationChangeEntry checkCompanyDealerNumber = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
                if (checkCompanyDealerNumber.getNewValue().isNotEmpty()) {
                    entry.setTestResult(Result.Ok);
                } else {
                    entry.setTestResult(Result.Error, "OWS in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
                }
            } else {
                entry.setTestResult(Result.Ok);
            }
        }
    }

    protected synchronized void executeDailyCron() {
        // The started guard comes before the test-environment guard, so an inactive interface
        // returns silently without the debug log.
        if (this.started == false) return;
        if (Environment.IS_TEST_ENVIRONMENT) {
            LOG.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
            return;
        }
        // The daily run requests reconciliation, while the regular run below requests plain claim
        // status.
        requestClaimStatus.executeClaimStatusRequest(ClaimType.Reconciliation);
    }

    protected synchronized void executeGetStandardCodes() {
        if (this.started == false) return;
        if (Environment.IS_TEST_ENVIRONMENT) {
            LOG.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
            return;
        }
        getStandardCodes.executeGetStandardCodes();
    }
    
    protected synchronized void executeRegularlyCron() {
        if (this.started == false) return;
        if (Environment.IS_TEST_ENVIRONMENT) {
            LOG.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
            return;
        }
        // Repair orders are processed before the status request within the same locked call, so
        // the two steps never interleave with other cron runs or pushes.
        processRepairOrder.execute();
        requestClaimStatus.executeClaimStatusRequest(ClaimType.ClaimStatus);
    }

    protected Date getRegularlyCronNextFireTime() {
        // Quartz's getFireTimeAfter with null uses the current time. This needs the job to have
        // been scheduled in start; otherwise the handle is null.
        return this.regularlyCronJobData.getCronTrigger().getFireTimeAfter(null);
    }
    
    /**
     * Pushes a repair-order file from the DMS temp directory for one company and employee. It
     * throws when the interface is inactive, when the name leads outside that directory, or when
     * the file does not exist.
     */
    public synchronized void pushRepairOrder(int companyCode, int employeeId, String fileName) throws OWSException {
        if (!this.started) {
            throw new OWSException("Schnittstelle nicht aktiv");
        }
        CompanyConfiguration companyConfiguration = service.getCompanyConfiguration(companyCode);
        // The base directory is built through the same File constructor as the target, so both
        // paths are canonicalized the same way.
        File baseDir = new File(service.getServerContext().getDmsEngine().getDmsTmpPath(), "");
        File file = new File(service.getServerContext().getDmsEngine().getDmsTmpPath(), fileName);
        // A name such as "../other/x.xml" resolves outside the temp directory and is rejected
        // here, before any existence check.
        if (!isInsideDirectory(baseDir, file)) {
            throw new OWSException("Ungültiger Dateiname: " + fileName);
        }
        if (file.exists()) {
            processRepairOrder.pushRepairOrder(companyConfiguration, employeeId, file);
        } else {
            throw new OWSException("Datei " + file.getAbsolutePath() + " wurde nicht gefunden");
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparison. The appended separator
     * stops a sibling such as "/tmp/dms2/a" from matching base "/tmp/dms". The base directory
     * itself does not count as inside, and any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
}
