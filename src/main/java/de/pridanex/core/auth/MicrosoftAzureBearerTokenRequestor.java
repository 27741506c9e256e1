package de.pridanex.core.auth;

/**
 * Client-Credentials-Token aus Microsoft Entra ID (Azure AD) eines Mandanten. Die Anmeldeadresse
 * kommt aus der System-Property 'auth.azure.login.url'.
 */
public class MicrosoftAzureBearerTokenRequestor extends ClientCredentialsBearerTokenRequestor {

	public MicrosoftAzureBearerTokenRequestor(String tenantId, String scope, String clientId, String clientSecret) {
		super(System.getProperty("auth.azure.login.url", "https://login.microsoftonline.com") + "/" + tenantId + "/oauth2/v2.0/token", scope, clientId, clientSecret);
	}
}
