/*
 * Stores credentials by generating a fresh AES key on each store, encrypting the packed
 * credentials with it, wrapping the key through SecretKeyWrapper under m_keyAlias and writing both
 * into one private file. The file holds a two-byte little-endian ciphertext length, a two-byte
 * wrapped-key length, the Base64 ciphertext and the Base64 wrapped key. retrieveCredentials opens
 * the primary file or else the legacy one, checks the lengths, unwraps the key, decrypts and hands
 * the text to unpackCredentials. credentialsExist requires both a file and the AndroidKeyStore
 * alias, and clearCredentials removes both. setCredentialsFilenames must run before any file
 * operation, because the filenames start out null.
 */
package com.galmelor.securecredentialsclient;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This variant of the credentials client is intended for devices running API 18+.
 * <p>
 * Credentials are encrypted with a random AES key. That key is wrapped using a key held in the 
 * AndroidKeyStore and stored together with the encrypted credentials in a private file of the app.
 */
@SuppressWarnings({
    "PMD.UnusedPrivateMethod",
})
class CredentialsClientSupported extends CredentialsClientBase implements ILocalCredentialsClient {
    Context m_context;
    String m_credentialsFilename;
    String m_legacyCredentialsFilename;
    // Loaded lazily by getStore and then reused by credentialsExist and clearCredentials.
    KeyStore m_store = null;

    public CredentialsClientSupported(Context context) {
        m_context = context;
    }

    // After this call, credentialsExist and clearCredentials look only at the shared alias, so
    // data stored under the local alias is no longer seen.
    public void setIsShared() {
        m_keyAlias = "com.galmelor.pip.mypipkey_shared";
    }

    public void setCredentialsFilenames(String filename, String legacyFilename) {
        m_credentialsFilename = filename;
        m_legacyCredentialsFilename = legacyFilename;
    }

    // This variant imposes no device requirements.
    public boolean securityRequirementsMet() {
        return true;
    }

