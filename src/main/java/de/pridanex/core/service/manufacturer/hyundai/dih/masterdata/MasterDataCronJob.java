/*
 * Quartz job that runs the daily parts master-data processing of the Hyundai service. A
 * `RuntimeException` from that run is logged and mailed to the vendor as an error notification
 * instead of escaping the job.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.masterdata;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterDataCronJob extends AbstractDynamicServiceCronJob<HyundaiService> {
    
    private static final Logger LOG = LoggerFactory.getLogger(MasterDataCronJob.class);
    
    /**
     * The Quartz fields are second, minute, hour, day of month, month and day of week. This
     * schedule fires at second 0 of every minute from 22:00 to 22:59, Monday through Saturday,
     * which is 60 runs per night.
     */
    public static final String CRON_SCHEDULE = "0 * 22 ? * MON-SAT";
    
        @Override
    protected Class<HyundaiService> getServiceClass() {
        return HyundaiService.class;
    }
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        
        try {
                // Only the parts service's daily cron is run here. The service master-data service
                // is not called.
                this.service.getDihContext().getMasterDataContext().getPartsMasterService().executeDailyCron();

        } catch (RuntimeException e) {
            LOG.error("Es trat ein Fehler w\u00e4hrend der Ausf\u00fchrung der DIH MasterData-Verarbeitung auf", e);
            // The notification carries the exception and reuses the log text as its body.
            this.service.getServerContext().getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.VENDOR, "Hyundai::DIH::MasterData", "Fehler w\u00e4hren der DIH MasterData-Verarbeitung", "Es trat ein Fehler w\u00e4hrend der Ausf\u00fchrung der DIH MasterData-Verarbeitung auf", e);
        }
        
    }
        
}
