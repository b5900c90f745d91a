/*
 * Stores credentials on devices without AndroidKeyStore support by keeping a fresh AES key's raw
 * bytes in KeyStoreUnsupported under m_keyAlias and writing only the ciphertext to a private file.
 * That file holds a two-byte little-endian length followed by the Base64 ciphertext. On retrieval
 * the key is fetched from the store first, then the primary file or else the legacy file is read,
 * decrypted and parsed by unpackCredentials. securityRequirementsMet depends on a lock pattern or
 * a secure keyguard being set. credentialsExist needs both the file and the store entry, and
 * clearCredentials removes both.
 */
package com.galmelor.securecredentialsclient;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * This variant of the credentials client is for devices running an API level below 18.
 * <p>
 * Credentials are encrypted with a random AES key and stored in a private file of the app. 
 * The key is kept in {@link KeyStoreUnsupported}. The security requirements are met only when 
 * a lock pattern, PIN or password is set on the device.
 */
@SuppressWarnings({
    "PMD.UnusedPrivateMethod",
})
class CredentialsClientUnsupported extends CredentialsClientBase implements ILocalCredentialsClient {
    Context m_context;
    String m_credentialsFilename;
    String m_legacyCredentialsFilename;

    public CredentialsClientUnsupported(Context context) {
        m_context = context;
    }

    // The alias selects the KeyStoreUnsupported entry that the key is saved to and read from.
    public void setIsShared() {
        m_keyAlias = "com.galmelor.pip.mypipkey_shared";
    }

    public void setCredentialsFilenames(String filename, String legacyFilename) {
        m_credentialsFilename = filename;
        m_legacyCredentialsFilename = legacyFilename;
    }

    // Reflects the device's lock settings, not anything about stored credentials.
    public boolean securityRequirementsMet() {
        return doesDeviceHaveSecuritySetup(m_context);
    }

