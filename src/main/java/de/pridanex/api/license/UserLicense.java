package de.pridanex.api.license;

/**
 * Lizenz eines angemeldeten Benutzers innerhalb einer {@link ClientLicense}.
 */
public interface UserLicense {
}
