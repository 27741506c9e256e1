/*
 * Gives clients access to the database file server through generic requests. getFile loads a file
 * by ID and returns its metadata together with the whole content as Base64. putFile decodes Base64
 * data and stores it through a DatabaseFileBuilder. The file server is looked up from the server
 * context on each request, and file server, I/O and Base64 errors are wrapped in a
 * GenericException.
 */
package de.pridanex.core.microservices.fileserver;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.microservices.Microservice;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.generic.GlobalServiceNames;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Modul "Core::FileServer": Dateien des Datenbank-Dateiservers für die Clients. "getFile" liefert
 * eine Datei (Inhalt Base64), "putFile" legt eine an und liefert ihre ID.
 */
public class FileServerService implements Microservice {

    private final ServerContext serverContext;

    public FileServerService(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    @Override
    public String getModuleName() {
        return GlobalServiceNames.PridaNex.CoreFileServerService;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        JSONObject params = parameter.getRequestParameter();
        DatabaseFileServer fileServer = serverContext.getDatabaseEngine().getFileServer();
        JSONMethodResponse response = new JSONMethodResponse();
        try {
            switch (method) {
                case "getFile": {
                    // A missing fileId makes getInt throw JSONException, which is not among the
                    // wrapped types and propagates as is.
                    DatabaseFile file = fileServer.loadFile(params.getInt("fileId"));
                    // The content is read fully into memory before encoding, and the stream is
                    // closed even if reading fails.
                    try (InputStream in = file.getInputStream()) {
                        response.put("id", file.getId());
                        response.put("name", file.getName());
                        response.put("mediaType", file.getMediaType());
                        response.put("data", Base64.getEncoder().encodeToString(in.readAllBytes()));
                    }
                    return response;
                }
                case "putFile": {
                    // Invalid Base64 makes decode throw IllegalArgumentException, which is wrapped
                    // below; mediaType defaults to application/octet-stream.
                    DatabaseFileBuilder builder = fileServer.createDatabaseFileBuilder()
                            .from(new ByteArrayInputStream(Base64.getDecoder().decode(params.getString("data"))))
                            .setName(params.getString("name"))
                            .setMediaType(params.optString("mediaType", "application/octet-stream"));
                    // The company code is set only when the request has one; otherwise the
                    // builder's own default applies.
                    if (params.has("companyCode")) {
                        builder.setCompanyCode(params.getInt("companyCode"));
                    }
                    response.put("id", builder.build().getId());
                    return response;
                }
                default:
                    // This GenericException passes through unchanged, since the catch below wraps
                    // only the listed types.
                    throw new GenericException("Unbekannte Methode: " + method);
            }
        } catch (DatabaseFileException | IOException | IllegalArgumentException e) {
            throw new GenericException("Fehler beim Zugriff auf den Dateiserver: " + e.getLocalizedMessage(), e);
        }
    }
}
