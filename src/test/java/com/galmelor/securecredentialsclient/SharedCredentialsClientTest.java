/*
 * Tests the client that reaches a separate credentials provider service through Messengers. Setup
 * starts an activity and registers CredentialsProviderStandIn as the service that a bind to the
 * provider's component reaches, then builds the client. Each client call returns a status at once,
 * while the provider's answer arrives later on the main looper. lastCallback idles that looper and
 * reads the newest line that the shadow client recorded, written as a callback name and its
 * arguments. The tests cover a full store, retrieve and clear cycle, a second initialize,
 * terminate, values past the limits in both directions, and a provider that cannot be bound.
 */
package com.galmelor.securecredentialsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galmelor.standin.CredentialsProviderStandIn;
import com.galmelor.standin.ShadowSharedCredentialsClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedCredentialsClientTest {

    /**
     * The list is static on the shadow and keeps growing, so tests read its last entry or compare
     * sizes, never absolute counts.
     */
    private static final List<String> CALLBACKS = ShadowSharedCredentialsClient.CALLBACKS;

    private Activity m_activity;
    private CredentialsProviderStandIn m_provider;
    private SharedCredentialsClient m_client;

    @Before
    public void setUp() {
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_provider = new CredentialsProviderStandIn();
        m_provider.register(m_activity.getApplication());
        m_client = new SharedCredentialsClient(m_activity);
    }

    private String lastCallback() {
        // Running the queued messages lets the provider's reply and the client's callback happen
        // first; without it, the last entry would still be an older callback.
        shadowOf(Looper.getMainLooper()).idle();
        return CALLBACKS.get(CALLBACKS.size() - 1);
    }

    private String retrieveNow() {
        // The call only sends the request, and the credentials come back through the callback that
        // lastCallback reads.
        m_client.retrieveCredentials();
        return lastCallback();
    }

    private void initialize() {
        // initialize reports success straight away, but clientInitialized is recorded only after
        // the bind completes on the looper.
        assertEquals(SecureCredentialsResult.RESULT_SUCCESS, m_client.initialize());
        assertEquals("clientInitialized [0]", lastCallback());
        assertTrue(m_client.isInitialized());
    }

    @Test
    public void storeRetrieveAndClearGoThroughTheProvider() {
        initialize();

        // The 0 returned here only means the request went out; the provider's answer is the
        // callback on the next line.
        assertEquals(0, m_client.storeCredentials("a@b", "secret", "token"));
        assertEquals("credentialsStored [0]", lastCallback());

        // The retrieved fields appear after the status in email, password, token order.
        assertEquals("credentialsRetrieved [0, a@b, secret, token]", retrieveNow());

        assertEquals(0, m_client.clearCredentials());
        assertEquals("credentialsCleared [0]", lastCallback());

        // The provider holds nothing after the clear, so the answer is status 4 with all three
        // fields blank.
        assertEquals("credentialsRetrieved [4, , , ]", retrieveNow());
    }

    @Test
    public void aSecondInitializeIsABadState() {
        initialize();
        assertEquals(SecureCredentialsResult.RESULT_BAD_STATE, m_client.initialize());
    }

    @Test
    public void afterTerminateNothingIsSentUntilItInitializesAgain() {
        initialize();
        m_client.terminate();
        // Idling lets the unbind finish before the client is used again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE, m_client.retrieveCredentials());
        initialize();
        // Reconnecting works, and since nothing was stored, the read gets status 4 and blank
        // fields.
        assertEquals("credentialsRetrieved [4, , , ]", retrieveNow());
    }

    @Test
    public void valuesOutsideTheLimitsAreNotSent() {
        initialize();
        // The count is taken after initialize so that only callbacks from this test are measured.
        int callbacks = CALLBACKS.size();
        assertEquals(SecureCredentialsResult.RESULT_INVALID_CREDENTIALS, m_client.storeCredentials("a@b", "abc", "token"));
        assertEquals("credentialsRetrieved [4, , , ]", retrieveNow());
        // Only the retrieve added a callback, and it found nothing stored, so the refused store
        // never reached the provider.
        assertEquals(callbacks + 1, CALLBACKS.size());
    }

    @Test
    public void retrievedValuesOutsideTheLimitsAreBlanked() {
        // This puts a 3-character password straight into the provider, past the client's checks,
        // so the client must check what it reads back: it answers status 5 with blank fields.
        m_provider.put("a@b", "abc", "token");
        initialize();
        assertEquals("credentialsRetrieved [5, , , ]", retrieveNow());
    }

    @Test
    public void withNoProviderNothingIsAvailable() {
        // With the component unbindable the bind fails, so initialize and every later call report
        // that no provider is available.
        shadowOf(m_activity.getApplication()).declareComponentUnbindable(CredentialsProviderStandIn.SERVICE);
        assertEquals(SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE, m_client.initialize());
        assertEquals(SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE, m_client.storeCredentials("a@b", "secret", "token"));
        assertEquals(SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE, m_client.retrieveCredentials());
        assertEquals(SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE, m_client.clearCredentials());
    }
}
