/*
 * Routes generic servlet requests, selected by a method name, to a parts master-data service and a
 * service master-data service that share one DIH context. `start` registers this object as a
 * message receiver and then starts both services. `shutdown` removes that registration and then
 * shuts both services down. A `RuntimeException` thrown by a handler is wrapped in a
 * `GenericException`, and a name with no handler raises `NO_SUCH_METHOD`.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.masterdata;

import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

public class MasterDataContext implements GenericServlet {
    
    private DIHContext dihContext;
    private PartsMasterService partsMasterService;
    private ServiceMasterService serviceMasterService;
    
        /**
         * Both services are built here from the same context, so they exist before `start` is
         * called.
         */
        public MasterDataContext(DIHContext dihContext) {
        this.dihContext = dihContext;
        this.partsMasterService = new PartsMasterService(dihContext);
        this.serviceMasterService = new ServiceMasterService(dihContext);
    }
    
    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        // A null `method` makes the string switch throw a `NullPointerException`. That exception
        // is caught below and wrapped like any handler failure.
        try {
            switch (method) {
                case "sendPartsOrder":
                    return this.partsMasterService.sendPartsOrder(parameter);
                
                case "queryPartsOrderConfirmation":
                    return this.partsMasterService.queryOrderConfirmation(parameter);
                
                case "queryPartsOrderShipment":
                    return this.partsMasterService.queryPartsOrderShipment(parameter);

                case "queryPartsMasterByNumber":
                    return this.partsMasterService.queryPartByPartNumber(parameter);
                
                case "queryServiceMasterByVIN":
                    return this.serviceMasterService.queryServiceByVIN(parameter);
            }
        } catch (RuntimeException e) {
            throw new GenericException("Fehler w\u00e4hrend der Ausf\u00fchrung", e);
        }
        
        // Reached only when no case matched, because every case returns.
        throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
    }
    
    /**
     * Package-private so the cron job in this package can run the daily parts processing.
     */
    PartsMasterService getPartsMasterService() {
        return partsMasterService;
    }
    
    ServiceMasterService getServiceMasterService() {
        return serviceMasterService;
    }
    
    public void start() {
        // The receiver key must match the one removed in `shutdown`, or the registration would
        // stay active.
        this.dihContext.getService().getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Hyundai::DHI::MasterData", this);
        
        this.partsMasterService.start();
        this.serviceMasterService.start();
    }
    
    public void shutdown() {
        this.dihContext.getService().getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Hyundai::DHI::MasterData");
        
        this.partsMasterService.shutdown();
        this.serviceMasterService.shutdown();
    }
}
