package com.galmelor.securecredentialsclient;

/**
 * Email and password.
 */
@SuppressWarnings({
    "PMD.DefaultPackage",
    "PMD.VisibilityModifier",
})
public class Credentials {

    /**
     * The email component of the credentials.
     * 
     * <p>{@link LocalCredentialsClient#retrieveCredentials(Credentials)} will set the value of this field to empty 
     * string upon failure.
     */
    public String email = "";

    /**
     * The password component of the credentials.
     * 
     * <p>{@link LocalCredentialsClient#retrieveCredentials(Credentials)} will set the value of this field to empty 
     * string upon failure.
     */
    public String password = "";
}
