package com.galmelor.securecredentialsclient;

import android.content.Context;
import android.os.Build;

/**
 * A wrapper managing credentials stored on the local device.
 * 
 * <p>Depending on the device's API level, this wrapper creates the right 
 * {@link ILocalCredentialsClient} implementation and delegates all calls to it.
 */
@SuppressWarnings({
    "PMD.BooleanGetMethodName",
    "PMD.AddEmptyString",
    "PMD.UnusedPrivateField",
    "PMD.VariableNamingConventions",
})
public class LocalCredentialsClient {
    /** Whether device supports the AndroidKeyStore based client */
    private static final boolean IS_API_LEVEL_18_OR_HIGHER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

    private ILocalCredentialsClient m_secureCredentials;

    private final String DEFAULT_CREDENTIALS_FILENAME = "mypip_credentials.dat";
    private final String LEGACY_CREDENTIALS_FILENAME = "mypip_password.dat";


    public LocalCredentialsClient(Object context) {
        if (IS_API_LEVEL_18_OR_HIGHER) {
            m_secureCredentials = new CredentialsClientSupported((Context) context);
        }
        else {
            m_secureCredentials = new CredentialsClientUnsupported((Context) context);
        }

        m_secureCredentials.setCredentialsFilenames(DEFAULT_CREDENTIALS_FILENAME, LEGACY_CREDENTIALS_FILENAME);
    }


    public void setCredentialsFilename(String filename, String legacyFilename) {
        m_secureCredentials.setCredentialsFilenames(filename, legacyFilename);
    }




    /**
     * Switches to the shared key alias. Call before other methods.
     */
    public void setIsShared() {
        m_secureCredentials.setIsShared();
    }



    /**
     * Returns whether the device meets the security requirements of the credentials client.
     */
    public boolean credentialsClientAvailable() {
        return m_secureCredentials.securityRequirementsMet();
    }



    /**
     * Store email and password locally.
     */
    public int storeCredentials(String email, String password) {
        return m_secureCredentials.storeCredentials(email, password);
    }


    /**
     * Store email, password and an additional token locally.
     */
    public int storeCredentials(String email, String password, String token) {
        return m_secureCredentials.storeCredentials(email, password, token);
    }



    /**
     * Retrieve credentials stored by {@link #storeCredentials(String, String)}.
     * 
     * <p>In case of an error, the fields of the given object are set to {@code ""}.
     * 
     * @param credentials
     *            a {@link Credentials} object to receive email and password.
     * @return
     *        zero on success, otherwise a nonzero code.
     */
    public int retrieveCredentials(Credentials credentials) {
        StringBuilder email = new StringBuilder();
        StringBuilder password = new StringBuilder();
        int result = this.retrieveCredentials(email, password);
        credentials.email = email.toString();
        credentials.password = password.toString();
        return result;
    }


    /**
     * Same as {@link #retrieveCredentials(StringBuilder, StringBuilder, StringBuilder)}, 
     * only for email and password.
     */
    public int retrieveCredentials(StringBuilder email, StringBuilder password) {
        return m_secureCredentials.retrieveCredentials(email, password, null);
    }

    /**
     * Retrieve credentials stored by {@link #storeCredentials(String, String)} 
     * (or {@link #storeCredentials(String, String, String)}).
     * 
     * <p>The given StringBuilders are cleared before the values are appended, and cleared again on failure.
     * 
     * @param email
     *            receives the email
     * @param password
     *            receives the password
     * @param token
     *            receives the token, may be {@code null}
     * @return
     *        code indicating what kind of credentials (if any) were retrieved.
     * @see #storeCredentials(String, String, String)
     */
    public int retrieveCredentials(StringBuilder email, StringBuilder password, StringBuilder token) {
        return m_secureCredentials.retrieveCredentials(email, password, token);
    }




    /**
     * Checks whether credentials and their key have been stored.
     * 
     * @return
     *        true if some credentials stored
     * @see #storeCredentials(String, String)
     * @see #storeCredentials(String, String, String)
     * @see #retrieveCredentials(StringBuilder, StringBuilder, StringBuilder)
     */
    public boolean savedCredentialsExist() {
        return m_secureCredentials.credentialsExist();
    }




    /**
     * Clear saved credentials by deleting the key and the credentials files.
     */
    public int clearCredentials() {
        return m_secureCredentials.clearCredentials();
    }


}
