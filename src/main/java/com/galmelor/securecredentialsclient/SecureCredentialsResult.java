/*
 * Integer result codes, each distinct, that the client methods return and pass to the native
 * callbacks; 0 is the only success value.
 */
package com.galmelor.securecredentialsclient;

public class SecureCredentialsResult {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_BAD_STATE = 2;
    public static final int RESULT_NO_PROVIDER_AVAILABLE = 3;
    public static final int RESULT_NO_CREDENTIALS_AVAILABLE = 4;
    /**
     * Returned both for out-of-range input to storeCredentials and for out-of-range fields in a
     * retrieve reply.
     */
    public static final int RESULT_INVALID_CREDENTIALS = 5;
    public static final int RESULT_FAILED_TO_CLEAR_CREDENTIALS = 6;
    public static final int RESULT_FAILED_TO_STORE_CREDENTIALS = 7;
    public static final int RESULT_FAILED_TO_RETRIEVE_CREDENTIALS = 8;

    /**
     * Stored text without the credentials header: retrieveCredentials puts all of it in the password.
     */
    public static final int RESULT_LEGACY_CREDENTIALS = 9;
}
