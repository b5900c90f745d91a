/*
 * Checked exception carrying a SecureCredentialsResult code that retrieveCredentials returns
 * unchanged.
 */
package com.galmelor.securecredentialsclient;

@SuppressWarnings({
    "PMD.BooleanGetMethodName",
})
class CredentialsException extends Exception {
    public final int errorCode;

    public CredentialsException(int code) {
        super("A credentials error has occurred");
        errorCode = code;
    }
}
