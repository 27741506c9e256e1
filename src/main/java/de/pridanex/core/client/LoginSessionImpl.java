/*
 * Holds the state of one logged-in user within a client connection: the user, license, employee
 * record, DMS session ids and login time, plus the application sessions opened under it. Generic
 * messages go to the client engine of the owning ClientSessionImpl, tagged with this session's id,
 * so the client session must be set before sending. Listeners registered here are notified by
 * fireSessionClosed and then dropped. Application sessions are kept both in a list for ordered
 * iteration and in a map keyed by application session id for lookup, and adding or removing
 * updates both.
 */
package de.pridanex.core.client;

import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.client.LoginSessionListener;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.license.UserLicense;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.User;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginSessionDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoginSessionImpl implements LoginSession {

	/** Logger */
	private final static Logger LOG = LoggerFactory.getLogger(LoginSessionImpl.class);

	/** Serial-Version */
	private static final long serialVersionUID = -1304604266144568633L;

	/** Session-ID */
	private int sessionId;

	/** {@link User} */
	private User user;

	/** {@link UserLicense} */
	private transient UserLicense userLicense;

	/** Zeitpunkt des Logins */
	private Date loginTime;

	/** DMS-Session-ID */
	private String dmsSessionId;

	private String dmsClientSessionId;

	/**
	 * Transient like the license and client session, so Java serialization skips it; the protected
	 * setters let it be set again.
	 */
	private transient EmployeeDto mitarbeiter;

	/**
	 * Kept in step with applicationSessionMap by addApplicationSession and
	 * removeApplicationSession; changing one without the other breaks lookups.
	 */
	private List<ApplicationSession> applicationSessions = new ArrayList<ApplicationSession>();

	private Map<Integer, ApplicationSession> applicationSessionMap = new HashMap<Integer, ApplicationSession>();

	private transient ClientSessionImpl clientSession;

	/**
	 * Copy-on-write lets fireSessionClosed iterate while a listener removes itself, without a
	 * ConcurrentModificationException.
	 */
	private List<LoginSessionListener> loginSessionListeners = new CopyOnWriteArrayList<LoginSessionListener>();

	/**
	 * The login time is taken at construction, not passed in.
	 */
	public LoginSessionImpl(ClientSessionImpl clientSession, int sessionId, User user,
			UserLicense userLicense, EmployeeDto mitarbeiter, String dmsSessionId, String dmsClientSessionId) {
		this.clientSession = clientSession;
		this.sessionId = sessionId;
		this.user = user;
		this.userLicense = userLicense;
		this.mitarbeiter = mitarbeiter;
		this.dmsSessionId = dmsSessionId;
		this.dmsClientSessionId = dmsClientSessionId;
		this.loginTime = new Date();
	}

	/**
	 * Duplicates are detected by identity (==), so a distinct but equal listener instance is still
	 * added; removal below matches by equals.
	 */
	public void addLoginSessionListener(LoginSessionListener listener) {

		boolean isAlreadyRegistered = false;
		for (LoginSessionListener l : loginSessionListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			loginSessionListeners.add(listener);
		}
	}

	/**
	 * Removes the first equal listener; does nothing if it is not registered.
	 */
	public void removeLoginSessionListener(LoginSessionListener listener) {

		loginSessionListeners.remove(listener);
	}

	/**
	 * Forwards through the client session's engine and connection session, so clientSession must
	 * be non-null here.
	 */
	public void sendGenericMessageAsyncWithoutReturn(GenericRequest genericRequest) throws GenericException {
		clientSession.getClientEngine().sendGenericMessageAsyncWithoutReturn(
				clientSession.getConnectionSession(), this.sessionId, genericRequest);
	}

	public GenericResponse sendGenericMessageWithReturn(GenericRequest genericRequest) throws GenericException,
			ServiceException {
		return clientSession.getClientEngine().sendGenericMessageWithReturn(
				clientSession.getConnectionSession(), this.sessionId, genericRequest);
	}

	/**
	 * A RuntimeException from one listener is logged and the others are still notified; the list
	 * is then cleared, so a second call notifies nobody.
	 */
	protected void fireSessionClosed() {
		for (LoginSessionListener loginSessionListener : loginSessionListeners) {
			try {
				loginSessionListener.sessionClosed(this);
			} catch (RuntimeException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
		loginSessionListeners.clear();
	}

	protected void setUserLicense(UserLicense userLicense) {
		this.userLicense = userLicense;
	}

	protected void setMitarbeiter(EmployeeDto mitarbeiter) {
		this.mitarbeiter = mitarbeiter;
	}

	protected void setClientSession(ClientSessionImpl clientSession) {
		this.clientSession = clientSession;
	}

	/**
	 * Getter for sessionId.
	 * 
	 * @return the sessionId
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Getter for user.
	 * 
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Getter for userLicense.
	 * 
	 * @return the userLicense
	 */
	public UserLicense getUserLicense() {
		return userLicense;
	}

	/**
	 * Getter for loginTime.
	 * 
	 * @return the loginTime
	 */
	public Date getLoginTime() {
		return loginTime;
	}

	/**
	 * Getter for dmsSessionId.
	 * 
	 * @return the dmsSessionId
	 */
	public String getDmsSessionId() {
		return dmsSessionId;
	}

	public String getDmsClientSessionId() {
		return dmsClientSessionId;
	}

	/**
	 * Getter for mitarbeiter.
	 * 
	 * @return the mitarbeiter
	 */
	public EmployeeDto getMitarbeiter() {
		return mitarbeiter;
	}

	/**
	 * Builds a snapshot DTO; user must be non-null, and the company code is filled only when the
	 * user is a DMSUser, otherwise it stays unset.
	 */
	public LoginSessionDto getLoginSessionInfo() {
		LoginSessionDto info = new LoginSessionDto();
		info.setSessionId(this.sessionId);
		info.setUser(this.user.getUserName());
		info.setName(this.user.getName());
		if (this.user instanceof DMSUser) {
			DMSUser dmsUser = (DMSUser) this.user;
			info.setCompanyCode(dmsUser.getFirma());
		}
		info.setEmployee(this.mitarbeiter);
		info.setLoggedInSince(loginTime);
		return info;
	}

	/**
	 * The id comes from the new ApplicationSessionImpl; synchronized so the list and map are
	 * updated together.
	 */
	public synchronized int addApplicationSession(int applicationId) {

		ApplicationSession applicationSession = new ApplicationSessionImpl(applicationId);
		applicationSessions.add(applicationSession);
		applicationSessionMap.put(applicationSession.getApplicationSessionId(), applicationSession);
		return applicationSession.getApplicationSessionId();
	}

	public ApplicationSession findApplicationSession(int applicationSessionId) {

		return applicationSessionMap.get(applicationSessionId);
	}

	/**
	 * Linear search of the list by id, then removal from both list and map; returns null when no
	 * session has that id.
	 */
	public synchronized ApplicationSession removeApplicationSession(int applicationSessionid) {

		int index = -1;

		for (int i = 0; i < applicationSessions.size(); i++) {
			if (applicationSessions.get(i).getApplicationSessionId() == applicationSessionid) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			ApplicationSession toRemove = applicationSessions.remove(index);
			applicationSessionMap.remove(toRemove.getApplicationSessionId());
			
			return toRemove;
		}

		return null;
	}

	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<ApplicationSession> getApplicationSessions() {

		return applicationSessions;
	}

	/**
	 * erzeugt ein String-Output dieses Objekt
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Delegates to the user, so a null user throws here.
		return user.toString();
	}

	/**
	 * Getter for clientSession.
	 * 
	 * @return the clientSession
	 */
	public ClientSession getClientSession() {
		return this.clientSession;
	}

}
