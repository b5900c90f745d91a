/*
 * Wraps and unwraps an AES key with an RSA key pair kept in the AndroidKeyStore provider under the
 * given alias. The constructor loads the store, generates the pair only if the alias is missing,
 * and keeps the private key entry, so an existing pair is reused across instances. One
 * RSA/ECB/PKCS1Padding cipher is re-initialised for each wrap or unwrap.
 */
package com.galmelor.securecredentialsclient;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps and unwraps an AES key with an RSA key pair held in the AndroidKeyStore under the given
 * alias; the pair is generated on first use.
 */
class SecretKeyWrapper {
    private static final String KEY_STORE = "AndroidKeyStore";

    private final Cipher m_cipher;
    private final KeyStore.PrivateKeyEntry m_entry;

    SecretKeyWrapper(Context context, String alias) throws GeneralSecurityException, IOException {
        m_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The AndroidKeyStore provider takes no stream or password, but the store must be loaded
        // before it is queried.
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            generateKeyPair(context, alias);
        }
        m_entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
    }

    private static void generateKeyPair(Context context, String alias) throws GeneralSecurityException {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The certificate is valid from now for 100 years.
        end.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
            .setAlias(alias)
            .setSubject(new X500Principal("CN=" + alias))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.getTime())
            .setEndDate(end.getTime())
            .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEY_STORE);
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    byte[] wrap(SecretKey key) throws GeneralSecurityException {
        // Wrapping needs only the public key from the certificate, while unwrapping needs the
        // private key.
        m_cipher.init(Cipher.WRAP_MODE, m_entry.getCertificate().getPublicKey());
        return m_cipher.wrap(key);
    }

    SecretKey unwrap(byte[] wrappedKey) throws GeneralSecurityException {
        m_cipher.init(Cipher.UNWRAP_MODE, m_entry.getPrivateKey());
        // The unwrapped bytes are rebuilt as an AES secret key.
        return (SecretKey) m_cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }
}
