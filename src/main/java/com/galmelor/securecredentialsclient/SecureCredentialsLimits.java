/*
 * Range-checks credential strings before they are sent to or accepted from the credentials
 * service. Every bound is inclusive: an email of 3 to 1024 characters, a password of 4 to 256 and
 * a token of 3 to 256 pass. A null argument throws NullPointerException from length() and does not
 * return false. The combined checks use &&, so they stop at the first field that fails.
 */
package com.galmelor.securecredentialsclient;

public class SecureCredentialsLimits {
    public static final int MIN_EMAIL_LENGTH    = 3;
    public static final int MAX_EMAIL_LENGTH    = 1024;
    public static final int MIN_PASSWORD_LENGTH = 4;
    public static final int MAX_PASSWORD_LENGTH = 256;
    public static final int MIN_TOKEN_LENGTH    = 3;
    public static final int MAX_TOKEN_LENGTH    = 256;

    /**
     * A 3-character password such as "abc" fails here even when the email and token are valid.
     */
    public static boolean validateLimits(String email, String password, String token) {
        return validateEmailLimits(email) &&
                validatePasswordLimits(password) &&
                validateTokenLimits(token);
    }

    public static boolean validateLimits(String email, String password) {
        return validateEmailLimits(email) &&
                validatePasswordLimits(password);
    }

    public static boolean validateEmailLimits(final String email) {
        return (email.length() >= SecureCredentialsLimits.MIN_EMAIL_LENGTH) && (email.length() <= SecureCredentialsLimits.MAX_EMAIL_LENGTH);
    }

    public static boolean validatePasswordLimits(final String password) {
        return (password.length() >= SecureCredentialsLimits.MIN_PASSWORD_LENGTH) && (password.length() <= SecureCredentialsLimits.MAX_PASSWORD_LENGTH);
    }

    public static boolean validateTokenLimits(final String token) {
        return (token.length() >= SecureCredentialsLimits.MIN_TOKEN_LENGTH) && (token.length() <= SecureCredentialsLimits.MAX_TOKEN_LENGTH);
    }
}
