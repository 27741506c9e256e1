package de.pridanex.api.client;

import de.pridanex.api.license.UserLicense;
import de.pridanex.shared.security.User;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginSessionDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Die Anmeldung eines Benutzers an einer {@link ClientSession}. Wird bei einem Verbindungsabbruch
 * serialisiert, um sie beim Reconnect wiederherzustellen.
 */
public interface LoginSession extends Serializable {

	int getSessionId();

	User getUser();

	UserLicense getUserLicense();

	Date getLoginTime();

	String getDmsSessionId();

	EmployeeDto getMitarbeiter();

	LoginSessionDto getLoginSessionInfo();

	List<ApplicationSession> getApplicationSessions();

	/**
	 * ClientSession is not Serializable, so serializing an implementation that keeps it as a field
	 * requires excluding that field.
	 */
	ClientSession getClientSession();
}