    public int storeCredentials(String email, String password) {
        // Invalid input returns before anything stored is touched.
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

    /**
     * Encrypt credentials with a new AES key and store them, together with the wrapped key, in a private file.
     */
    private int storeCredentialsImpl(String email, String password, String serialNumber) {
        int result = SecureCredentialsResult.RESULT_SUCCESS;

        try {
            // Clearing deletes the alias and both files before the new key exists, so if a later
            // step fails, the previous credentials are already gone.
            if (credentialsExist()) {
                clearCredentials();
            }

            SecretKeyWrapper wrapper = new SecretKeyWrapper(m_context, m_keyAlias);

            // 1. Create random AES key
            SecretKey skey = createSecretKey();

            String saltedCreds = packCredentials(email, password, serialNumber);

            // 2. Encrypt credentials
            byte[] encrypted = encrypt(skey, saltedCreds);

            //3. Wrap AES key
            byte[] wrappedSecretKey = wrapper.wrap(skey);
            byte[] b64WrappedKey = Base64.encode(wrappedSecretKey, Base64.DEFAULT);

            FileOutputStream outputStream = m_context.openFileOutput(m_credentialsFilename, Context.MODE_PRIVATE);
            //4. First 2 bytes are the length of the encrypted data.
            outputStream.write((byte)(encrypted.length & 0xFF));
            outputStream.write((byte)((encrypted.length & 0xFF00) >> 8));

            //5. Next two bytes are the key length.
            outputStream.write((byte)(b64WrappedKey.length & 0xFF));
            outputStream.write((byte)((b64WrappedKey.length & 0xFF00) >> 8));
            outputStream.write(encrypted);
            outputStream.write(b64WrappedKey);
            outputStream.close();
        } catch (Exception e) {
            // Keystore, cipher and file failures all collapse into RESULT_ERROR.
            result = SecureCredentialsResult.RESULT_ERROR;
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Retrieve credentials from the encrypted file and decrypt them using the unwrapped AES key.
     */
    public int retrieveCredentials(StringBuilder email, StringBuilder password, StringBuilder serialNumber) {
        int result = SecureCredentialsResult.RESULT_SUCCESS;

        // Cleared up front because unpackCredentials appends to these builders.
        email.setLength(0);
        password.setLength(0);
        if (serialNumber != null) {
            serialNumber.setLength(0);
        }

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

        try {
            byte[] decodedBytes = new byte[MAX_FILE_BUFFER_LENGTH];
            BufferedInputStream bis = new BufferedInputStream(fis);

            //Read the whole file.
            int bytesRead = bis.read(decodedBytes, 0, MAX_FILE_BUFFER_LENGTH);
            bis.close();

            if (bytesRead < 4) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            //First 2 bytes are the encrypted data length
            int encryptedLength = decodedBytes[0] & 0xFF;
            encryptedLength |= (decodedBytes[1] & 0xFF) << 8;

            //Next 2 bytes are the wrapped key length
            int wrappedKeyLength = decodedBytes[2] & 0xFF;
            wrappedKeyLength |= (decodedBytes[3] & 0xFF) << 8;

            // The file must be exactly the four length bytes plus both payloads; any other size is
            // rejected.
            if (bytesRead != encryptedLength + 4 + wrappedKeyLength) {
                throw new CredentialsException(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS);
            }

            byte[] encrypted = Arrays.copyOfRange(decodedBytes, 4, encryptedLength + 3);
            byte[] b64WrappedKey = Arrays.copyOfRange(decodedBytes,
                encryptedLength + 4,
                encryptedLength + 3 + wrappedKeyLength);
            // The wrapped key was stored as Base64, so it is decoded before it is unwrapped.
            byte[] wrappedKey = Base64.decode(b64WrappedKey, Base64.DEFAULT);

            //Unwrap secret key
            SecretKeyWrapper wrapper = new SecretKeyWrapper(m_context, m_keyAlias);
            SecretKey secKey = wrapper.unwrap(wrappedKey);

            //Decrypt credentials
            String saltedCreds = decrypt(secKey, encrypted);

            Log.d("SECURECREDENTIALSCLIENT", "Credentials decrypted");

            //collect results
            result = unpackCredentials(saltedCreds, email, password, serialNumber);

        } catch (CredentialsException ce) {
            // Keeps the specific code, for example RESULT_INVALID_CREDENTIALS, instead of the
            // generic error.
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


    // True only when a credentials file and the key alias are both present; any exception yields
    // false.
    public boolean credentialsExist() {

        boolean keyExists = false;
        boolean credentialsFileExists = false;
        try {

            Log.d("SECURECREDENTIALSCLIENT", "Checking file path and key");
            File file = m_context.getFileStreamPath(m_credentialsFilename);
            Log.d("SECURECREDENTIALSCLIENT", "File path is " + file.getAbsolutePath());

            // The legacy file counts only when the primary file is absent.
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

            KeyStore ks = getStore();
            if (ks.containsAlias(m_keyAlias)) {
                Log.d("SECURECREDENTIALSCLIENT", "Credentials key exists");
                keyExists = true;
            }

        } catch (Exception e) {
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
            return false;
        }

        return keyExists && credentialsFileExists;
    }


    // The key is deleted before the files, so an exception from the keystore skips file deletion
    // and returns RESULT_ERROR. The results of deleteFile are ignored, so missing files do not
    // count as an error.
    public int clearCredentials() {
        int result = SecureCredentialsResult.RESULT_SUCCESS;

        try {
            File file = m_context.getFileStreamPath(m_credentialsFilename);

            Log.d("SECURECREDENTIALSCLIENT", "File path is " + file.getAbsolutePath());

            KeyStore ks = getStore();

            //delete key
            if (ks.containsAlias(m_keyAlias)) {
                ks.deleteEntry(m_keyAlias);
            }

            //delete files
            m_context.deleteFile(m_credentialsFilename);
            m_context.deleteFile(m_legacyCredentialsFilename);

        } catch (Exception e) {
            result = SecureCredentialsResult.RESULT_ERROR;
            Log.e("SECURECREDENTIALSCLIENT", Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * Get an instance of AndroidKeyStore.
     */
    private KeyStore getStore() throws Exception {
        // AndroidKeyStore is loaded with a null parameter and is not opened from a stream.
        if (m_store == null) {
            m_store = KeyStore.getInstance("AndroidKeyStore");
            m_store.load(null);
        }
        return m_store;
    }

    private SecretKey createSecretKey() throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // Each store gets a new 256-bit key from a fresh SecureRandom.
        kg.init(256, secureRandom);
        return kg.generateKey();
    }

    private byte[] encrypt(SecretKey key, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The ciphertext is Base64-encoded, so the file payload is text; decrypt must decode it
        // before deciphering. The "AES" transformation uses the provider's default mode and
        // padding.
        return Base64.encode(cipher.doFinal(password.getBytes()), Base64.DEFAULT);
    }

    private String decrypt(SecretKey key, byte[] encrypted) throws Exception {
        byte[] decoded = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(decoded);
        // Bytes become a string with the platform default charset, matching the getBytes call in
        // encrypt.
        return new String(decrypted);
    }

}
