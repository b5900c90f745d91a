package com.galmelor.securecredentialsclient;

/**
 * Common interface for the various implementations of local secure storage of credentials.
 * 
 * <p>There are several implementations used:
 * <ul>
 * <li>{@link CredentialsClientUnsupported} for API level less than {@code 18}; 
 * <li>{@link CredentialsClientSupported} for API level {@code 18} and up.
 * </ul>
 * <p>Implementations are also separated into {@code local} and {@code shared}, which is 
 * handled through different key aliases.
 * <p>A single instance of this interface is used by {@link LocalCredentialsClient}.
 */
@SuppressWarnings({
    "PMD.CommentRequired",
})
interface ILocalCredentialsClient {
    /**
     * Switches to the shared key alias.
     */
    void setIsShared();

    /**
     * Sets the filenames used for the credentials storage.
     */
    void setCredentialsFilenames(String filename, String legacyFilename);

    /**
     * Verifies if the device meets the requirements to use secure credentials.
     */
    boolean securityRequirementsMet();

    /**
     * Stores email and password.
     */
    int storeCredentials(String email, String password);

    /**
     * Stores email, password and an additional token.
     */
    int storeCredentials(String email, String password, String serialNumber);

    /**
     * Retrieves credential values.
     */
    int retrieveCredentials(StringBuilder email, StringBuilder password, StringBuilder serialNumber);

    /**
     * Checks if credentials exist.
     */
    boolean credentialsExist();

    /**
     * Deletes credentials previously stored with {@link #storeCredentials(String, String)} and {@link #storeCredentials(String, String, String)}.
     */
    int clearCredentials();
}
