/*
 * Serves FSA lookups for a vehicle VIN. On start the class registers itself as the generic message
 * receiver under "Ford::FSA", and shutdown removes that registration. A "getFSA" call is parsed
 * into a ProxyFSARequest, which proxyFSA then checks against the company configuration and the
 * employee's CDS-ID. proxyFSA then forwards it as an FSARequest to the central server and returns
 * the answer as a ProxyFSAResponse. When the request asks for it, every outcome, success or
 * failure, is also reported to the DMS through fordFSA. configChange separately checks that any
 * company enabling GOASIS has a dealer number.
 */
package de.pridanex.core.service.manufacturer.ford.fsa;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.central.shared.generic.manufacturer.ford.FSARequest;
import de.pridanex.central.shared.generic.manufacturer.ford.FSAResponse;
import de.pridanex.core.central.CentralServerException;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeTimoutException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;
import de.pridanex.core.utils.cxf_fork.LoggingInInterceptorFork;
import de.pridanex.core.utils.cxf_fork.LoggingOutInterceptorFork;
import de.pridanex.shared.security.UserRole;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.bravania.shared.service.manufacturer.ford.ProxyFSARequest;
import de.bravania.shared.service.manufacturer.ford.ProxyFSAResponse;

import jakarta.xml.ws.Service;

import java.io.IOException;
import java.util.List;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.headers.Header;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Leitet FSA-Abfragen einer VIN über den Central-Server an Ford GOASIS weiter und meldet das Ergebnis
 * bei Bedarf an das DMS zurück.
 */
public class FSAContext extends AbstractDynamicSubService<FordService> implements GenericServlet {

   private static final Logger LOG = LoggerFactory.getLogger(FSAContext.class);

   public FSAContext(FordService service) {
      super(service);
   }

   /********************************************************************************************************************************
    * SERVICE
    ********************************************************************************************************************************/

   @Override
   public void start() throws ServiceException {
      // The receiver key must match the one removed in shutdown, or the registration stays in
      // place after shutdown.
      this.service.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::FSA", this);
   }

   @Override
   public void shutdown() {
      this.service.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::FSA");
   }

   /********************************************************************************************************************************
    * SUB SERVICE
    ********************************************************************************************************************************/

   @Override
   public String getSubServiceId() {
      return "FSA";
   }

   /********************************************************************************************************************************
    * SERVICE SERVLET
    ********************************************************************************************************************************/

