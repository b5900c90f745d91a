/*
 * Packs an email, password and optional serial number into one string of salt, header, three
 * fixed-width length fields and then the values, and parses such a string back. Both client
 * variants call packCredentials before encrypting and unpackCredentials after decrypting, so the
 * two methods must keep the same field order. m_keyAlias is the state the subclasses' setIsShared
 * replaces to choose which key their stored data is bound to.
 */
package com.galmelor.securecredentialsclient;

public class CredentialsClientBase {
    final String KEY_ALIAS_LOCAL = "";
    final String KEY_ALIAS_SHARED = "";

    /**
     * Size of the buffer the subclasses read a credentials file into; bytes past this count are
     * never read.
     */
    final int MAX_FILE_BUFFER_LENGTH = 2048;
    final String SALT = "";
    final String CREDENTIALS_HEADER = "";
    /**
     * Each length field is this many decimal characters, read back with Integer.parseInt;
     * packCredentials writes "0000" when there is no serial number.
     */
    final int LENGTH_FIELD_WIDTH = 4;

    static final String TAG = "";

    /**
     * Stays the local alias unless setIsShared is called, so the same choice must be in effect for
     * both storing and reading.
     */
    String m_keyAlias = KEY_ALIAS_LOCAL;

    CredentialsClientBase() {
    }

    /**
     * Appends to the builders rather than replacing their contents, so callers clear them first.
     * Returns RESULT_SUCCESS or RESULT_LEGACY_CREDENTIALS and throws CredentialsException for a
     * bad layout; a non-numeric length field makes Integer.parseInt throw NumberFormatException
     * instead, which the callers report as RESULT_ERROR.
     */
    int unpackCredentials(String saltedCreds, StringBuilder email, StringBuilder password, StringBuilder serialNumber) throws CredentialsException {
        if (saltedCreds.length() < SALT.length() + LENGTH_FIELD_WIDTH) {
            throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
        }

        int headerLength = CREDENTIALS_HEADER.length();

        // Positions below index into this salt-stripped string, not into saltedCreds.
        String creds = saltedCreds.substring(SALT.length());

        // Check if salted creds start with salt header
        boolean credentialsAreSalted = CREDENTIALS_HEADER.regionMatches(0, creds, 0, headerLength);
        if (credentialsAreSalted) {
            // Requires room for the header, all three length fields and two more characters before
            // any field is parsed.
            if (saltedCreds.length() < SALT.length() + CREDENTIALS_HEADER.length() + LENGTH_FIELD_WIDTH*3 + 2) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            int pos = headerLength;
            // For example, a field of "0012" gives emailLen 12.
            int emailLen = Integer.parseInt(creds.substring(pos, pos + LENGTH_FIELD_WIDTH));
            pos += LENGTH_FIELD_WIDTH;
            int passLen = Integer.parseInt(creds.substring(pos, pos + LENGTH_FIELD_WIDTH));
            pos += LENGTH_FIELD_WIDTH;
            int serialNumberLen = Integer.parseInt(creds.substring(pos, pos + LENGTH_FIELD_WIDTH));
            pos += LENGTH_FIELD_WIDTH;

            if (emailLen < SecureCredentialsLimits.MIN_EMAIL_LENGTH || emailLen > SecureCredentialsLimits.MAX_EMAIL_LENGTH
                    || passLen > SecureCredentialsLimits.MAX_PASSWORD_LENGTH || passLen < SecureCredentialsLimits.MIN_PASSWORD_LENGTH) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            // A stored serial number with no builder to receive it is rejected instead of being
            // dropped, so a two-argument retrieve cannot read credentials stored with a token.
            if (serialNumberLen != 0 && serialNumber == null) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            } else if (serialNumberLen != 0 && (serialNumberLen < SecureCredentialsLimits.MIN_TOKEN_LENGTH
                    || serialNumberLen > SecureCredentialsLimits.MAX_TOKEN_LENGTH)) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            int headerLengths = CREDENTIALS_HEADER.length() + LENGTH_FIELD_WIDTH*3;

            if (SALT.length() + emailLen + passLen + serialNumberLen + headerLengths != creds.length()) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            email.append(creds.substring(pos, pos + emailLen));
            pos += emailLen;
            password.append(creds.substring(pos, pos + passLen));

            // The cursor moves past the password only when a serial number is actually extracted.
            if (serialNumberLen != 0 && serialNumber != null) {
                pos += passLen;
                serialNumber.append(creds.substring(pos, pos + serialNumberLen));
            }
        }
        else {
            // Try legacy credentials as we couldn't find the salt header
            password.append(creds);
            return SecureCredentialsResult.RESULT_LEGACY_CREDENTIALS;
        }

        return SecureCredentialsResult.RESULT_SUCCESS;
    }

    /**
     * A null serial number writes a zero length and appends nothing, while an empty one is
     * formatted from its length like the other two fields.
     */
    String packCredentials(String email, String password, String serialNumber) {
        String emailLenField = String.format("", email.length());
        String passLenField = String.format("", password.length());
        String serialNumberLenField;
        if (serialNumber == null) {
            serialNumberLenField = "0000";
        } else {
            serialNumberLenField = String.format("", serialNumber.length());
        }

        // Values follow the length fields in the same order unpackCredentials reads them: email,
        // password, then serial number.
        String saltedCreds = SALT + CREDENTIALS_HEADER
            + emailLenField + passLenField + serialNumberLenField
            + email + password;
        if (serialNumber != null) {
            saltedCreds += serialNumber;
        }
        return saltedCreds;
    }



}
