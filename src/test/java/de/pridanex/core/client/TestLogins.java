package de.pridanex.core.client;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.core.ServerContext;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;
import de.bravania.shared.dto.EmployeeDto;

import java.lang.reflect.Proxy;

/**
 * Anmeldungen, die ein Test selbst anlegt: die Client-Sitzung und die Anmeldung eines Mitarbeiters, wie sie Connect
 * und Login nach der Lizenzprüfung anlegen (eine Lizenz gibt es hier nicht).
 */
public final class TestLogins {

	private TestLogins() {
	}

	/**
	 * Builds a login without Connect, Login or a licence. The connection answers null to every
	 * call, and the server's client engine must be a ClientEngineImpl.
	 */
	public static LoginSession login(ServerContext server, int firma, int mitarbeiter, String fordCdsId) {
		ClientEngineImpl clientEngine = (ClientEngineImpl) server.getClientEngine();
		ConnectionSession connection = (ConnectionSession) Proxy.newProxyInstance(TestLogins.class.getClassLoader(),
				new Class<?>[] { ConnectionSession.class }, (p, m, a) -> null);
		EmployeeDto employee = new EmployeeDto();
		employee.setId(mitarbeiter);
		employee.setCompanyCode(firma);
		employee.setManufacturerFordCDSId(fordCdsId);
		// The id comes from the engine's counter so it does not collide with other logins; the
		// user name is "MA" followed by the employee number.
		return new LoginSessionImpl(new ClientSessionImpl(clientEngine, connection), clientEngine.getNextLoginSessionId(),
				new User("MA" + mitarbeiter, "Mitarbeiter " + mitarbeiter, UserRole.User), null, employee, "1", "1");
	}
}