   // Funktionen durch alle Clients nutzbar
   @Override
   public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
      final JSONObject params = parameter.getRequestParameter();
      final ClientSession clientSession = parameter.getClientSession();
      final LoginSession loginSession = parameter.getLoginSession();
      // Only "getFSA" is dispatched, and method names are compared case-sensitively; any other
      // name fails with NO_SUCH_METHOD.
      if ("getFSA".equals(method)) {
         return proxyFSA(clientSession, loginSession, ProxyFSARequest.parse(params));
      } else {
         throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Gesuchte Methode nicht gefunden");
      }
   }

   @Override
   public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
      // Each company known to the DMS engine is validated on its own, and one failing company does
      // not stop the loop.
      final List<Firma> firmen = this.service.getServerContext().getDmsEngine().getFirmen();
      for (Firma f : firmen) {
         // The fsa.enable setting is accepted without any check.
         event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].fsa.enable").setTestResult(ConfigurationChangeEntry.Result.Ok);
         ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].goasis.enable");
         // Only an enabled GOASIS needs a dealer number. For example, a company with goasis.enable
         // true and an empty dealer-number gets Error, while goasis.enable false always gets Ok.
         if (entry.getNewValue().getBoolean()) {
            // Check: Wenn goasis aktiv ist, dann muss die Händlernummer gefüllt sein
            ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
            if (!checkParam.getNewValue().isNotEmpty()) {
               entry.setTestResult(ConfigurationChangeEntry.Result.Error, "GOASIS in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
               // The continue skips the Ok below, so the Error result set just above is the one
               // that stays on the entry.
               continue;
            }
            entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
         } else {
            entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
         }
      }
   }

   /**
    * The checks run in a fixed order: GOASIS enabled, then CDS-ID present, then the central-server
    * call. Every failure path first reports to the DMS when isWriteToDMS is set, and only then
    * throws. This way a DMS caller always gets a result written back, even when the client sees an
    * exception.
    */
   private ProxyFSAResponse proxyFSA(ClientSession clientSession, LoginSession loginSession, ProxyFSARequest proxyRequest) throws GenericException {
      // The company comes from the logged-in employee's company code, not from the request.
      final CompanyConfiguration companyConfiguration = this.service.getCompanyConfiguration(loginSession.getMitarbeiter().getCompanyCode());
      if (!companyConfiguration.isGoasisEnabled()) {
         if (proxyRequest.isWriteToDMS()) {
            // Anfrage kam vom DMS und ein Ergebnis wird erwartet
            this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(),
                  "Schnittstelle GOASIS nicht aktiviert");
         }
         throw new GenericException("Für die angegebene Firma " + companyConfiguration.getFirma().getFirmenNr() + " wurde die Schnittstelle 'GOASIS' nicht aktiviert!");
      }
      String cdsId = loginSession.getMitarbeiter().getManufacturerFordCDSId();
      // SuperAdmin always gets the fixed internal CDS-ID, even when their employee record has one.
      // As a result, the null check below never fires for SuperAdmin.
      if (loginSession.getUser().getUserRole() == UserRole.SuperAdmin) {
         LOG.warn("Setze CDS-ID auf internen Wert für SuperAdmin Abfragen");
         cdsId = "i-cps";
      }
      if (cdsId == null) {
         LoggerUtils
               .warn(LOG, "[proxyFSA] companyCode:{0}, employeeId:{1}. Die GOASIS Abfrage kann nicht durchgeführt werden, da im Stammsatz dieses Mitarbeiters keine CDS-ID gepflegt wurde",
                     loginSession.getMitarbeiter().getCompanyCode(), loginSession.getMitarbeiter().getId());
         if (proxyRequest.isWriteToDMS()) {
            // Anfrage kam vom DMS und ein Ergebnis wird erwartet
            this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(),
                  "GOASIS konnte nicht durchgeführt werden: Keine CDS-ID im Mitarbeiterstammsatz");
         }
         throw new GenericException("Die Ford CDS-ID wurde im Mitarbeiterstamm noch nicht gepflegt. Diese Angabe ist obligatorisch und muss zuvor eingetragen werden");
      }
      LoggerUtils.info(LOG, "[proxyFSA] companyCode:{0}, employeeId:{1}. Abfrage der VIN {2} auf vorliegende FSAs", loginSession.getMitarbeiter().getCompanyCode(),
            loginSession.getMitarbeiter().getId(), proxyRequest.getVin());
      // Anfrage vorbereiten
      final FSARequest request = new FSARequest();
      request.setVin(proxyRequest.getVin());
      request.setEmployeeId(loginSession.getMitarbeiter().getId());
      request.setUserId(cdsId);
      // The PA code is the company's dealer number, which configChange requires whenever GOASIS is
      // enabled.
      request.setPaCode(companyConfiguration.getDealerNumber());
      final ProxyFSAResponse proxyResponse = new ProxyFSAResponse();
      try {
         // Anfrage senden
         FSAResponse response = FSAResponse.parse(
               this.service.getServerContext().getCentralServerEngine().genericRequest("Ford::WebGOASIS", "getFSA", request.toJSON()));
         // The central answer is carried over into the proxy response through a JSON round trip.
         // An error answer does not throw: proxyResponse is returned in both branches, and only
         // the DMS report differs.
         proxyResponse.parseJSON(response.toJSON());
         if (response.isError()) {
            LoggerUtils.error(LOG,
                  "[proxyFSA] companyCode:{0}, employeeId:{1}. Die Abfrage führe zu einem Fehler. Fehlercode: {2}, Fehlernachricht: {3}",
                  loginSession.getMitarbeiter().getCompanyCode(), loginSession.getMitarbeiter().getId(), response.getErrorCode(), response.getErrorMessage());
            if (proxyRequest.isWriteToDMS()) {
               // Anfrage kam vom DMS und ein Ergebnis wird erwartet
               this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), request.getVin(), response.getErrorMessage());
            }
         } else {
            LoggerUtils.info(LOG, "[proxyFSA] companyCode:{0}, employeeId:{1}. Die Abfrage ergab {2} Treffer", loginSession.getMitarbeiter().getCompanyCode(),
                  loginSession.getMitarbeiter().getId(), response.getFsaList().size());
            if (proxyRequest.isWriteToDMS()) {
               // Anfrage kam vom DMS und ein Ergebnis wird erwartet
               this.sendSuccessToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), request.getVin(), response.getFsaList());
            }
         }
         return proxyResponse;
      } catch (GenericException e) {
         // wird propagiert
         if (proxyRequest.isWriteToDMS()) {
            // Anfrage kam vom DMS und ein Ergebnis wird erwartet
            this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), e.getMessage());
         }
         // The central server's GenericException is wrapped with a generic message. The original
         // stays available as the cause, and its message has already gone to the DMS.
         throw new GenericException("Fehler bei der Ausführung der Funktion auf dem Central-Server", e);
      } catch (CentralServerException e) {
         // wird propagiert
         if (proxyRequest.isWriteToDMS()) {
            // Anfrage kam vom DMS und ein Ergebnis wird erwartet
            this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), e.getMessage());
         }
         // Central-server errors and I/O errors both reach the client as "Kommunikationsfehler",
         // so only the cause tells them apart.
         throw new GenericException("Kommunikationsfehler", e);
      } catch (IOException e) {
         // wird propagiert
         if (proxyRequest.isWriteToDMS()) {
            // Anfrage kam vom DMS und ein Ergebnis wird erwartet
            this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), e.getMessage());
         }
         throw new GenericException("Kommunikationsfehler", e);
      } catch (RuntimeException e) {
         // This catches unchecked failures from the request, the central call or the response
         // parsing. The DMS gets the message with a prefix so it is not mistaken for a known error
         // text.
         if (proxyRequest.isWriteToDMS()) {
            // Anfrage kam vom DMS und ein Ergebnis wird erwartet
            this.sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), "Unbekannter Fehler: " + e.getMessage());
         }
         throw new GenericException("Unbekannter Fehler", e);
      }
   }

   /**
    * Flattens the FSA list into one pipe-separated string of campaign number and message text
    * pairs. For example, campaigns A1 with text x and B2 with text y become "A1|x|B2|y". An empty
    * list sends an empty string that is still flagged as success. DMS failures are only logged, so
    * reporting cannot change what proxyFSA returns.
    */
   private void sendSuccessToDMS(int firma, int orderNr, String vin, List<FSAResponse.FSA> list) {
      final StringBuffer buf = new StringBuffer();
      boolean next = false;
      for (FSAResponse.FSA fsa : list) {
         // The separator is only written between pairs, so the string neither starts nor ends with
         // a pipe.
         if (next) {
            buf.append('|');
         }
         buf.append(fsa.getCampNbr());
         buf.append('|');
         buf.append(fsa.getCampMsgText());
         next = true;
      }
      try {
         final DMSProxy dms = this.getDmsProxy();
         dms.fordFSA(firma, orderNr, vin, true, buf.toString());
      } catch (CobolRuntimeTimoutException e) {
         LOG.error("Fehler beim übermitteln der Daten an das DMS. Ein Timeout ist aufgetreten! " + e.getLocalizedMessage(), e);
      } catch (CobolRuntimeException r) {
         LOG.error("Fehler beim übermitteln der Daten an das DMS: " + r.getLocalizedMessage(), r);
      }
   }

   /**
    * Reports a failure to the DMS with the success flag set to false. Like the success path, it
    * logs DMS errors and swallows them, so the exception that proxyFSA throws afterwards is not
    * replaced.
    */
   private void sendErrorToDMS(int firma, int orderNr, String vin, String errorMessage) {
      try {
         // Exceptions without a message give null here, and this substitutes a fixed text instead
         // of sending null to the DMS.
         if (errorMessage == null)
            errorMessage = "Unbekannter Fehler";
         final DMSProxy dms = this.getDmsProxy();
         dms.fordFSA(firma, orderNr, vin, false, errorMessage);
      } catch (CobolRuntimeTimoutException e) {
         LOG.error("Fehler beim übermitteln der Daten an das DMS. Ein Timeout ist aufgetreten! " + e.getLocalizedMessage(), e);
      } catch (CobolRuntimeException r) {
         LOG.error("Fehler beim übermitteln der Daten an das DMS: " + r.getLocalizedMessage(), r);
      }
   }

   /**
    * Does nothing unless the given logger has TRACE enabled. When it runs, it raises the CXF
    * service logger to TRACE and attaches pretty-printing in and out interceptors to the client.
    * If withCleartext is set, it also attaches cleartext loggers in both directions. Each call
    * appends new interceptors to the client's lists.
    */
   protected void enableDebuglog(org.slf4j.Logger logger, Client client, Service serviceClass, boolean withCleartext) {
      if (logger.isTraceEnabled()) {
         // The logger name is built from the runtime class of the passed service object.
         this.service.getServerContext().getLoggerEngine().setLoggerLogLevel("org.apache.cxf.services." + serviceClass.getClass().getName(), org.slf4j.event.Level.TRACE);
         LoggingInInterceptorFork loggingInInterceptor = new LoggingInInterceptorFork();
         loggingInInterceptor.setPrettyLogging(true);
         LoggingOutInterceptorFork loggingOutInterceptor = new LoggingOutInterceptorFork();
         loggingOutInterceptor.setPrettyLogging(true);

         client.getOutInterceptors().add(loggingOutInterceptor);
         client.getInInterceptors().add(loggingInInterceptor);
         if (withCleartext) {
            CleartextLogger clearOutputLogger = new CleartextLogger("post-protocol", Header.Direction.DIRECTION_OUT, logger);
            CleartextLogger clearInputLogger = new CleartextLogger("post-protocol", Header.Direction.DIRECTION_IN, logger);
            client.getOutInterceptors().add(clearOutputLogger);
            client.getInInterceptors().add(clearInputLogger);
         }
      }
   }

   /**
    * Turns a DMSRuntimeException into a CobolRuntimeException, so the send methods' existing catch
    * blocks also cover a failure to obtain the proxy.
    */
   private DMSProxy getDmsProxy() throws CobolRuntimeException {
      try {
         return this.service.getServerContext().getDmsEngine().getDmsProxy();
      } catch (DMSRuntimeException e) {
         throw new CobolRuntimeException("DMSProxy konnte nicht geladen werden", e);
      }
   }

}