    // Static, so it can be checked before any client is created; either condition alone is enough.
    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        return isPatternSet(context) || isPassOrPinSet(context);
    }

    private static boolean isPassOrPinSet(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    private static boolean isPatternSet(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            // A missing setting is treated as no pattern instead of an error; only the value 1
            // counts as enabled.
            int lockPatternEnable=Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
            return false;
        }
    }

    public int storeCredentials(String email, String password) {
        if (!SecureCredentialsLimits.validateLimits(email, password)) {
            return SecureCredentialsResult.RESULT_INVALID_CREDENTIALS;
        }
        return storeCredentialsImpl(email, password, null);
    }

    public int storeCredentials(String email, String password, String serialNumber) {
        if (!SecureCredentialsLimits.validateLimits(email, password, serialNumber)) {
            return SecureCredentialsResult.RESULT_INVALID_CREDENTIALS;
        }
        return storeCredentialsImpl(email, password, serialNumber);
    }


    // Clears old data, creates a key, saves it, packs and encrypts the credentials, then writes
    // the file. Any exception, including a failed store put, becomes RESULT_ERROR.
    public int storeCredentialsImpl(String email, String password, String serialNumber) {
        int result = SecureCredentialsResult.RESULT_SUCCESS;

        try {
            final KeyStoreUnsupported store = KeyStoreUnsupported.getInstance();

            if (credentialsExist()) {
                clearCredentials();
            }

            // 1. Create random AES key
            SecretKey skey = createSecretKey();
            // The key is saved before the file is written, so if writing fails, a key remains
            // without a file and credentialsExist reports false.
            boolean success = store.put(m_keyAlias, skey.getEncoded());
            if (!success) {
                int errorCode = store.getLastError();
                // Turns the store's error code into an exception so the catch below maps it to
                // RESULT_ERROR.
                throw new RuntimeException("Keystore error: " + errorCode);
            }

            String saltedCreds = packCredentials(email, password, serialNumber);

            // 2. Encrypt credentials
            byte[] encrypted = encrypt(skey, saltedCreds);

            FileOutputStream outputStream = m_context.openFileOutput(m_credentialsFilename, Context.MODE_PRIVATE);
            //3. First 2 bytes are the length of the encrypted data.
            outputStream.write((byte)(encrypted.length & 0xFF));
            outputStream.write((byte)((encrypted.length & 0xFF00) >> 8));

            outputStream.write(encrypted);
            outputStream.close();

        } catch (Exception e) {
            result = SecureCredentialsResult.RESULT_ERROR;
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Retrieve credentials and decrypt them with the key from {@link KeyStoreUnsupported}.
     */
    public int retrieveCredentials(StringBuilder email, StringBuilder password, StringBuilder serialNumber) {
        int result = SecureCredentialsResult.RESULT_SUCCESS;

        email.setLength(0);
        password.setLength(0);
        if (serialNumber != null) {
            serialNumber.setLength(0);
        }

        try {
            final KeyStoreUnsupported store = KeyStoreUnsupported.getInstance();

            // The key is looked up before any file is opened; if it is missing, the result is
            // RESULT_ERROR even when a file exists.
            byte[] value = store.get(m_keyAlias);
            if (value == null) {
                throw new RuntimeException("Key not found.");
            }

            // Rebuilds the AES key from the raw bytes saved by storeCredentialsImpl.
            SecretKey key = new SecretKeySpec(value, "AES");

            FileInputStream fis = null;

            try {
                fis = m_context.openFileInput(m_credentialsFilename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The legacy file is tried only when the primary one cannot be opened; if both are
            // missing, the result is RESULT_ERROR with empty outputs.
            if (fis == null) {
                //Try deprecated location.
                try {
                    fis = m_context.openFileInput(m_legacyCredentialsFilename);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    email.setLength(0);
                    password.setLength(0);
                    if (serialNumber != null) {
                        serialNumber.setLength(0);
                    }
                    return SecureCredentialsResult.RESULT_ERROR;
                }
            }

            byte[] decodedBytes = new byte[MAX_FILE_BUFFER_LENGTH];
            BufferedInputStream bis = new BufferedInputStream(fis);

            //Read the whole file.
            int bytesRead = bis.read(decodedBytes, 0, MAX_FILE_BUFFER_LENGTH);
            bis.close();

            // Any file shorter than four bytes is rejected, even though this layout has only a
            // two-byte header.
            if (bytesRead < 4) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            //First 2 bytes are the encrypted data length
            int encryptedLength = decodedBytes[0] & 0xFF;
            encryptedLength |= (decodedBytes[1] & 0xFF) << 8;

            // The file must be exactly the two length bytes plus the payload; for example, a
            // stored length of 300 requires a read of 302 bytes.
            if (bytesRead != encryptedLength + 2) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            byte[] encrypted = Arrays.copyOfRange(decodedBytes, 2, encryptedLength + 1);

            // 2. Decrypt credentials
            String saltedCreds = decrypt(key, encrypted);

            //collect results
            result = unpackCredentials(saltedCreds, email, password, serialNumber);

        } catch (CredentialsException ce) {
            // Keeps the specific code from the format checks instead of the generic error.
            result = ce.errorCode;
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(ce));
        } catch (Exception e) {
            result = SecureCredentialsResult.RESULT_ERROR;
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
        }

        //success is zero
        if (result != SecureCredentialsResult.RESULT_SUCCESS && result != SecureCredentialsResult.RESULT_LEGACY_CREDENTIALS) {
            email.setLength(0);
            password.setLength(0);
            if (serialNumber != null) {
                serialNumber.setLength(0);
            }
        }

        return result;

    }



    // True only when a credentials file and the store entry are both present; any exception yields
    // false.
    public boolean credentialsExist() {
        boolean keyExists = false;
        boolean credentialsFileExists = false;

        try {

            File file = m_context.getFileStreamPath(m_credentialsFilename);

            if (file == null || !file.exists()) {
                //Check if credentials file from older version exist.
                File f2 = m_context.getFileStreamPath(m_legacyCredentialsFilename);
                Log.d("SECURECREDENTIALSCLIENT", "Legacy file path is " + f2.getAbsolutePath());
                if (f2 != null && f2.exists()) {
                    Log.d("SECURECREDENTIALSCLIENT", "Legacy credentials file exists");
                    credentialsFileExists = true;
                }
            } else {
                Log.d("SECURECREDENTIALSCLIENT", "Credentials file exists");
                credentialsFileExists = true;
            }

            // Check key
            final KeyStoreUnsupported store = KeyStoreUnsupported.getInstance();
            // Only the presence of the entry is checked, not whether it decrypts the file.
            if (store.contains(m_keyAlias)) {
                keyExists = true;
            }

        } catch (Exception e) {
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
            return false;
        }

        return keyExists && credentialsFileExists;
    }

    public int clearCredentials() {
        int result = SecureCredentialsResult.RESULT_SUCCESS;

        try {

            // An exception here skips both file deletions and returns RESULT_ERROR.
            KeyStoreUnsupported.getInstance().delete(m_keyAlias);

            //delete files
            m_context.deleteFile(m_credentialsFilename);
            m_context.deleteFile(m_legacyCredentialsFilename);

        } catch (Exception e) {
            result = SecureCredentialsResult.RESULT_ERROR;
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
        }

        return result;
    }

    private SecretKey createSecretKey() throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // Each store gets a new 256-bit key, which replaces the previous entry under the same
        // alias.
        kg.init(256, secureRandom);
        return kg.generateKey();
    }

    private byte[] encrypt(SecretKey key, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(secret.getBytes());
        // The ciphertext is Base64-encoded, so decrypt must decode it before deciphering; "AES"
        // uses the provider's default mode and padding.
        return Base64.encode(encrypted, Base64.DEFAULT);
    }


    private String decrypt(SecretKey key, byte[] encrypted) throws Exception {
        byte[] decoded = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedSecret = cipher.doFinal(decoded);
        // Uses the platform default charset, matching getBytes in encrypt.
        return new String(decryptedSecret);
    }
}
