package com.galmelor.standin;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Android keystore, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore with a KeyStore of RSA key pairs and a KeyPairGenerator that takes a
 * KeyPairGeneratorSpec. The keys are made by the JDK's own RSA and kept in memory.
 */
public final class AndroidKeyStoreStandIn extends java.security.Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /**
     * Installs a new, empty keystore in place of one left by an earlier Robolectric sandbox.
     */
    public static void install() {
        Security.removeProvider(NAME);
        // Android keeps keystore keys on the device across runs, but here the entries live in a
        // static map that install empties, so a key lasts only until the next install.
        ENTRIES.clear();
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** A certificate that carries the public key of its entry and nothing else. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("PublicKey");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /**
         * Android gives each generated key a self-signed X.509 certificate that can be verified,
         * while this certificate is not X.509 and verify always throws.
         */
        @Override public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("the stand-in certificate is not signed");
        }

        @Override public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override public String toString() {
            return "PublicKeyCertificate " + publicKey;
        }

        @Override public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is needed");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // The key is always 2048-bit RSA, and the spec's key size, subject, serial number
                // and dates are not used, whereas Android's generator takes these settings from
                // the spec.
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] { new PublicKeyCertificate(pair.getPublic()) }));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            // the entries live in memory
        }

        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        // not used by the project's code

        @Override public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
