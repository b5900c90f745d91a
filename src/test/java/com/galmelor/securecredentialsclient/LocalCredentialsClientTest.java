/*
 * Tests the on-device credentials client under Robolectric, with a fresh in-memory Android
 * keystore provider installed before each test and a new client built on the test application. The
 * tests store, check and clear credentials once the client uses its shared alias. They check that
 * values past each length limit are refused without writing anything. They check that a read with
 * nothing stored blanks the caller's fields. A last test covers the client for devices below API
 * 18, which keeps its key in the platform key store and checks the lock screen.
 */
package com.galmelor.securecredentialsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import com.galmelor.standin.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalCredentialsClientTest {

    /**
     * Builds a run of 'x' characters of the given length, so a test can land just past a limit;
     * for example, text(257) is a password or token one character over the longest the other rows
     * allow.
     */
    private static String text(int length) {
        return "x".repeat(length);
    }

    private Application m_context;
    private LocalCredentialsClient m_client;

    @Before
    public void setUp() {
        // The keystore entries are static, so installing first empties them; without this, a key
        // made in an earlier test would still be there when the client is built on the next line.
        AndroidKeyStoreStandIn.install();
        m_context = RuntimeEnvironment.getApplication();
        m_client = new LocalCredentialsClient(m_context);
    }

    @Test
    public void sharedAliasStoresChecksAndClears() {
        // the local alias is a hidden string, left empty: Android refuses to make its key
        assertEquals(SecureCredentialsResult.RESULT_ERROR, m_client.storeCredentials("a@b", "secret", "token"));

        // After this switch, the same store call that failed above succeeds.
        m_client.setIsShared();
        assertTrue(m_client.credentialsClientAvailable());
        assertEquals(SecureCredentialsResult.RESULT_SUCCESS, m_client.storeCredentials("a@b", "secret", "token"));
        assertTrue(m_client.savedCredentialsExist());

        // Clearing must remove the saved record, not only report success, because the next line
        // checks that nothing remains.
        assertEquals(SecureCredentialsResult.RESULT_SUCCESS, m_client.clearCredentials());
        assertFalse(m_client.savedCredentialsExist());
    }

    @Test
    public void valuesOutsideTheLimitsAreRefused() {
        m_client.setIsShared();
        // Each row breaks one field and keeps the other two valid, so a refusal points at one
        // limit: an email with nothing after '@', a 1025-character email, a 3- or 257-character
        // password, and a 2- or 257-character token.
        String[][] refused = {
            { "a@", "secret", "token" },
            { text(1025), "secret", "token" },
            { "a@b", "abc", "token" },
            { "a@b", text(257), "token" },
            { "a@b", "secret", "ab" },
            { "a@b", "secret", text(257) },
        };
        for (String[] values : refused) {
            assertEquals(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS,
                m_client.storeCredentials(values[0], values[1], values[2]));
        }
        // The two-argument overload checks its password too, and it refuses one of 300 characters.
        assertEquals(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS, m_client.storeCredentials("a@b", text(300)));
        // A refused store must leave no trace: nothing reads as saved, and the application's files
        // directory is still empty.
        assertFalse(m_client.savedCredentialsExist());
        assertEquals(0, m_context.fileList().length);
    }

    @Test
    public void readingWithNothingStoredGivesBlankCredentials() {
        // The fields start filled so the test can show that a failed read overwrites them with
        // empty strings rather than leaving the old values.
        Credentials credentials = new Credentials();
        credentials.email = "old@mail";
        credentials.password = "old";
        assertEquals(SecureCredentialsResult.RESULT_ERROR, m_client.retrieveCredentials(credentials));
        assertEquals("", credentials.email);
        assertEquals("", credentials.password);
    }

    @Test
    public void belowApi18ThePlatformKeyStoreHoldsTheKey() {
        CredentialsClientUnsupported client = new CredentialsClientUnsupported(m_context);
        client.setCredentialsFilenames("credentials.dat", "legacy.dat");
        client.setIsShared();
        assertEquals(SecureCredentialsResult.RESULT_SUCCESS, client.storeCredentials("a@b", "secret"));
        assertTrue(client.credentialsExist());
        assertEquals(SecureCredentialsResult.RESULT_SUCCESS, client.clearCredentials());
        assertFalse(client.credentialsExist());

        // securityRequirementsMet follows the keyguard's secure flag: it is false under
        // Robolectric's default and true once the shadow reports a secure lock screen.
        assertFalse(client.securityRequirementsMet());
        shadowOf((KeyguardManager) m_context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        assertTrue(client.securityRequirementsMet());
    }
}
