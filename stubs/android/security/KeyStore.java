package android.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the hidden platform key store of Android devices below API 18, which the Android
 * that Robolectric runs no longer has. It keeps its values in memory, with the methods that
 * KeyStoreUnsupported reaches by reflection.
 */
public class KeyStore {
    public static final int NO_ERROR = 1;
    public static final int KEY_NOT_FOUND = 7;

    private static final KeyStore INSTANCE = new KeyStore();

    private final Map<String, byte[]> values = new HashMap<>();
    private int lastError = NO_ERROR;

    public static KeyStore getInstance() {
        return INSTANCE;
    }

    public synchronized boolean put(String key, byte[] value) {
        values.put(key, value.clone());
        lastError = NO_ERROR;
        return true;
    }

    public synchronized byte[] get(String key) {
        byte[] value = values.get(key);
        lastError = value == null ? KEY_NOT_FOUND : NO_ERROR;
        return value == null ? null : value.clone();
    }

    public synchronized boolean contains(String key) {
        boolean found = values.containsKey(key);
        lastError = found ? NO_ERROR : KEY_NOT_FOUND;
        return found;
    }

    public synchronized boolean delete(String key) {
        boolean found = values.remove(key) != null;
        lastError = found ? NO_ERROR : KEY_NOT_FOUND;
        return found;
    }

    public synchronized int getLastError() {
        return lastError;
    }
}
