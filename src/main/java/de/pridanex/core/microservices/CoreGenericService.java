/*
 * Answers named requests that arrive through the server's generic message channel under the
 * receiver key "core". Each request goes through one dispatch switch to a private handler that
 * works on the shared ServerContext. The handlers read and replace server or per-service
 * configuration as Properties text, report connected sessions and their open file handles, and
 * look up employees. Others insert client file-status codes into a database table, call COBOL
 * programs or shell commands, and list local directories. The largest handler gathers customer,
 * prospect and vehicle records from every company, finds IDs used more than once, and hands the
 * surplus records to the DMS for correction through temporary CSV files.
 */
package de.pridanex.core.microservices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.db.dmsmirror.csv.CSVCustomer;
import de.pridanex.api.db.dmsmirror.csv.CSVProspect;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationChangeResult;
import de.pridanex.core.db.DefaultDatabaseEngine;
import de.pridanex.core.dms.CompanyJointlyData;
import de.pridanex.core.dms.CompanyJointlyDataException;
import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractServiceContext;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.GsonUtils;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.User;
import de.renvofen.commons.ExecutionResult;
import de.renvofen.commons.JSONUtils;
import de.renvofen.csv.jlcp.CSVProcessingException;
import de.renvofen.csv.jlcp.EntityReader;
import de.renvofen.csv.jlcp.JLCPContext;
import de.renvofen.csv.jlcp.Unmarshaller;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericServletResponse;
import de.bravania.shared.communication.generic.server.core.SendFileStatusCodesRequest;
import de.bravania.shared.communication.generic.server.core.ServerCoreServiceConstants;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.CobolParameterDto;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.FileHandleDto;
import de.bravania.shared.dto.FileStatusCodeDto;
import de.bravania.shared.dto.LoginSessionDto;
import de.bravania.shared.remotefs.RemoteFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

/**
 * Requests are routed on plain string literals in genericServletRequest. Each handler's Javadoc
 * links to the matching ServerCoreServiceConstants entry, so any new case needs both a literal
 * here and a handler method.
 */
public class CoreGenericService implements GenericServlet, ServerCoreServiceConstants
{
    /** Der Logger für die Klasse CoreGenericService */
    private static final Logger LOG = LoggerFactory.getLogger(CoreGenericService.class);

    /** Der Server-Context, in dem dieser Service läuft */
    private ServerContext serverContext;

    /**
     * Builds an instance and discards the reference. The object stays reachable only through the
     * receiver registration done in the constructor, so calling this twice registers a second
     * instance under the same "core" key.
     */
    public static void installGenericService(ServerContext serverContext)
    {
        new CoreGenericService(serverContext);
    }

    /**
     * The only constructor is private, so installGenericService is the single way to create and
     * register this service.
     */
    private CoreGenericService(ServerContext serverContext)
    {
        this.serverContext = serverContext;

        // Registration comes after the field assignment. A request delivered right after
        // registration therefore already sees a non-null serverContext.
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("core", this);
    }

    /**
     * Reads the request parameters and both sessions once and passes them to whichever handler
     * needs them. The handlers for sendFileStatusCodes, rebootServer, execute and fixDuplicateIDs
     * return null rather than a response object. A handler's GenericException passes straight
     * through to the caller.
     */
    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException
    {
        // Some handlers take all three values and others only params, so all three are fetched up
        // front even when a branch ignores them.
        JSONObject params = parameter.getRequestParameter();
        ClientSession clientSession = parameter.getClientSession();
        LoginSession loginSession = parameter.getLoginSession();

        switch(method)
        {
            case "getConnectedUsersInfos":
                return getConnectedUsersInfos();
            case "sendFileStatusCodes":
                return sendFileStatusCodes(clientSession, loginSession, params);
            case "getOpenFiles":
                return getOpenFiles(params);

            case "getConfiguration":
                return getConfiguration(params);
            case "setConfiguration":
                return setConfiguration(clientSession, loginSession, params);

            case "rebootServer":
                return rebootServer(params);

            // The public method name "getValidCompanyEmployee" is served by
            // getAllValidMitarbeiter; the two names differ on purpose of mapping, so renaming
            // either side breaks clients.
            case "getValidCompanyEmployee":
                return getAllValidMitarbeiter(clientSession, loginSession, params);
            case "getEmployeeById":
                return getEmployeeById(clientSession, loginSession, params);

            case "execute":
                return execute(clientSession, loginSession, params);
            case "executeCobolProgram":
                return executeCobolProgram(clientSession, loginSession, params);

            case "fixDuplicateIDs":
                return fixDuplicateIDs(clientSession, loginSession, params);

            case "fileSystemListRoots":
                return fileSystemListRoots(clientSession, loginSession, params);
            case "fileSystemListFiles":
                return fileSystemListFiles(clientSession, loginSession, params);
            case "getLocalTime":
                return getLocalTime(clientSession, loginSession, params);

            // Unknown method names are rejected with the name in the message instead of returning
            // an empty response.
            default:
                throw new GenericException("Unbekannte Methode: " + method);
        }
    }
    
