package com.galmelor.securecredentialsclient;

import java.lang.reflect.Method;

/**
 * The platform key store of devices below API 18, the hidden {@code android.security.KeyStore},
 * reached by reflection. Where the platform has none, each call fails and
 * {@link #getLastError()} reports a system error.
 */
class KeyStoreUnsupported {
    /** The platform key store's code for a system error. */
    private static final int SYSTEM_ERROR = 4;

    private final Object m_keyStore;

    private KeyStoreUnsupported(Object keyStore) {
        m_keyStore = keyStore;
    }

    /**
     * Never returns null. Without the platform class, m_keyStore stays null and every call fails.
     */
    public static KeyStoreUnsupported getInstance() {
        Object keyStore = null;
        try {
            keyStore = Class.forName("android.security.KeyStore").getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            // no platform key store: every call fails
        }
        return new KeyStoreUnsupported(keyStore);
    }

    public boolean put(String key, byte[] value) {
        // A failed call gives null here, which reads as false, so a false result alone does not
        // tell a refusal from a failure; getLastError() does.
        return Boolean.TRUE.equals(invoke("put", new Class<?>[] { String.class, byte[].class }, key, value));
    }

    public byte[] get(String key) {
        // Returns null when there is no value for the key and also when the call fails.
        return (byte[]) invoke("get", new Class<?>[] { String.class }, key);
    }

    public boolean contains(String key) {
        return Boolean.TRUE.equals(invoke("contains", new Class<?>[] { String.class }, key));
    }

    public boolean delete(String key) {
        return Boolean.TRUE.equals(invoke("delete", new Class<?>[] { String.class }, key));
    }

    public int getLastError() {
        Object error = invoke("getLastError", new Class<?>[0]);
        // Reports SYSTEM_ERROR whenever the platform call itself can't be made.
        return error == null ? SYSTEM_ERROR : (Integer) error;
    }

    /**
     * Calls the platform key store's method, or returns null where it can't.
     */
    private Object invoke(String name, Class<?>[] parameterTypes, Object... arguments) {
        // Covers devices without the platform key store.
        if (m_keyStore == null) {
            return null;
        }
        try {
            Method method = m_keyStore.getClass().getMethod(name, parameterTypes);
            return method.invoke(m_keyStore, arguments);
        } catch (Exception e) {
            return null;
        }
    }
}
