/*
 * Binds the engine service on construction and routes every public call through
 * Connection.runAction. runAction runs an Action against the engine's ITextToSpeechService once
 * onServiceConnected has stored it. Requests carry mParams merged with the caller's parameters,
 * and a fixed caller-identity binder names this client to the engine. Each public call supplies
 * its own error result, which it answers when unbound or when the engine throws RemoteException.
 */
package android.speech.tts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks text through a speech engine service, which it binds through the Context. Each call is an
 * Action run against the engine once the system has handed the bound engine to the connection;
 * without an engine, or when the engine fails, the call answers its error result.
 */
public class TextToSpeech {
    private static final String TAG = "TextToSpeech";

    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    /**
     * LANG_NOT_SUPPORTED is also the answer of setLanguage and isLanguageAvailable when the engine
     * can't be reached.
     */
    public static final int LANG_COUNTRY_VAR_AVAILABLE = 2;
    public static final int LANG_COUNTRY_AVAILABLE = 1;
    public static final int LANG_AVAILABLE = 0;
    public static final int LANG_NOT_SUPPORTED = -2;

    /** The action a speech engine's service is installed under. */
    static final String INTENT_ACTION_TTS_SERVICE = "android.intent.action.TTS_SERVICE";

    /** One call against the engine service. */
    interface Action<R> {
        R run(ITextToSpeechService service) throws RemoteException;
    }

    /** The language, country and variant last accepted by the engine; sent with each request. */
    final Bundle mParams = new Bundle();

    final Connection mServiceConnection = new Connection();

    /** Binds the speech engine; calls answer their error result until the system hands it over. */
    public TextToSpeech(Context context) {
        // The connection may arrive later or never. Until then mService stays null, and every call
        // answers its error result.
        context.bindService(new Intent(INTENT_ACTION_TTS_SERVICE), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public int setLanguage(Locale loc) {
        return runAction(new TextToSpeech$8(this, loc), LANG_NOT_SUPPORTED, "setLanguage");
    }

    public Locale getLanguage() {
        // Null when unbound or when the engine call fails.
        return runAction(new TextToSpeech$9(this), null, "getLanguage");
    }

    public int isLanguageAvailable(Locale loc) {
        return runAction(new TextToSpeech$10(this, loc), LANG_NOT_SUPPORTED, "isLanguageAvailable");
    }

    public int synthesizeToFile(String text, HashMap<String, String> params, String filename) {
        return runAction(new TextToSpeech$11(this, text, filename, params), ERROR, "synthesizeToFile");
    }

    IBinder getCallerIdentity() {
        return mServiceConnection.getCallerIdentity();
    }

    /** The stored language parts together with the caller's own parameters. */
    Bundle getParams(HashMap<String, String> params) {
        // Caller entries are put after the stored ones, so a caller key that names a language part
        // overrides it for this request only; mParams itself is unchanged.
        Bundle bundle = new Bundle(mParams);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    private <R> R runAction(Action<R> action, R errorResult, String method) {
        return mServiceConnection.runAction(action, errorResult, method);
    }

    /** The link to the engine service; the system hands it the engine's binder once it is bound. */
    class Connection implements ServiceConnection {
        /**
         * One fixed object per TextToSpeech, so every request from this instance presents the same
         * identity.
         */
        private final IBinder mCallerIdentity = new IBinder() {
        };
        private ITextToSpeechService mService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = (ITextToSpeechService) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls answer their error results again until onServiceConnected stores a new
            // engine.
            mService = null;
        }

        IBinder getCallerIdentity() {
            return mCallerIdentity;
        }

        <R> R runAction(Action<R> action, R errorResult, String method) {
            if (mService == null) {
                Log.w(TAG, method + " failed: not bound to TTS engine");
                return errorResult;
            }
            try {
                // Only RemoteException is caught; other exceptions from the engine reach the
                // caller.
                return action.run(mService);
            } catch (RemoteException ex) {
                Log.e(TAG, method + " failed", ex);
                return errorResult;
            }
        }
    }
}