    /**
     * {@link ServerCoreServiceConstants#METHOD_GETCONFIGURATION}
     */
    private GenericServletResponse getConfiguration(JSONObject params) throws GenericException
    {
        // Serializes the chosen Configuration's base Properties into a string. With no "serviceId"
        // it uses the server's own configuration. With a "serviceId" it uses that service's
        // configuration, and an id the service engine does not know leaves the value null and
        // causes a GenericException.
        JSONMethodResponse response = new JSONMethodResponse();

        try
        {
            // Properties.store writes into this in-memory writer. The text includes a leading "#"
            // timestamp comment line, which Properties.load in setConfiguration skips when the
            // text is sent back.
            StringWriter config = new StringWriter();

            Configuration desiredConfiguration = null;
            if(!params.has("serviceId"))
            {
                desiredConfiguration = serverContext.getServerConfig();
            }
            else
            {
                String serviceId = params.getString("serviceId");
                AbstractServiceContext serviceContext = this.serverContext.getServiceEngine().getServiceContext(serviceId);

                if(serviceContext != null)
                {
                    desiredConfiguration = serviceContext.getConfiguration();
                }
            }

            if(desiredConfiguration != null)
            {
                desiredConfiguration.getBaseConfig().getProperties().store(config, null);

                // Version 1 is the only value setConfiguration accepts, so both methods must
                // change together if the format changes.
                response.put("version", 1);
                response.put("config", config.toString());
                return response;
            }
            else
            {
                throw new GenericException("Gesuchte Konfiguration unbekannt");
            }
        }
        catch(IOException e)
        {
            // The StringWriter itself does not fail, so this mainly covers the IOException
            // declared by Properties.store.
            throw new GenericException("Konnte die Konfiguration nicht serialisieren", e);
        }
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_SETCONFIGURATION}
     */
    private GenericServletResponse setConfiguration(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // Accepts Properties text produced by getConfiguration, applies it to the server or to one
        // service, and reports one result entry per configuration test entry. It rejects anything
        // whose "version" is not 1 before parsing.
        JSONMethodResponse response = new JSONMethodResponse();

        int sendVersion = params.getInt("version");

        // The check runs before any parsing, so a mismatched client changes nothing on the server.
        if(sendVersion != 1)
        {
            throw new GenericException("Die Version der Einstellung von Client (Version " + sendVersion + ") und Server (Version 1) unterscheiden sich! " + "Die Konfiguration wurde nicht übernommen");
        }

        Properties prop = new Properties();

        try
        {
            StringReader reader = new StringReader(params.getString("config"));
            // Properties.load parses the key=value text, including escapes and "#" comment lines,
            // in the same format Properties.store produced.
            prop.load(reader);
        }
        catch(IOException e)
        {
            throw new GenericException("Konnte die Konfiguration nicht lesen", e);
        }

        try
        {
            // Stays null when "serviceId" names no known service, which the branch further down
            // turns into a GenericException.
            ConfigurationChangeResult changeResult = null;

            if(!params.has("serviceId"))
            {
                changeResult = serverContext.setConfig(prop);
            }
            else
            {
                String serviceId = params.getString("serviceId");
                AbstractServiceContext serviceContext = this.serverContext.getServiceEngine().getServiceContext(serviceId);
                
                if(serviceContext != null)
                {
                    changeResult = serviceContext.setConfig(prop);
                }
            }

            if(changeResult != null)
            {
                // Each test entry becomes a JSON object with key, result and message. For example,
                // an entry with result RestartRequired and message "restart" yields {"key":…,
                // "result":1, "message":"restart"}.
                for(ConfigurationChangeEntry testEntry : changeResult.getConfigurationTestEntries())
                {
                    JSONObject resultEntry = new JSONObject();

                    if(testEntry.getResult() != null)
                    {
                        // Starts at -1 so that a result value outside the three cases below is
                        // reported as an error. The unknown value is also logged.
                        int resultIntValue = -1;
                        switch(testEntry.getResult())
                        {
                            case Ok:
                                resultIntValue = 0;
                                break;
                            case Error:
                                resultIntValue = -1;
                                break;
                            case RestartRequired:
                                resultIntValue = 1;
                                break;
                            default:
                                LOG.error("Unbekanntes Result-Objekt: " + testEntry.getResult());

                        }
                        resultEntry.put("key", testEntry.getKey());
                        resultEntry.put("result", resultIntValue);
                        resultEntry.put("message", testEntry.getMessage());
                    }
                    else
                    {
                        // A missing result counts as an error (-1). A missing message is replaced
                        // by a fixed explanatory text, so every entry carries some message.
                        resultEntry.put("key", testEntry.getKey());
                        resultEntry.put("result", -1);
                        if(testEntry.getMessage() == null)
                        {
                            resultEntry.put("message", "Unbekannter Fehler. Kein Result und keine Message gesetzt");
                        }
                        else
                        {
                            resultEntry.put("message", testEntry.getMessage());
                        }
                    }

                    // Entries pile up under "resultEntries". With no test entries, nothing is
                    // appended.
                    response.append("resultEntries", resultEntry);
                }
            }
            else
            {
                throw new GenericException("Gesuchte Konfiguration unbekannt");
            }
        }
        catch(ConfigurationChangeException e)
        {
            LOG.error("Fehler bei der Übernahme der Konfiguration", e);
            // Both catch blocks log the cause and rethrow with the same client-facing message, so
            // the client cannot tell a rejected value from an I/O failure.
            throw new GenericException("Fehler bei der Übergabe der Konfiguration an den Server/Service", e);
        }
        catch(IOException e)
        {
            LOG.error("Fehler bei der Übernahme der Konfiguration", e);
            throw new GenericException("Fehler bei der Übergabe der Konfiguration an den Server/Service", e);
        }

        return response;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_GETCONNECTEDUSERINFOS}
     */
    private GenericServletResponse getConnectedUsersInfos()
    {

        // Builds a three-level tree: connected client sessions, their login sessions, and each
        // login's application sessions. Disconnected client sessions are skipped entirely,
        // including their logins.
        JSONMethodResponse connectedUsersInfos = new JSONMethodResponse();

        for(ClientSession clientSession : serverContext.getClientEngine().getClientSessions())
        {
            if(clientSession.isConnected())
            {
                JSONObject json_clientSession = new JSONObject();
                // The object is appended before it is filled. Later puts still reach the response
                // because org.json stores the object by reference, not a copy.
                connectedUsersInfos.append("clientSessions", json_clientSession);

                json_clientSession.put("hostName", clientSession.getHostName());
                json_clientSession.put("clientName", clientSession.getClientName());
                // Reports only the textual IP of the remote socket address. The port goes into a
                // separate field.
                json_clientSession.put("remoteAddress", clientSession.getRemoteAddress().getAddress().getHostAddress());
                json_clientSession.put("remotePort", clientSession.getRemoteAddress().getPort());
                json_clientSession.put("userName", clientSession.getUserName());
                // Time values in this tree are sent as epoch milliseconds from Date.getTime().
                json_clientSession.put("connectedSince", clientSession.getConntectedSince().getTime());
                json_clientSession.put("isHostLicenseInUse", clientSession.getClientLicense().isHostLicenceUsed());
                json_clientSession.put("uuid", clientSession.getUuid());

                for(LoginSession loginSession : clientSession.getLoginSessions())
                {
                    JSONObject json_loginSession = new JSONObject();
                    json_clientSession.append("loginSessions", json_loginSession);

                    User user = loginSession.getUser();

                    json_loginSession.put("user", user.getUserLogin());
                    json_loginSession.put("name", user.getUserName());
                    // "firma" is added only for DMSUser logins. Clients must treat the key as
                    // optional for other user types.
                    if(user instanceof DMSUser)
                    {
                        DMSUser dmsUser = (DMSUser) user;
                        json_loginSession.put("firma", dmsUser.getFirma());
                    }

                    EmployeeDto mitarbeiter = loginSession.getMitarbeiter();

                    if(mitarbeiter != null)
                    {
                        json_loginSession.put("mitarbeiter", mitarbeiter.toJSON());
                    }
                    else
                    {
                        // JSONObject.NULL keeps the "mitarbeiter" key present with a JSON null, so
                        // clients can always look it up.
                        json_loginSession.put("mitarbeiter", JSONObject.NULL);
                    }

                    json_loginSession.put("loggedInSince", loginSession.getLoginTime().getTime());

                    json_loginSession.put("sessionId", loginSession.getSessionId());

                    for(ApplicationSession applicationSession : loginSession.getApplicationSessions())
                    {
                        JSONObject json_applicationSession = new JSONObject();
                        // Application sessions go under the key "aplicationSessions" exactly as
                        // spelled. Readers of this response depend on that spelling.
                        json_loginSession.append("aplicationSessions", json_applicationSession);

                        json_applicationSession.put("applicationId", applicationSession.getApplicationId());
                        json_applicationSession.put("applicationSessionId", applicationSession.getApplicationSessionId());
                        json_applicationSession.put("startedSince", applicationSession.getStartTime().getTime());
                    }
                }
            }
        }

        return connectedUsersInfos;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_SENDFILESTATUSCODES}
     */
    private GenericServletResponse sendFileStatusCodes(ClientSession clientSession, LoginSession loginSession, JSONObject params)
    {
        // Stores every status code from the request as one row of file_status_codes and logs each
        // one. It returns null whether or not the insert worked. Database errors are only logged,
        // never reported to the client.
        SendFileStatusCodesRequest request = SendFileStatusCodesRequest.parseJSON(params);

        // The cast gives access to the static setValueOrNull helpers and closeResources. It
        // assumes the server's database engine is a DefaultDatabaseEngine.
        DefaultDatabaseEngine dbe = (DefaultDatabaseEngine) serverContext.getDatabaseEngine();

        Connection c = null;
        PreparedStatement ps = null;
        // Thirteen placeholders, bound in column order from 1 to 13 for every status code.
        String sql = "INSERT INTO file_status_codes (entrytime, client_uuid, hostname, ipv4, ipv6, mitarbeiter_id, dmsuser, firma, application_id, status_a, status_b, datei, programm) " + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try
        {
            c = dbe.getConnection();
            ps = c.prepareStatement(sql);

            // Stays 0 when the logged-in user is not a DMSUser. Column 8 then gets 0, not NULL.
            int firma = 0;

            if(loginSession.getUser() instanceof DMSUser)
            {
                DMSUser dmsUser = (DMSUser) loginSession.getUser();
                firma = dmsUser.getFirma();
            }

            int col = 1;
            for(FileStatusCodeDto fileStatusCode : request.getFileStatusCodes())
            {
                // The counter is reset for each row, so every batch entry binds positions 1 to 13.
                // For example, hostname is always 3, ipv4 4, ipv6 5 and programm 13.
                col = 1;

                ps.setTimestamp(col++, new Timestamp(fileStatusCode.getTime().getTime()));
                ps.setString(col++, clientSession.getUuid().toString());
                DefaultDatabaseEngine.setValueOrNull(col++, clientSession.getHostName(), ps, 50);
                InetAddress inetAddress = clientSession.getRemoteAddress().getAddress();
                // Exactly one of the ipv4 and ipv6 columns gets the address and the other gets
                // NULL. An IPv6 peer fills column 5; any other address fills column 4.
                if(inetAddress instanceof Inet6Address)
                {
                    ps.setNull(col++, Types.NULL);
                    DefaultDatabaseEngine.setValueOrNull(col++, clientSession.getRemoteAddress().getAddress().getHostAddress(), ps);
                }
                else
                {
                    DefaultDatabaseEngine.setValueOrNull(col++, clientSession.getRemoteAddress().getAddress().getHostAddress(), ps);
                    ps.setNull(col++, Types.NULL);
                }

                // Column 6 is NULL when no employee is linked to the login.
                if(loginSession.getMitarbeiter() != null)
                    ps.setInt(col++, loginSession.getMitarbeiter().getId());
                else
                    ps.setNull(col++, Types.NULL);
                DefaultDatabaseEngine.setValueOrNull(col++, loginSession.getUser().getUserLogin(), ps, 5);
                DefaultDatabaseEngine.setValueOrNull(col++, firma, ps);
                DefaultDatabaseEngine.setValueOrNull(col++, fileStatusCode.getApplicationID(), ps);
                ps.setString(col++, fileStatusCode.getStatusA());
                DefaultDatabaseEngine.setValueOrNull(col++, fileStatusCode.getStatusB(), ps);
                ps.setString(col++, fileStatusCode.getDatei());
                DefaultDatabaseEngine.setValueOrNull(col++, fileStatusCode.getProgrammName(), ps, 50);

                // Rows are only queued here. Nothing reaches the database until executeBatch runs
                // after the loop.
                ps.addBatch();

                // Status codes "99" and "93" in status A are logged at INFO; every other status A
                // value is logged at WARN.
                Level logLevel = Level.WARN;
                if("99".equals(fileStatusCode.getStatusA()) || "93".equals(fileStatusCode.getStatusA()))
                {
                    logLevel = Level.INFO;
                }

                // The pattern uses MessageFormat-style indexes. {3,date,…} formats the status
                // code's time, and status B is appended after a comma only when it is present.
                LoggerUtils.log(LOG, logLevel, "'{FileStatus}' {3,date,dd.MM.yyyy HH:mm:ss} [{0}/{1}]: [{2}] Status {4} in Datei {5} aus Programm {6}", clientSession.getHostName(), clientSession.getRemoteAddress().getAddress().getHostAddress(), loginSession.getUser().getName(), fileStatusCode.getTime(), fileStatusCode.getStatusA() + (fileStatusCode.getStatusB() != null ? "," + fileStatusCode.getStatusB() : ""), fileStatusCode.getDatei(), fileStatusCode.getProgrammName());
            }

            // All rows are sent in one batch and committed together. An SQLException anywhere
            // skips the commit, so nothing from this request is stored.
            ps.executeBatch();
            c.commit();

        }
        catch(SQLException e)
        {
            LOG.error(e.getLocalizedMessage(), e);
        }
        finally
        {
            // Runs on both success and failure, so the statement and connection are released even
            // when the SQLException is swallowed.
            dbe.closeResources(ps, c);
        }

        return null;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_GETOPENFILES}
     */
    private GenericServletResponse getOpenFiles(JSONObject params)
    {
        // Lists connected client sessions that have at least one open file handle matching the
        // optional filter. Login and application sessions are nested inside only when they hold a
        // match. With no filter, every handle matches.
        JSONMethodResponse openFiles = new JSONMethodResponse();

        // A null value means that criterion is not applied. The three criteria are combined with
        // AND.
        String name = null;
        Integer openMode = null;
        String pk = null;

        if(params.has("filter"))
        {
            JSONObject filter = params.getJSONObject("filter");

            // The name is lowercased here and each handle's file name is lowercased before
            // comparing, so the match ignores case. For example, "KUNDEN.DAT" matches a handle on
            // "Kunden.dat".
            if(filter.has("name"))
                name = filter.getString("name").toLowerCase();
            if(filter.has("open-mode"))
                openMode = filter.getInt("open-mode");
            if(filter.has("primaryKey"))
                pk = filter.getString("primaryKey");
        }

        for(ClientSession clientSession : serverContext.getClientEngine().getClientSessions())
        {
            boolean addClientSession = false;

            if(clientSession.isConnected())
            {
                ClientSessionDto clientSessionInfo = clientSession.getClientSessionInfo();

                for(LoginSession loginSession : clientSession.getLoginSessions())
                {
                    boolean addLoginSession = false;

                    LoginSessionDto loginSessionInfo = loginSession.getLoginSessionInfo();

                    for(ApplicationSession applicationSession : loginSession.getApplicationSessions())
                    {
                        boolean addApplicationSession = false;

                        ApplicationSessionDto applicationSessionInfo = applicationSession.getApplicationSessionInfo();

                        Collection<FileHandleDto> fileHandles = applicationSession.getFileHandles();

                        for(FileHandleDto fileHandle : fileHandles)
                        {
                            // The name and primary key must match exactly after any lowercasing;
                            // substrings do not count. openMode is compared with equals on the
                            // boxed Integer.
                            if((name == null || name.equals(fileHandle.getFile().toLowerCase())) && (openMode == null || openMode.equals(fileHandle.getOpenMode())) && (pk == null || pk.equals(fileHandle.getPrimaryKey())))
                            {
                                // Only matching handles are added to the application-session DTO.
                                // The flags then carry the match up so each enclosing level is
                                // included.
                                applicationSessionInfo.addFileStatusCode(fileHandle);

                                addApplicationSession = true;
                                addLoginSession = true;
                                addClientSession = true;
                            }
                        }

                        // Attaches the application session only if one of its handles matched,
                        // which keeps sessions without matches out of the response.
                        if(addApplicationSession)
                        {
                            loginSessionInfo.addApplicationSessionInfo(applicationSessionInfo);
                        }
                    }

                    if(addLoginSession)
                    {
                        clientSessionInfo.addLoginSessionInfo(loginSessionInfo);
                    }
                }

                if(addClientSession)
                {
                    // Only client sessions with at least one matching handle are serialized. A
                    // filter that matches nothing yields a response without "clientSessions".
                    openFiles.append("clientSessions", clientSessionInfo.toJSON());
                }
            }
        }

        return openFiles;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_REBOOTSERVER}
     */
    private GenericServletResponse rebootServer(JSONObject params)
    {
        // "reason" is optional, so reboot gets null when the client gives none.
        String reason = null;

        if(params.has("reason"))
        {
            reason = params.getString("reason");
        }

        // Passes the request on to ServerContext and returns null. How and when the restart
        // happens is decided there.
        serverContext.reboot(reason);

        return null;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_GETVALIDCOMPANYEMPLOYEE}
     */
    private GenericServletResponse getAllValidMitarbeiter(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // "companyCode" is required. A missing key is rejected before any database access.
        if(!params.has("companyCode"))
        {
            throw new GenericException("Falsche Parameter");
        }

        JSONMethodResponse response = new JSONMethodResponse();

        JSONArray mitarbeitersArray = new JSONArray();
        // The array is attached first and filled afterwards; it is shared by reference. A company
        // with no valid employees returns an empty "employee" array.
        response.put("employee", mitarbeitersArray);

        int companyCode = params.getInt("companyCode");

        // The DAO decides which employees count as valid for the given company number.
        List<EmployeeDto> mitarbeiters = serverContext.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO().getValidMitarbeiters(companyCode);

        for(EmployeeDto mitarbeiterDto : mitarbeiters)
        {
            mitarbeitersArray.put(mitarbeiterDto.toJSON());
        }

        return response;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_GETEMPLOYEEBYID}
     */
    private GenericServletResponse getEmployeeById(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // Only the presence of "companyCode" is checked here. The lookup below uses the integer
        // under "id".
        if(!params.has("companyCode"))
        {
            throw new GenericException("Falsche Parameter");
        }

        JSONMethodResponse response = new JSONMethodResponse();

        int mitarbeiterId = params.getInt("id");

        // The employee is serialized directly with toJSON, so the DAO's result is used as is.
        EmployeeDto employee = serverContext.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO().getMitarbeiterById(mitarbeiterId);

        response.put("employee", employee.toJSON());

        return response;
    }
    
