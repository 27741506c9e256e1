package de.pridanex.core.auth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client-Credentials-Token aus Microsoft Entra ID (Azure AD) eines Mandanten. Die Anmeldeadresse
 * kommt aus der System-Property 'auth.azure.login.url'; der Mandant ist ein Pfadsegment der Token-Adresse.
 */
public class MicrosoftAzureBearerTokenRequestor extends ClientCredentialsBearerTokenRequestor {

	public MicrosoftAzureBearerTokenRequestor(String tenantId, String scope, String clientId, String clientSecret) {
		// URLEncoder turns a space into "+", which in a path would stay a plus; the replace makes
		// it "%20".
		super(System.getProperty("auth.azure.login.url", "https://login.microsoftonline.com") + "/" + URLEncoder.encode(tenantId, StandardCharsets.UTF_8).replace("+", "%20") + "/oauth2/v2.0/token", scope, clientId, clientSecret);
	}
}
