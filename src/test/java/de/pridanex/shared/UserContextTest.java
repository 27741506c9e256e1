package de.pridanex.shared;

import static org.junit.jupiter.api.Assertions.*;

import de.pridanex.core.statics.SecurityException;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UserContextTest {

	@AfterEach
	void clear() {
		UserContext.Clear();
	}

	@Test
	void adminRoleIsRequired() {
		UserContext.SetUser(User.SYSTEM);
		UserContext.EnsureUserRole(UserRole.Admin);

		UserContext.SetUser(new DMSUser("ab", "Anna B", UserRole.Admin, 1));
		UserContext.EnsureUserRole(UserRole.Admin);

		UserContext.SetUser(new DMSUser("gast", "Gast", UserRole.Guest, 1));
		assertThrows(SecurityException.class, () -> UserContext.EnsureUserRole(UserRole.Admin));

		UserContext.Clear();
		assertThrows(SecurityException.class, () -> UserContext.EnsureUserRole(UserRole.Admin));
	}

	@Test
	void userIsKeptPerThread() throws InterruptedException {
		UserContext.SetUser(User.SYSTEM);
		AtomicReference<Object> seen = new AtomicReference<>("unset");
		Thread t = new Thread(() -> seen.set(UserContext.GetUser()));
		t.start();
		t.join();
		assertNull(seen.get());
		assertSame(User.SYSTEM, UserContext.GetUser());
	}
}
