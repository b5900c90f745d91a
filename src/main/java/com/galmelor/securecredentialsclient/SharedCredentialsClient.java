/*
 * Binds to a credentials service in another package and exchanges Messenger messages with it for
 * retrieving, storing and clearing credentials. initialize() must come first: it only requests the
 * bind, and onServiceConnected later sets up the Messenger and reports the outcome through
 * clientInitializedCallback. Each request method returns at once with the result of sending; the
 * service's reply reaches ResponseHandler on the main looper and is passed to a native callback.
 * m_lock guards the state, binding flag and Messenger that caller threads and the connection
 * callbacks share, and it also serves as the monitor terminate() waits on.
 */
package com.galmelor.securecredentialsclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class SharedCredentialsClient {

    /**
     * Lifecycle: Uninitialized, then Initializing once bindService accepts the request, then
     * Initialized in onServiceConnected; a disconnect or terminate() returns it to Uninitialized.
     */
    private enum State {
        Uninitialized,
        Initializing,
        Initialized,
        Uninitializing
    }

    private final String TAG = "SHARED_CREDENTIALS";
    private Messenger m_messenger;
    private Activity m_activity;
    private ServiceConnection m_serviceConn;
    private boolean m_bound = false;
    /**
     * Also the wait/notify monitor that lets terminate() block until a pending connection
     * completes.
     */
    private Object m_lock = new Object();
    State m_state = State.Uninitialized;

    SharedCredentialsClient(Activity activity) {
        m_activity = activity;
        m_serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                int result = SecureCredentialsResult.RESULT_SUCCESS;
                synchronized (m_lock) {
                    // The state becomes Initialized even when the Messenger cannot be built; that
                    // case is reported only through the RESULT_ERROR code.
                    m_state = State.Initialized;
                    try {
                        m_messenger = new Messenger(service);
                    } catch (Exception e) {
                        result = SecureCredentialsResult.RESULT_ERROR;
                        e.printStackTrace();
                    }
                    // Wakes a terminate() call that is waiting for a pending bind to finish.
                    m_lock.notify();
                }
                // Called after m_lock has been released, so the native callback does not run while
                // the lock is held.
                clientInitializedCallback(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Service disconnected.");
                synchronized (m_lock) {
                    // Resetting to Uninitialized lets a later initialize() bind again.
                    m_state = State.Uninitialized;
                    m_bound = false;
                    m_messenger = null;
                }
            }
        };
    }

    /**
     * Returns RESULT_BAD_STATE unless the client is Uninitialized, including while a bind is still
     * pending. RESULT_SUCCESS here means only that the bind was requested.
     */
    public int initialize() {
        int result = SecureCredentialsResult.RESULT_SUCCESS;
        synchronized (m_lock) {
            if (m_state == State.Uninitialized) {
                Intent i = new Intent();
                Log.d(TAG, "Attempting to bind to credentials provider...");
                i.setClassName("com.galmelor.PipHub", "com.galmelor.securecredentialsprovider.SharedCredentialsService");
                // bindService returns false when the service cannot be bound; the state then stays
                // Uninitialized and NO_PROVIDER_AVAILABLE is returned.
                m_bound = m_activity.getApplicationContext().bindService(i, m_serviceConn, Context.BIND_AUTO_CREATE);
                if (!m_bound) {
                    result = SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE;
                    m_state = State.Uninitialized;
                } else {
                    m_state = State.Initializing;
                }
            } else {
                result = SecureCredentialsResult.RESULT_BAD_STATE;
            }

            return result;
        }
    }

    public boolean isInitialized() {
        return m_state == State.Initialized;
    }

    public void terminate() {
        synchronized (m_lock) {
            // When a bind is pending, waits for onServiceConnected's notify so that the connection
            // can be unbound below rather than left in place.
            if (m_state == State.Initializing) {
                try {
                    m_lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // In any other state, nothing is unbound and no field changes.
            if (m_state == State.Initialized) {
                m_activity.getApplicationContext().unbindService(m_serviceConn);
                // Unbinding fires no onServiceDisconnected, so the state resets here.
                m_state = State.Uninitialized;
                m_bound = false;
                m_messenger = null;
            }
        }
    }

    /**
     * True as soon as bindService succeeds, before onServiceConnected has run.
     */
    public boolean credentialSharingAvailable() {
        return m_bound;
    }

    /**
     * RESULT_SUCCESS means only that the request was sent; the service's own result arrives later
     * through credentialsClearedCallback.
     */
    public int clearCredentials() {
        int result = SecureCredentialsResult.RESULT_SUCCESS;
        if (m_bound) {
            Message msg = Message.obtain(null, MSG_CLEAR_CREDENTIALS);
            // Replies come back through this Messenger and are handled on the main thread by
            // ResponseHandler.
            msg.replyTo = new Messenger(new ResponseHandler(Looper.getMainLooper()));
            try {
                m_messenger.send(msg);
            } catch (RemoteException e) {
                result = SecureCredentialsResult.RESULT_FAILED_TO_CLEAR_CREDENTIALS;
                e.printStackTrace();
            }
        } else {
            result = SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE;
        }
        return result;
    }

    /**
     * The credentials themselves reach the caller only through credentialsRetrievedCallback, after
     * ResponseHandler has checked their lengths.
     */
    public int retrieveCredentials() {
        int result = SecureCredentialsResult.RESULT_SUCCESS;
        if (m_bound) {
            Message msg = Message.obtain(null, MSG_RETRIEVE_CREDENTIALS);
            msg.replyTo = new Messenger(new ResponseHandler(Looper.getMainLooper()));
            try {
                m_messenger.send(msg);
            } catch (RemoteException e) {
                result = SecureCredentialsResult.RESULT_FAILED_TO_RETRIEVE_CREDENTIALS;
                e.printStackTrace();
            }
        } else {
            result = SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE;
        }
        return result;
    }

    /**
     * Checks lengths before sending anything: an out-of-range field returns
     * RESULT_INVALID_CREDENTIALS and sends no message. The outcome of the store arrives through
     * credentialsStoredCallback.
     */
    public int storeCredentials(String email, String password, String token) {
        int result = SecureCredentialsResult.RESULT_SUCCESS;
        if (m_bound) {
            if(!SecureCredentialsLimits.validateLimits(email, password, token)) {
                result = SecureCredentialsResult.RESULT_INVALID_CREDENTIALS;
            } else {
                Message msg = Message.obtain(null, MSG_STORE_CREDENTIALS);
                Bundle payload = new Bundle();
                // The same three keys that ResponseHandler reads from retrieve replies.
                payload.putString("email", email);
                payload.putString("password", password);
                payload.putString("token", token);
                msg.setData(payload);
                msg.replyTo = new Messenger(new ResponseHandler(Looper.getMainLooper()));
                try {
                    m_messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    result = SecureCredentialsResult.RESULT_FAILED_TO_STORE_CREDENTIALS;
                }
            }
        } else {
            result = SecureCredentialsResult.RESULT_NO_PROVIDER_AVAILABLE;
        }
        return result;
    }

    /**
     * Each request code is paired with a response code one higher, and ResponseHandler switches on
     * the response codes.
     */
    public static final int MSG_RETRIEVE_CREDENTIALS = 1;
    public static final int RESP_RETRIEVE_CREDENTIALS = 2;
    public static final int MSG_STORE_CREDENTIALS = 3;
    public static final int RESP_STORE_CREDENTIALS = 4;
    public static final int MSG_CLEAR_CREDENTIALS = 5;
    public static final int RESP_CLEAR_CREDENTIALS = 6;

    /**
     * Dispatches service replies by msg.what, with arg1 holding the service's result code.
     */
    class ResponseHandler extends Handler {
        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESP_RETRIEVE_CREDENTIALS: {
                    int result = msg.arg1;
                    String email = "";
                    String password = "";
                    String token = "";
                    // On any non-success code, the callback receives that code and three empty
                    // strings.
                    if (result == SecureCredentialsResult.RESULT_SUCCESS){
                        email = msg.getData().getString("email");
                        password = msg.getData().getString("password");
                        token = msg.getData().getString("token");
                        // Returned values get the same length check as stored ones; if any field
                        // fails, all three are blanked and the code becomes
                        // RESULT_INVALID_CREDENTIALS.
                        if(!SecureCredentialsLimits.validateLimits(email, password, token)) {
                            email = "";
                            password = "";
                            token = "";
                            result = SecureCredentialsResult.RESULT_INVALID_CREDENTIALS;
                        }
                    }
                    credentialsRetrievedCallback(result, email, password, token);
                    break;
                }
                case RESP_STORE_CREDENTIALS: {
                    // The service's code is passed on unchanged.
                    credentialsStoredCallback(msg.arg1);
                    break;
                }
                case RESP_CLEAR_CREDENTIALS: {
                    credentialsClearedCallback(msg.arg1);
                    break;
                }
                default:
                    // Unknown codes are logged and otherwise ignored.
                    Log.d(TAG, "Unrecognised message received: code=" + msg.what);
            }
        }
    }

    /**
     * These are implemented in native code through JNI; because they are static, they receive no
     * client instance.
     */
    private static native void clientInitializedCallback(int result);
    private static native void credentialsRetrievedCallback(int result, String email, String password, String token);
    private static native void credentialsStoredCallback(int result);
    private static native void credentialsClearedCallback(int result);
}
