/*
 * Reports the night-routine state that the DMS message receiver collects. On the EarlyDaily poll,
 * dirty data are sent once. If the global entry has no end time yet, the run is flagged as still
 * running. While that flag is set, Continuous polls send each new change until an end time
 * appears, and then the collected data are cleared. All reads and state changes happen while
 * holding the receiver's monitor.
 */
package de.pridanex.core.status.appender.nachtroutine;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.GenericDMSMessageReceiver;
import de.pridanex.core.dms.NRStatusContext;
import de.pridanex.core.dms.NRStatusData;
import de.renvofen.commons.JSONUtils;

import org.json.JSONObject;

public class NachtroutineAppender implements StatusAppender {

    private GenericDMSMessageReceiver dmsMessageReciever;

    public NachtroutineAppender(ServerContext context) {
        this.dmsMessageReciever = context.getDmsEngine().getGenericMessageReceiver();
    }

    @Override
    public String getName() {
        return "nachtroutine";
    }

    @Override
    public JSONObject pullStatus(StatusAppender.Interval interval) {
        // Locking the receiver keeps the dirty check, snapshot and clearing together as one step
        // for any other code that synchronizes on the same receiver.
        synchronized(dmsMessageReciever) {
            // Do current data contain information?
            JSONObject data = null;
            NRStatusContext statusContext = dmsMessageReciever.getNRStatusContext();
            if(interval == StatusAppender.Interval.EarlyDaily && statusContext.isDirty()) {
                data = buildStatusInformation();
                // No end information - the run might not be completed yet
                if(statusContext.getStatus(0).getEnd() == 0) statusContext.setStillRunning(true);
                else dmsMessageReciever.clearNRData();
                // Resetting dirty means the next poll reports only after new data arrive.
                statusContext.setDirty(false);
            } else if(interval == StatusAppender.Interval.Continuous && statusContext.isDirty() && statusContext.isStillRunning()) {
                data = buildStatusInformation();
                // Once an end time is present, the collected data can be cleared
                if(statusContext.getStatus(0).getEnd() != 0) {
                    // Erst bei Ende aufräumen, damit die Endnachricht noch gesendet wird
                    dmsMessageReciever.clearNRData();
                }
                statusContext.setDirty(false);
            }
            return data;
        }
    }

    private JSONObject buildStatusInformation() {
        JSONObject data = null;
        NRStatusContext statusContext = dmsMessageReciever.getNRStatusContext();
        if(!statusContext.isStatusMapEmpty()) {
            data = new JSONObject();
            // The result is null when no status is stored. Only companies 0 to 9 are checked;
            // entry 0 is keyed "global" and the others by number, so entries 0 and 3 give "global"
            // and "3".
            for(int i=0;i<10;i++) {
                if(statusContext.containsEntryForCompany(i)) {
                    NRStatusData status = statusContext.getStatus(i);
                    JSONObject firma = new JSONObject();
                    if(i == 0) data.put("global",firma);
                    else data.put(""+i, firma);
                    firma.put("start", status.getStart());
                    // End and success are written only once an end time is set, so an unfinished
                    // entry carries just start, permit and log.
                    if(status.getEnd() != 0) {
                        firma.put("end", status.getEnd());
                        firma.put("success", status.isSuccess());
                    }
                    firma.put("permit", status.isPermit());
                    JSONUtils.putValueOrNull(firma, "log", status.getLog());
                }
            }
        }
        return data;
    }
}