    /**
     * {@link ServerCoreServiceConstants#METHOD_GETLOCALTIME}
     * 
     * @param clientSession Die Client-Session
     * @param loginSession Die Login-Session
     * @param params Die JSON-Parameter der Anfrage
     * @return Die Antwort inkl. der aktuellen Zeit auf dem Server
     * @throws GenericException Falls der Aufruf nicht korrekt verarbeitet werden konnte
     */
    private GenericServletResponse getLocalTime(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        JSONMethodResponse response = new JSONMethodResponse();
        
        // Uses the JVM's default time zone for "now". The DateUtils formatter decides the text
        // format, which the client parses.
        response.put("time", ZonedDateTime.now().format(DateUtils.dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ss_SSSX));
        
        return response;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_EXECUTECOBOLPROGRAM}
     */
    private GenericServletResponse executeCobolProgram(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // Both "program" and "cobolParameter" are required. Parameter types are converted before
        // the program runs, so an unsupported type aborts without calling COBOL.
        if(!params.has("program") || !params.has("cobolParameter"))
        {
            throw new GenericException("Falsche Parameter");
        }

        String program = params.getString("program");

        CobolParameterDto cobolParameters[] = CobolParameterDto.parseCobolParameter(params.getJSONArray("cobolParameter"));

        JSONMethodResponse response = new JSONMethodResponse();

        // Each position holds a String or an Integer, matching the declared parameter type at the
        // same index.
        Object[] paramsArray = new Object[cobolParameters.length];

        for(int i = 0; i < paramsArray.length; i++)
        {
            CobolParameterDto cobolParameter = cobolParameters[i];

            // Only "string", "int" and "integer" are accepted. For example, {type:"int",
            // value:"42"} becomes Integer 42, while a non-numeric int value makes Integer.parseInt
            // throw NumberFormatException, which is not caught here.
            switch(cobolParameter.getType())
            {
                case "string":
                    paramsArray[i] = new String(cobolParameter.getValue());
                    break;
                case "int":
                case "integer":
                    paramsArray[i] = Integer.parseInt(cobolParameter.getValue());
                    break;
                default:
                    throw new GenericException("Unbekannter Parameter-Typ: " + cobolParameter.getType());
            }
        }

        try
        {
            // A null return leaves out the "result" key; only a non-null result is added.
            String result = serverContext.getDmsEngine().getCobolRuntime().callProgram(program, paramsArray);

            if(result != null)
            {
                response.put("result", result);
            }

            // Echoes every parameter back with its original type, reading the array after the
            // call. Any element the runtime replaced during the call is what the client receives.
            for(int i = 0; i < cobolParameters.length; i++)
            {
                CobolParameterDto cobolParameter = new CobolParameterDto();
                cobolParameter.setType(cobolParameters[i].getType());
                cobolParameter.setValue(paramsArray[i].toString());

                response.append("cobolParameter", cobolParameter.toJSON());
            }

            return response;
        }
        catch(CobolRuntimeException e)
        {
            // Only CobolRuntimeException is wrapped. The program name is included so the client
            // can tell which call failed.
            throw new GenericException("Ausführung von '" + program + "' fehlgeschlagen", e);
        }
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_EXECUTE}
     */
    private GenericServletResponse execute(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // Runs a command line in a working directory and returns null on exit code 0. Both "dir"
        // and "command" go through COBOL variable replacement and backslash-rooted path mapping.
        // Any other exit code, or an I/O failure, becomes a GenericException.
        if(!params.has("dir") || !params.has("command"))
        {
            throw new GenericException("Falsche Parameter");
        }

        Path baseDir = null;

        String dir = params.getString("dir");
        // Variables are expanded before the leading-backslash check, so a variable that expands to
        // a "\..." path is also mapped into the DMS base path.
        dir = serverContext.getDmsEngine().replaceCobolVariables(dir);
        if(dir.startsWith("\\"))
        { // absoluter Pfad, jedoch ohne Laufwerksbuchstaben
            // DMS-Pfad muss ersetzt werden
            Pattern p = Pattern.compile("\\\\+([^\\\\]+)(\\\\(.*))?");
            // The pattern needs one or more backslashes, a first segment, and optionally a
            // backslash and more. For "\DMS\prog\bin", group 1 is "DMS" and group 2 is
            // "\prog\bin". For "\DMS" alone, group 2 is null.
            Matcher m = p.matcher(dir);
            if(!m.matches())
            {
                LOG.error("[EXECUTE] Angegebenes Verzeichnis '" + dir + "' wurde nicht gefunden");
                throw new GenericException("Angegebenes Verzeichnis '" + dir + "' konnte nicht gefunden werden");
            }

            String pathnameNew = null;

            // The first segment is always dropped. Only group 2, with its leading backslash, is
            // appended after the DMS base path and a separator.
            if(m.group(2) != null)
            {
                pathnameNew = serverContext.getDmsEngine().getDmsBasePath().getAbsolutePath() + File.separatorChar + m.group(2);
            }
            else
            {
                pathnameNew = serverContext.getDmsEngine().getDmsBasePath().getAbsolutePath();
            }

            LOG.debug("[EXECUTE] 'dir' fängt mit einer absoluten Pfadangabe innerhalb des aktuellen Laufwerks an: '" + dir + "'. Setze den vollen Pfad zum DMS: " + pathnameNew);
            dir = pathnameNew;
        }

        baseDir = Paths.get(dir);

        // Relative directories are resolved against getBasePath(), not against the DMS base path
        // used for backslash-rooted values.
        if(!baseDir.isAbsolute())
        {
            baseDir = serverContext.getDmsEngine().getBasePath().resolve(baseDir);
        }

        // The directory must exist before anything runs, so a bad "dir" never starts a process.
        if(!Files.isDirectory(baseDir))
        {
            LOG.error("[EXECUTE] Angegebenes Verzeichnis '" + dir + "' wurde nicht gefunden oder ist kein Verzeichnis");
            throw new GenericException("Angegebenes Verzeichnis '" + dir + "' wurde nicht gefunden oder ist kein Verzeichnis");
        }

        String command = params.getString("command");
        command = serverContext.getDmsEngine().replaceCobolVariables(command);
        if(command.startsWith("\\"))
        { // absoluter Pfad, jedoch ohne Laufwerksbuchstaben
            // DMS-Pfad muss ersetzt werden
            Pattern p = Pattern.compile("\\\\+([^\\\\]+)\\\\(.*)");
            Matcher m = p.matcher(command);
            if(!m.matches())
            {
                LOG.error("[EXECUTE] Angegebenes Kommando '" + command + "' wurde nicht gefunden");
                throw new GenericException("Angegebenes Kommando '" + command + "' konnte nicht gefunden werden");
            }

            String commandNew = serverContext.getDmsEngine().getDmsBasePath().getAbsolutePath() + File.separatorChar + m.group(2);
            LOG.debug("command fängt mit einer absoluten Pfadangabe innerhalb des aktuellen Laufwerks an: '" + command + "'. Setze den vollen Pfad zum DMS: " + commandNew);
            command = commandNew;
        }

        // The whole command string, including any arguments, is split by Utils.parseArguments
        // after the path mapping. A mapped prefix therefore becomes part of the first argument.
        String args[] = Utils.parseArguments(command);

        try
        {
            // The process runs in baseDir. Its output and error text are read only when the exit
            // code is non-zero, and then they are logged.
            ExecutionResult result = Utils.executeCommand(baseDir, args);

            if(result.getExitCode() != 0)
            {
                LOG.error("[EXECUTE] Exit-Code bei der Ausführung von '" + command + "' war " + result.getExitCode());
                LOG.error("[EXECUTE] Output-Stream: " + result.getOutputString());
                LOG.error("[EXECUTE] Error-Stream: " + result.getErrorString());
                // The client gets only the exit code. The output and error text appear only in the
                // server log.
                throw new GenericException("Exit-Code " + result.getExitCode());
            }
        }
        catch(IOException e)
        {
            LOG.error("[EXECUTE] Fehler bei der Ausführung von '" + command + "'", e);
            throw new GenericException("Fehler bei der Ausführung", e);
        }

        return null;
    }

