/*
 * Checks that the "core" module's rebootServer raises SecurityException for a guest user and for a
 * thread with no user at all, the user being read from the thread's UserContext.
 */
package de.pridanex.core.microservices;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.core.ServerContext;
import de.pridanex.core.statics.SecurityException;
import de.pridanex.shared.UserContext;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.UserRole;
import de.lanvotix.generic.GenericRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Das Modul "core", wie der Server es beim Start einrichtet; der Benutzer der Anfrage steht im UserContext ihres Threads
 */
class CoreGenericServiceTest {

	@AfterEach
	void clear() {
		// Removes any user a test set, so it cannot leak into later tests running on the same
		// thread.
		UserContext.Clear();
	}

	@Test
	void rebootNeedsAnAdministrator() {
		ServerContext context = ServerContext.getSingleInstance();
		CoreGenericService.installGenericService(context);
		GenericRequest reboot = GenericRequest.build("core", "rebootServer", new JSONObject().put("reason", "Test"));

		UserContext.SetUser(new DMSUser("gast", "Gast", UserRole.Guest, 1));
		assertThrows(SecurityException.class, () -> context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, reboot));
		// Second case: the same request with no user in the context.
		UserContext.Clear();
		assertThrows(SecurityException.class, () -> context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, reboot));
	}
}
