package com.galmelor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galmelor.securecredentialsclient.SecureCredentialsResult;
import com.galmelor.securecredentialsclient.SharedCredentialsClient;

/**
 * Stand-in for the credentials provider app's SharedCredentialsService, which is not installed
 * here: a Messenger on the main looper that keeps the credentials it is given and answers store,
 * retrieve and clear requests as that service does.
 */
public final class CredentialsProviderStandIn extends Handler {

    public static final ComponentName SERVICE = new ComponentName("com.galmelor.PipHub",
            "com.galmelor.securecredentialsprovider.SharedCredentialsService");

    private Bundle stored = null;

    public CredentialsProviderStandIn() {
        super(Looper.getMainLooper());
    }

    /**
     * Makes this the service that a bind to the provider's component reaches.
     */
    public void register(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, new Messenger(this).getBinder());
        // as on a device, unbinding does not call onServiceDisconnected
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Puts credentials into the provider as if another app had stored them.
     */
    public void put(String email, String password, String token) {
        stored = new Bundle();
        stored.putString("email", email);
        stored.putString("password", password);
        stored.putString("token", token);
    }

    @Override
    public void handleMessage(Message msg) {
        Message reply = Message.obtain();
        reply.arg1 = SecureCredentialsResult.RESULT_SUCCESS;
        switch (msg.what) {
            case SharedCredentialsClient.MSG_STORE_CREDENTIALS:
                reply.what = SharedCredentialsClient.RESP_STORE_CREDENTIALS;
                stored = new Bundle(msg.getData());
                break;
            case SharedCredentialsClient.MSG_RETRIEVE_CREDENTIALS:
                reply.what = SharedCredentialsClient.RESP_RETRIEVE_CREDENTIALS;
                if (stored == null) {
                    reply.arg1 = SecureCredentialsResult.RESULT_NO_CREDENTIALS_AVAILABLE;
                } else {
                    reply.setData(new Bundle(stored));
                }
                break;
            case SharedCredentialsClient.MSG_CLEAR_CREDENTIALS:
                reply.what = SharedCredentialsClient.RESP_CLEAR_CREDENTIALS;
                stored = null;
                break;
            default:
                return;
        }
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            // the client has gone
        }
    }
}