    /**
     * Finds customer/prospect IDs and vehicle IDs used by more than one record across companies.
     * In each group the record that sorts first is kept and the rest are written to a CSV for the
     * DMS correction request. A record with ID 0 is sent separately. Companies whose
     * address/customer (or vehicle) data is slave data of a master company are skipped.
     */
    private GenericServletResponse fixDuplicateIDs(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // 0 means no company is preferred. A non-zero "created-firma" makes that company's records
        // lose ties on creation time, so they are the ones reported as duplicates.
        int newlyCreatedCompany = JSONUtils.getIntOrDefault(params, "created-firma", 0);

        if(newlyCreatedCompany == 0)
        {
            LOG.info("Suche und fixe ID-Duplikate");
        }
        else
        {
            LOG.info("Suche und fixe ID-Duplikate. Zuletzt erstelle Firma: " + newlyCreatedCompany);
        }

        /** Map für Kunden ID */
        Map<Integer, List<Customer>> customerPerId = new HashMap<>();

        try
        {
            // One unmarshaller serves every company's customer file. The context is rebuilt for
            // CSVProspect before the prospect pass.
            JLCPContext context = JLCPContext.newInstance(CSVCustomer.class);
            Unmarshaller csvUnmarshaller = context.createUnmarshaller();

            EntityReader reader = null;

            // Set from the customer and prospect groups and read after duplicate handling. When it
            // is non-null, the ID-0 correction request is sent.
            Customer customerId0 = null;

            for(Firma firma : serverContext.getDmsEngine().getFirmen())
            {
                int firmaNr = firma.getFirmenNr();

                // Prüfen, ob im DMS ein Master für die Daten gefunden wurde
                CompanyJointlyData gemeinsameDaten = serverContext.getDmsEngine().getCompanyJointlyDataForCompany(firmaNr);

                // Nur Firmen ohne Master oder ohne gemeinsam genutzte Adress-/Kundendaten prüfen
                if(gemeinsameDaten.getMasterDataCompanyNumber() == 0 || (!gemeinsameDaten.isSlaveData(DataType.ADRE) && !gemeinsameDaten.isSlaveData(DataType.CUSTOMER)))
                {

                    // The DMS proxy exports the company's customers to a file. The finally block
                    // deletes that file after reading, successful or not.
                    File file = serverContext.getDmsEngine().getDmsProxy().getCustomers(firmaNr, null);
                    // The export is read as ISO-8859-1; the encoding must match what the DMS
                    // writes or umlauts will be garbled.
                    try(InputStreamReader is = new InputStreamReader(new FileInputStream(file), "ISO8859-1");)
                    {
                        reader = csvUnmarshaller.unmarshall(is);

                        CSVCustomer csvCustomer = null;
                        Customer customer = null;

                        while((csvCustomer = (CSVCustomer) reader.read()) != null)
                        {
                            customer = new Customer();

                            String timeStr = null;
                            // Nine zero digits so the time value always splits into fixed-width
                            // fields HH, MM, SS and a three-digit millisecond part.
                            DecimalFormat timeFormat = new DecimalFormat("000000000");
                            if(csvCustomer.getAnlageAmDatum() != null)
                            {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(csvCustomer.getAnlageAmDatum());
                                String uhrCsv = csvCustomer.getAnlageAmUhrzeit();
                                // An empty time field counts as midnight. "000000000" parses to 0,
                                // and the format below turns that into all zeros.
                                if(!Utils.ensureNotEmpty(uhrCsv))
                                {
                                    uhrCsv = "000000000";
                                }
                                // The time is read as HHMMSS plus two fraction digits and
                                // multiplied by 10 to get milliseconds. For example, "13452012"
                                // becomes 134520120, which is 13 h 45 min 20 s 120 ms added to the
                                // creation date.
                                timeStr = timeFormat.format((Integer.parseInt(uhrCsv) * 10));
                                cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
                                cal.add(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
                                cal.add(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
                                cal.add(Calendar.MILLISECOND, Integer.parseInt(timeStr.substring(6, 9)));
                                customer.setAnlageAmDatum(cal.getTime());
                            }
                            else
                            {
                                // Records with no creation date get the epoch. They sort before
                                // every dated record and are therefore kept as originals.
                                customer.setAnlageAmDatum(new Date(0));
                            }
                            customer.setCompany(firmaNr);
                            customer.setId(csvCustomer.getId());
                            customer.setNr(csvCustomer.getKdnr());
                            customer.setCustomerType(Customer.CustomerType.CUSTOMER);

                            // Customers and prospects share this map. The same ID on a customer in
                            // one company and a prospect in another counts as a duplicate.
                            List<Customer> customers = customerPerId.get(customer.getId());
                            if(customers == null)
                            {
                                customers = new ArrayList<>();
                                customerPerId.put(customer.getId(), customers);
                            }

                            customers.add(customer);
                        }
                    }
                    finally
                    {
                        // Closes the entity reader for this file, then deletes the exported file
                        // even when parsing threw.
                        if(reader != null)
                        {
                            reader.close();
                        }

                        file.delete();
                    }
                }
            }

            // Second pass over the same companies, now reading prospects with the same grouping. A
            // company can be skipped here but not for customers, or the other way round, since the
            // check uses PROSPECT instead of CUSTOMER.
            context = JLCPContext.newInstance(CSVProspect.class);
            csvUnmarshaller = context.createUnmarshaller();

            for(Firma firma : serverContext.getDmsEngine().getFirmen())
            {
                int firmaNr = firma.getFirmenNr();

                // Prüfen, ob im DMS ein Master für die Daten gefunden wurde
                CompanyJointlyData gemeinsameDaten = serverContext.getDmsEngine().getCompanyJointlyDataForCompany(firmaNr);

                // Nur Firmen ohne Master oder ohne gemeinsam genutzte Adress-/Interessentendaten prüfen
                if(gemeinsameDaten.getMasterDataCompanyNumber() == 0 || (!gemeinsameDaten.isSlaveData(DataType.ADRE) && !gemeinsameDaten.isSlaveData(DataType.PROSPECT)))
                {

                    // Exported like the customer file and deleted in the finally block below.
                    File file = serverContext.getDmsEngine().getDmsProxy().getProspects(firmaNr, null);
                    try(InputStreamReader is = new InputStreamReader(new FileInputStream(file), "ISO8859-1");)
                    {
                        reader = csvUnmarshaller.unmarshall(is);

                        CSVProspect csvProspect = null;
                        Customer customer = null;

                        while((csvProspect = (CSVProspect) reader.read()) != null)
                        {
                            customer = new Customer();

                            String timeStr = null;
                            DecimalFormat timeFormat = new DecimalFormat("000000000");
                            if(csvProspect.getAnlageAmDatum() != null)
                            {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(csvProspect.getAnlageAmDatum());
                                // The prospect time is already numeric, so there is no empty-value
                                // fallback here. The same ×10 split into HH, MM, SS and
                                // milliseconds follows.
                                timeStr = timeFormat.format((csvProspect.getAnlageAmUhrzeit().intValue() * 10));
                                cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
                                cal.add(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
                                cal.add(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
                                cal.add(Calendar.MILLISECOND, Integer.parseInt(timeStr.substring(6, 9)));
                                customer.setAnlageAmDatum(cal.getTime());
                            }
                            else
                            {
                                customer.setAnlageAmDatum(new Date(0));
                            }

                            customer.setCompany(firmaNr);
                            customer.setId(csvProspect.getId());
                            customer.setNr(csvProspect.getNr());
                            customer.setCustomerType(Customer.CustomerType.PROSPECT);

                            List<Customer> customers = customerPerId.get(customer.getId());
                            if(customers == null)
                            {
                                customers = new ArrayList<>();
                                customerPerId.put(customer.getId(), customers);
                            }

                            customers.add(customer);
                        }
                    }
                    finally
                    {
                        if(reader != null)
                        {
                            reader.close();
                        }

                        file.delete();
                    }
                }
            }

            List<Customer> customerDuplicates = new ArrayList<Customer>();

            // Orders by creation time first. On ties, records of newlyCreatedCompany go last, and
            // then the lower company number goes first. For example, with equal times in companies
            // 1 and 3 and created-firma 1, company 3 is kept and company 1 is reported; with
            // created-firma 0, company 1 is kept.
            Comparator<Customer> order = new Comparator<Customer>()
            {
                @Override
                public int compare(Customer o1, Customer o2)
                {
                    // Prüfen, ob Datum der Anlage A < Datum der Anlage B;
                    // Dann wird Datum der Anlage A als erster geholt

                    if(o1.getAnlageAmDatum().compareTo(o2.getAnlageAmDatum()) < 0)
                        return -1;

                    if(o1.getAnlageAmDatum().compareTo(o2.getAnlageAmDatum()) > 0)
                        return 1;

                    // Datum ist für beide Datensätze gleich

                    if(o1.getCompany() == newlyCreatedCompany)
                    {
                        // A gehört zur zuletzt erstellten Firma und wird nach hinten sortiert

                        return ((o2.getCompany() == newlyCreatedCompany) ? 0 : 1);
                    }
                    else if(o2.getCompany() == newlyCreatedCompany)
                    {
                        // B gehört zur zuletzt erstellten Firma und wird nach hinten sortiert

                        return -1;
                    }

                    // es wird nach Unternehmens-ID sortiert (je kleiner die Unternehmens ID ist, desto nach vorne rückt der Kunde)
                    return Integer.compare(o1.getCompany(), o2.getCompany());
                }
            };

            // Sorts each group with more than one record and removes the first record as the one
            // to keep. The rest are duplicates. For example, ID 42 in companies 1, 2 and 5, with
            // company 2 created earliest, keeps company 2 and reports companies 1 and 5.
            for(int id : customerPerId.keySet())
            {
                List<Customer> customers = customerPerId.get(id);
                if(customers.size() > 1)
                {
                    Collections.sort(customers, order);
                    Customer removedCustomer = customers.remove(0);
                    // For ID 0, the kept record (or the only one) goes to the separate ID-0
                    // handling. Any further ID-0 records still land in the duplicate list.
                    if(id == 0)
                        customerId0 = removedCustomer;
                    customerDuplicates.addAll(customers);
                }
                else if(customers.size() == 1 && id == 0)
                    customerId0 = customers.get(0);
            }

            LOG.info("Es wurden " + customerDuplicates.size() + " Kunden-Duplikate gefunden");

            if(customerDuplicates.size() > 0)
            {
                // Fixed names in the DMS temp directory. Both files are removed before writing and
                // again in the finally block, so no stale output is mistaken for a new one.
                Path inputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-duplicates-input.csv");
                Path outputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-duplicates-output.csv");

                try
                {

                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);

                    try(BufferedWriter out = Files.newBufferedWriter(inputFile))
                    {
                        // Semicolon-separated with CRLF line ends. Column order and header must
                        // stay in step with what the DMS correction routine reads.
                        out.write("firma;art;nr;id;anlagedatum+uhrzeit");
                        out.write("\r\n");

                        for(Customer customer : customerDuplicates)
                        {
                            out.write("" + customer.getCompany());
                            out.write(";");
                            // "K" marks a customer record and "I" a prospect record, so the DMS
                            // knows which file the ID belongs to.
                            out.write(customer.getCustomerType() == Customer.CustomerType.CUSTOMER ? "K" : "I");
                            out.write(";");
                            out.write("" + customer.getNr());
                            out.write(";");
                            out.write("" + customer.getId());
                            out.write(";");
                            out.write(DateUtils.createDateFormat_ddMMyyyyHHmmss().format(customer.getAnlageAmDatum()));
                            out.write("\r\n");
                        }
                    }

                    try
                    {
                        // The input CSV is archived in the database file server as a trace file. A
                        // failure there is only logged so the correction still runs.
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(inputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Übergabe an das DMS für die Korrektur von Kunden-ID-Duplikaten")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }

                    // Only the bare file names are sent, not the temp path. Both sides must agree
                    // on the directory the names refer to.
                    GenericRequest request = new GenericRequest("Stammdaten::Daten", "korrekturKundenIdDuplikate");
                    request.put("datei-eingabe", inputFile.getFileName().toString());
                    request.put("datei-ausgabe", outputFile.getFileName().toString());

                    serverContext.getDmsEngine().getCobolRuntime().genericRequest(request);

                    try
                    {
                        // A fixed five-second pause before a single check for the output file. An
                        // interrupt only shortens the wait and processing continues.
                        Thread.sleep(5000); // 5 Sekunden warten
                    }
                    catch(InterruptedException e)
                    {
                        // Kann ignoriert werden
                    }

                    // No output file after the pause aborts with a GenericException. The finally
                    // block still deletes both temp files.
                    if(!Files.exists(outputFile))
                    {
                        throw new GenericException("Das DMS erzeugte keine Ausgabe");
                    }

                    try
                    {
                        // The DMS output is only archived as a trace file and then deleted in the
                        // finally block. Its contents are not read here.
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(outputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Ausgabe vom DMS für die Korrektur von Kunden-ID-Duplikaten")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }
                }
                finally
                {
                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);
                }
            }

            // The ID-0 record goes through the same correction request as the duplicates, but
            // alone and under separate temp file names.
            if(customerId0 != null)
            {
                LOG.info("Es wurde ein Kunde mit der ID '0' gefunden");

                Path inputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-0-input.csv");
                Path outputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-0-output.csv");

                try
                {

                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);

                    try(BufferedWriter out = Files.newBufferedWriter(inputFile))
                    {
                        out.write("firma;art;nr;id;anlagedatum+uhrzeit");
                        out.write("\r\n");

                        // Same one-row layout as the duplicate CSV: company, K/I, number, ID and
                        // formatted creation time.
                        out.write("" + customerId0.getCompany());
                        out.write(";");
                        out.write(customerId0.getCustomerType() == Customer.CustomerType.CUSTOMER ? "K" : "I");
                        out.write(";");
                        out.write("" + customerId0.getNr());
                        out.write(";");
                        out.write("" + customerId0.getId());
                        out.write(";");
                        out.write(DateUtils.createDateFormat_ddMMyyyyHHmmss().format(customerId0.getAnlageAmDatum()));
                        out.write("\r\n");
                    }

                    try
                    {
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(inputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Übergabe an das DMS für die Korrektur des '0'-Kunden-ID-Datensatzes")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }

                    // Same request name as the duplicate run; only the input and output file names
                    // differ.
                    GenericRequest request = new GenericRequest("Stammdaten::Daten", "korrekturKundenIdDuplikate");
                    request.put("datei-eingabe", inputFile.getFileName().toString());
                    request.put("datei-ausgabe", outputFile.getFileName().toString());

                    serverContext.getDmsEngine().getCobolRuntime().genericRequest(request);

                    try
                    {
                        Thread.sleep(5000); // 5 Sekunden warten
                    }
                    catch(InterruptedException e)
                    {
                        // Kann ignoriert werden
                    }

                    if(!Files.exists(outputFile))
                    {
                        throw new GenericException("Das DMS erzeugte keine Ausgabe");
                    }

                    try
                    {
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(outputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Ausgabe vom DMS für die Korrektur des '0'-Kunden-ID-Datensatzes")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }
                }
                finally
                {
                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);
                }
            }
        }
        catch(CobolRuntimeException e)
        {
            // Every failure while gathering or correcting customer data maps to the same
            // GenericException text, keeping the original as the cause. The vehicle pass below
            // does not run in that case.
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }
        catch(IOException e)
        {
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }
        catch(CSVProcessingException e)
        {
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }
        catch(CompanyJointlyDataException e)
        {
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }

        // Jetzt noch Fahrzeuge

        Vehicle vehicleId0 = null;

        // Groups vehicles by the UID from each company's export. IDs are compared across all
        // companies processed.
        Map<Integer, List<Vehicle>> vehiclePerId = new HashMap<>();

        try
        {
            // Companies whose vehicle data is slave data of a master company are skipped; their
            // vehicles are counted only under the master's export.
            for(Firma firma : serverContext.getDmsEngine().getFirmen())
            {
                int firmaNr = firma.getFirmenNr();

                // Prüfen, ob im DMS ein Master für die Daten gefunden wurde
                CompanyJointlyData gemeinsameDaten = serverContext.getDmsEngine().getCompanyJointlyDataForCompany(firmaNr);

                // Nur Firmen ohne Master oder ohne gemeinsam genutzte Fahrzeugdaten prüfen
                if(gemeinsameDaten.getMasterDataCompanyNumber() == 0 || !gemeinsameDaten.isSlaveData(DataType.VEHICLE))
                {
                    // The proxy exports the company's vehicles as a JSON file, which is deleted in
                    // the finally block below.
                    Path jsonFile = serverContext.getDmsEngine().getDmsProxy().getVehicles(firmaNr, null);
                    JsonReader jsonReader = null;

                    Vehicle vehicle = null;

                    // Read as ISO-8859-15, unlike the ISO-8859-1 customer and prospect files.
                    try(BufferedReader reader = Files.newBufferedReader(jsonFile, Charset.forName("ISO8859-15")))
                    {
                        jsonReader = new JsonReader(reader);
                        // The file must be a top-level JSON array. Each element is parsed as one
                        // object with a "KFZS" part and an optional "NGWA" part.
                        jsonReader.beginArray();

                        JsonObject jsonVehicle = null;

                        while(jsonReader.hasNext())
                        {
                            vehicle = new Vehicle();

                            jsonVehicle = JsonParser.parseReader(jsonReader).getAsJsonObject();

                            JsonObject kfzs = jsonVehicle.getAsJsonObject("KFZS");
                            JsonObject ngwa = GsonUtils.getJsonObject(jsonVehicle, "NGWA", GsonUtils.FieldCharakteristic.NULL);

                            // The vehicle ID comes from "UID" in "KFZS". "FAHRGEST" is fetched as
                            // mandatory and goes into the CSV's vin column.
                            int id = GsonUtils.getIntegerPrimitive(kfzs, "UID");

                            String vin = GsonUtils.getString(kfzs, "FAHRGEST", GsonUtils.FieldCharakteristic.MANDATORY);

                            String anlageDatum = GsonUtils.getString(kfzs, "ANLDAT", GsonUtils.FieldCharakteristic.NULL);

                            Date anlageDatumDate = null;

                            // When "KFZS" has no "ANLDAT", the one from "NGWA" is used if that
                            // object is present.
                            if(anlageDatum == null)
                            {
                                if(ngwa != null)
                                {
                                    // Ersatzweise das Anlagedatum aus NGWA verwenden
                                    anlageDatum = GsonUtils.getString(ngwa, "ANLDAT", GsonUtils.FieldCharakteristic.NULL);
                                }
                            }

                            if(anlageDatum != null)
                            {
                                // A creation date in the wrong format throws ParseException, which
                                // aborts the whole vehicle pass through the catch block below.
                                anlageDatumDate = DateUtils.createDateFormat_ddMMyyyyHHmmssSSS().parse(anlageDatum);
                                vehicle.setAnlageAmDatum(anlageDatumDate);
                            }
                            else
                            {
                                // Vehicles with no creation date get the epoch and are kept as
                                // originals, matching the customer rule.
                                vehicle.setAnlageAmDatum(new Date(0));
                            }

                            vehicle.setCompany(firmaNr);
                            vehicle.setId(id);
                            vehicle.setVin(vin);

                            List<Vehicle> vehicles = vehiclePerId.get(vehicle.getId());
                            if(vehicles == null)
                            {
                                vehicles = new ArrayList<>();
                                vehiclePerId.put(vehicle.getId(), vehicles);
                            }

                            vehicles.add(vehicle);
                        }
                    }
                    finally
                    {
                        if(jsonReader != null)
                        {
                            jsonReader.close();
                        }
                        // Files.delete throws if the export is already gone, unlike the
                        // File.delete used for customer files.
                        Files.delete(jsonFile);
                    }
                }
            }

            List<Vehicle> vehicleDuplicates = new ArrayList<Vehicle>();

            // Same ordering rule as for customers: earliest creation time first, ties pushed back
            // for newlyCreatedCompany, then lower company number first.
            Comparator<Vehicle> order = new Comparator<Vehicle>()
            {
                @Override
                public int compare(Vehicle o1, Vehicle o2)
                {
                    if(o1.getAnlageAmDatum().compareTo(o2.getAnlageAmDatum()) < 0)
                        return -1;

                    if(o1.getAnlageAmDatum().compareTo(o2.getAnlageAmDatum()) > 0)
                        return 1;

                    // Datum ist für beide Datensätze gleich

                    if(o1.getCompany() == newlyCreatedCompany)
                    {
                        // A gehört zur zuletzt erstellten Firma und wird nach hinten sortiert

                        return ((o2.getCompany() == newlyCreatedCompany) ? 0 : 1);
                    }
                    else if(o2.getCompany() == newlyCreatedCompany)
                    {
                        // B gehört zur zuletzt erstellten Firma und wird nach hinten sortiert

                        return -1;
                    }

                    // es wird nach Unternehmens-ID sortiert (je kleiner die Unternehmens-ID ist, desto nach vorne rückt das Fahrzeug)
                    return Integer.compare(o1.getCompany(), o2.getCompany());
                }
            };

            // Same keep-first selection as for customers. The first vehicle after sorting stays,
            // and an ID-0 vehicle is set aside for its own request.
            for(int id : vehiclePerId.keySet())
            {
                List<Vehicle> vehicles = vehiclePerId.get(id);
                if(vehicles.size() > 1)
                {
                    Collections.sort(vehicles, order);
                    Vehicle removedVehicle = vehicles.remove(0);
                    if(id == 0)
                        vehicleId0 = removedVehicle;
                    vehicleDuplicates.addAll(vehicles);
                }
                else if(vehicles.size() == 1 && id == 0)
                    vehicleId0 = vehicles.get(0);
            }

            LOG.info("Es wurden " + vehicleDuplicates.size() + " Fahrzeug-Duplikate gefunden");

            if(vehicleDuplicates.size() > 0)
            {
                // Fixed temp names separate from the customer files, cleared before writing and
                // again in the finally block.
                Path inputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-vehicle-duplicates-input.csv");
                Path outputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-vehicle-duplicates-output.csv");

                try
                {
                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);

                    try(BufferedWriter out = Files.newBufferedWriter(inputFile))
                    {
                        // The vehicle CSV has four columns: no K/I type, the VIN in its place.
                        out.write("firma;vin;id;anlagedatum+uhrzeit");
                        out.write("\r\n");

                        for(Vehicle vehicle : vehicleDuplicates)
                        {
                            out.write("" + vehicle.getCompany());
                            out.write(";");
                            out.write("" + vehicle.getVin());
                            out.write(";");
                            out.write("" + vehicle.getId());
                            out.write(";");
                            out.write(DateUtils.createDateFormat_ddMMyyyyHHmmss().format(vehicle.getAnlageAmDatum()));
                            out.write("\r\n");
                        }
                    }

                    try
                    {
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(inputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Übergabe an das DMS für die Korrektur von Fahrzeug-ID-Duplikaten")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }

                    // Uses the vehicle correction request name; the parameter keys are the same as
                    // for customers.
                    GenericRequest request = new GenericRequest("Stammdaten::Daten", "korrekturFahrzeugIdDuplikate");
                    request.put("datei-eingabe", inputFile.getFileName().toString());
                    request.put("datei-ausgabe", outputFile.getFileName().toString());

                    serverContext.getDmsEngine().getCobolRuntime().genericRequest(request);

                    try
                    {
                        // Same fixed five-second wait followed by one check for the output file.
                        Thread.sleep(5000); // 5 Sekunden warten
                    }
                    catch(InterruptedException e)
                    {
                        // Kann ignoriert werden
                    }

                    if(!Files.exists(outputFile))
                    {
                        throw new GenericException("Das DMS erzeugte keine Ausgabe");
                    }

                    try
                    {
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(outputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Ausgabe vom DMS für die Korrektur von Fahrzeug-ID-Duplikaten")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }
                }
                finally
                {
                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);
                }
            }

            // The ID-0 vehicle is sent alone through the same vehicle correction request, with its
            // own temp file names.
            if(vehicleId0 != null)
            {
                LOG.info("Es wurde ein Fahrzeug mit der ID '0' gefunden");

                Path inputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-0-vehicle-input.csv");
                Path outputFile = serverContext.getDmsEngine().getTmpPath().resolve("fix-0-vehicle-output.csv");

                try
                {
                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);

                    try(BufferedWriter out = Files.newBufferedWriter(inputFile))
                    {
                        out.write("firma;vin;id;anlagedatum+uhrzeit");
                        out.write("\r\n");

                        out.write("" + vehicleId0.getCompany());
                        out.write(";");
                        out.write("" + vehicleId0.getVin());
                        out.write(";");
                        out.write("" + vehicleId0.getId());
                        out.write(";");
                        out.write(DateUtils.createDateFormat_ddMMyyyyHHmmss().format(vehicleId0.getAnlageAmDatum()));
                        out.write("\r\n");
                    }

                    try
                    {
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(inputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Übergabe an das DMS für die Korrektur des '0'-Fahrzeug-ID-Datensatzes")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }

                    GenericRequest request = new GenericRequest("Stammdaten::Daten", "korrekturFahrzeugIdDuplikate");
                    request.put("datei-eingabe", inputFile.getFileName().toString());
                    request.put("datei-ausgabe", outputFile.getFileName().toString());

                    serverContext.getDmsEngine().getCobolRuntime().genericRequest(request);

                    try
                    {
                        Thread.sleep(5000); // 5 Sekunden warten
                    }
                    catch(InterruptedException e)
                    {
                        // Kann ignoriert werden
                    }

                    if(!Files.exists(outputFile))
                    {
                        throw new GenericException("Das DMS erzeugte keine Ausgabe");
                    }

                    try
                    {
                        serverContext.getDatabaseEngine().getFileServer()
                            .createDatabaseFileBuilder()
                            .from(outputFile)
                            .setMediaType("text/csv")
                            .withMetadata(
                                serverContext.getDatabaseEngine().getFileServer().createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .withDescription("Ausgabe vom DMS für die Korrektur des '0'-Fahrzeug-ID-Datensatzes")
                                    .isTraceFile()
                                    .build())
                            .build();
                    }
                    catch(DatabaseFileException e)
                    {
                        LOG.error("Fehler beim Speichern der Datei in der Datenbank", e);
                    }
                }
                finally
                {
                    Files.deleteIfExists(inputFile);
                    Files.deleteIfExists(outputFile);
                }
            }

        }
        catch(CobolRuntimeException e)
        {
            // Every failure in the vehicle pass maps to the same GenericException text, with the
            // original exception as the cause.
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }
        catch(IOException e)
        {
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }
        catch(ParseException e)
        {
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }
        catch(CompanyJointlyDataException e)
        {
            throw new GenericException("Fehler bei der Abfrage der Daten", e);
        }

        // Null is returned even when duplicates were corrected. Clients learn nothing about
        // counts, which appear only in the log.
        return null;
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_FILESYSTEMLISTROOTS}
     */
    private GenericServletResponse fileSystemListRoots(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // Collects file-system roots and serializes each one through RemoteFile. On Windows it
        // uses OSHI's file stores; everywhere else it uses File.listRoots.
        JSONObject responseRoots = new JSONObject();

        List<Path> roots = new ArrayList<>();
        if(Utils.isWindowsOS())
        {
            OperatingSystem os = Utils.getSystemInfo().getOperatingSystem();
            FileSystem fs = os.getFileSystem();
            // Called with the flag set to true, which in OSHI limits the list to local file
            // stores. A mount that is not currently a directory is skipped.
            List<OSFileStore> fileStores = fs.getFileStores(true);
            for(OSFileStore rootStore : fileStores)
            {
                Path root = Paths.get(rootStore.getMount());
                if(Files.isDirectory(root))
                {
                    roots.add(root);
                }
            }
        }
        else
        {
            // Elsewhere the JDK's roots are used unfiltered, which on Unix-like systems is
            // normally just "/".
            File rootsArray[] = File.listRoots();
            for(File root : rootsArray)
            {
                roots.add(root.toPath());
            }
        }

        try
        {
            for(Path root : roots)
            {
                // If RemoteFile.parseFrom fails for any root, the whole listing fails with a
                // GenericException.
                responseRoots.append("roots", RemoteFile.parseFrom(root).toJSON());
            }
        }
        catch(IOException e)
        {
            throw new GenericException(e);
        }

        return new JSONMethodResponse(responseRoots);
    }

    /**
     * {@link ServerCoreServiceConstants#METHOD_FILESYSTEMLISTFILES}
     */
    private GenericServletResponse fileSystemListFiles(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException
    {
        // Bit flags for the "fileType" filter: directory 1, file 2, link 4. Their sum, 7, means no
        // filtering.
        int TYPE_DIRECTORY = 1;
        int TYPE_FILE = 1 << 1;
        int TYPE_LINK = 1 << 2;

        String pathString = JSONUtils.getStringOrNull(params, "path");
        JSONObject filter = JSONUtils.getJSONObjectOrNull(params, "filter");

        int fileTypeFilter = TYPE_DIRECTORY | TYPE_FILE | TYPE_LINK;

        // A missing or empty "path" is reported as PARAMETER_MISSING naming the "path" parameter.
        if(pathString == null || "".equals(pathString))
        {
            throw new GenericException(ErrorCode.PARAMETER_MISSING, "path");
        }

        if(filter != null)
        {
            // A filter object without "fileType" keeps the default 7.
            fileTypeFilter = JSONUtils.getIntOrDefault(filter, "fileType", fileTypeFilter);
        }

        Path path = Paths.get(pathString);

        // The path must be an existing directory. Files.isDirectory follows symbolic links, so a
        // link to a directory is accepted.
        if(!Files.isDirectory(path))
        {
            throw new GenericException("Der angegebene Pfad existiert nicht, oder ist kein Verzeichnis");
        }

        Set<Path> files = null;

        try(Stream<Path> stream = Files.list(path);)
        {
            Predicate<Path> p = null;

            // The first matching branch wins. 7 and 3 list everything, 1 and 5 list only
            // directories, 4 and 6 list only symbolic links, and 2 and 0 list everything that is
            // not a directory.
            if(fileTypeFilter != (TYPE_DIRECTORY | TYPE_FILE | TYPE_LINK))
            {
                if((fileTypeFilter & (TYPE_DIRECTORY | TYPE_FILE)) == (TYPE_DIRECTORY | TYPE_FILE))
                {
                    p = file -> true;
                }
                else if((fileTypeFilter & TYPE_DIRECTORY) == TYPE_DIRECTORY)
                {
                    p = file -> Files.isDirectory(file);
                }
                else if((fileTypeFilter & TYPE_LINK) == TYPE_LINK)
                {
                    p = file -> Files.isSymbolicLink(file);
                }
                else
                {
                    p = file -> (!Files.isDirectory(file));
                }
            }
            else
            {
                p = file -> true;
            }

            // Entries are made absolute and collected into a Set, so the response order is
            // unspecified and each path appears once.
            files = stream
                .filter(p)
                .map(Path::toAbsolutePath)
                .collect(Collectors.toSet());
        }
        catch(AccessDeniedException e)
        {
            // Missing permission for the directory maps to error code "E100"; other I/O failures
            // are wrapped as they are.
            throw new GenericException(ErrorCode.from("E100"), e);
        }
        catch(IOException e)
        {
            throw new GenericException(e);
        }

        JSONObject result = new JSONObject();
        JSONArray filesArray = new JSONArray();
        result.put("files", filesArray);

        try
        {
            // Each entry goes through RemoteFile.parseFrom. One entry that cannot be read fails
            // the whole listing instead of being skipped.
            for(Path p : files)
            {
                filesArray.put(RemoteFile.parseFrom(p).toJSON());
            }
        }
        catch(JSONException e)
        {
            throw new GenericException(e);
        }
        catch(IOException e)
        {
            throw new GenericException(e);
        }

        // The result object is wrapped in a JSONMethodResponse, as fileSystemListRoots does.
        return new JSONMethodResponse(result);
    }

}
