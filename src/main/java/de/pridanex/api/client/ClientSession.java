package de.pridanex.api.client;

import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.license.ClientLicense;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.bravania.shared.dto.ClientSessionDto;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Die Verbindung einer Arbeitsstation mit dem Server und die an ihr angemeldeten Benutzer.
 */
public interface ClientSession {

	void addClientSessionListener(ClientSessionListener listener);

	void removeClientSessionListener(ClientSessionListener listener);

	ConnectionSession getConnectionSession();

	InetSocketAddress getRemoteAddress();

	String getHostName();

	String getClientName();

	String getUserName();

	UUID getUuid();

	LoginSession getLoginSession(int sessionId);

	List<LoginSession> getLoginSessions();

	/**
	 * Looks up a login by company code rather than by sessionId as getLoginSession does.
	 */
	LoginSession findLoginSessionForCompany(int companyCode);

	ClientLicense getClientLicense();

	/**
	 * The method name is spelled getConntectedSince, and callers and implementations must use that
	 * spelling.
	 */
	Date getConntectedSince();

	boolean isConnected();

	/** Sendet eine Nachricht an den Client, ohne auf eine Antwort zu warten */
	void sendGenericMessageAsyncWithoutReturn(GenericRequest genericRequest) throws GenericException;

	/** Sendet eine Anfrage an den Client und wartet auf dessen Antwort */
	GenericResponse sendGenericMessageWithReturn(GenericRequest genericRequest) throws GenericException, ServiceException;

	void sendMessageNotification(String icon, String notificationtype, String title, String message, long timeout, boolean closeable,
			boolean keepVisible) throws GenericException;

	ClientSessionDto getClientSessionInfo();

	String getLogIdent();

	String getLogIdentSuffix();
}
