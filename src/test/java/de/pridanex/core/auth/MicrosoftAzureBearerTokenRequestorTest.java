/*
 * Checks token requests against a local sign-in server, whose URL reaches the requestor only
 * through the auth.azure.login.url system property. The property is therefore set before any
 * requestor is built and cleared afterwards. A successful request must be reused on the second
 * call and recorded by the server. A request with an empty secret must surface as
 * BearerTokenException carrying the HTTP status.
 */
package de.pridanex.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.signin.SignInServer;

/**
 * Tokenanfrage der Ford-Kontexte mit dem Platzhalter-Mandanten gegen den Stand-in des Anmeldedienstes.
 */
class MicrosoftAzureBearerTokenRequestorTest {

	@TempDir
	Path dir;

	@Test
	void tokenForPlaceholderTenantIsRequestedOnceAndRefusalStaysBearerTokenException() throws Exception {
		try (SignInServer signIn = new SignInServer(0, dir)) {
			System.setProperty("auth.azure.login.url", signIn.getUrl());
			try {
				MicrosoftAzureBearerTokenRequestor requestor = new MicrosoftAzureBearerTokenRequestor("<TENANT_ID>", "YOUR_APP_ID/.default", "client", "secret");
				BearerToken token = requestor.requestBearerToken();
				assertTrue(token.getToken().length() > 20);
				// The second call must hand back the very same token object, so the requestor
				// keeps the first token instead of building a new one.
				assertSame(token, requestor.requestBearerToken());
				// The first line of tokens.jsonl in the server's directory is the record of the
				// request above, holding its tenant and issued token.
				JSONObject recorded = new JSONObject(Files.readAllLines(dir.resolve("tokens.jsonl")).get(0));
				assertEquals("<TENANT_ID>", recorded.getString("tenant"));
				assertEquals(token.getToken(), recorded.getString("access_token"));

				// The empty client secret is what makes the server refuse; the exception type must
				// stay BearerTokenException and its message must name status 400.
				BearerTokenException refused = assertThrows(BearerTokenException.class,
						() -> new MicrosoftAzureBearerTokenRequestor("<TENANT_ID>", "YOUR_APP_ID/.default", "client", "").requestBearerToken());
				assertTrue(refused.getMessage().contains("HTTP 400"), refused.getMessage());
			} finally {
				// Cleared in finally so later tests in the same JVM don't pick up the URL of a
				// server that is already closed.
				System.clearProperty("auth.azure.login.url");
			}
		}
	}
}
