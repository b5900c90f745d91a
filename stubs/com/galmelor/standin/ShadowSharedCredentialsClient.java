package com.galmelor.standin;

import com.galmelor.securecredentialsclient.SharedCredentialsClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game's native side of SharedCredentialsClient: records each native callback
 * and its arguments, as "name arg, arg, ...".
 */
@Implements(SharedCredentialsClient.class)
public class ShadowSharedCredentialsClient {

    public static final List<String> CALLBACKS = new ArrayList<>();

    private static void record(String name, Object... arguments) {
        CALLBACKS.add(name + " " + Arrays.toString(arguments));
    }

    @Implementation
    protected static void clientInitializedCallback(int result) {
        record("clientInitialized", result);
    }

    @Implementation
    protected static void credentialsRetrievedCallback(int result, String email, String password, String token) {
        record("credentialsRetrieved", result, email, password, token);
    }

    @Implementation
    protected static void credentialsStoredCallback(int result) {
        record("credentialsStored", result);
    }

    @Implementation
    protected static void credentialsClearedCallback(int result) {
        record("credentialsCleared", result);
    }

    @Resetter
    public static void reset() {
        CALLBACKS.clear();
    }
}
