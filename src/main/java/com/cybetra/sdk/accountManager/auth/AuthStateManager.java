/*
 * Holds one AppAuth AuthState per application. The state is loaded lazily from a private
 * SharedPreferences file and written back after every change. Each update reads the current state,
 * merges the browser or token result into it and saves it. Every state method synchronizes on the
 * instance, so results arriving on callback threads are applied one at a time.
 */
package com.cybetra.sdk.accountManager.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetra.sdk.common.PrintLog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps the AppAuth {@link AuthState} of the hosted login, persisted as JSON in SharedPreferences
 * so it survives the browser round trip and process restarts.
 */
public class AuthStateManager {
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    /**
     * Replaced whenever getInstance is given a different application context.
     */
    private static AuthStateManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private AuthState current;

    private AuthStateManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the manager of the application that the context belongs to, creating it on first
     * call (and again for a new application).
     */
    public static synchronized AuthStateManager getInstance(Context context) {
        // The application context is kept rather than the caller's context, so the long-lived
        // singleton holds no activity.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AuthStateManager(appContext);
        }
        return instance;
    }

    /**
     * The current state, read from the store on first use; an empty state if none was saved.
     */
    public synchronized AuthState getCurrent() {
        // A null current means the store hasn't been read yet. Later calls return the same object,
        // which the updates change in place.
        if (current == null) {
            current = readState();
        }
        return current;
    }

    /**
     * Saves the state and makes it the current one.
     */
    synchronized void replace(AuthState state) {
        // The store is written first. A failed write is only logged, and the state still becomes
        // current in memory.
        writeState(state);
        current = state;
    }

    /**
     * Records the result of the browser step (a response with a code, or an error).
     */
    public synchronized void updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        // AuthState.update records the response, or the exception when ex is not null.
        state.update(response, ex);
        replace(state);
    }

    /**
     * Records the result of the code exchange (the tokens, or an error).
     */
    synchronized void updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        replace(state);
    }

    private AuthState readState() {
        String json = preferences.getString(KEY_STATE, null);
        if (json == null) {
            return new AuthState();
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException e) {
            PrintLog.e("AuthStateManager: stored state unreadable, starting empty: " + e.getMessage());
            return new AuthState();
        }
    }

    private void writeState(AuthState state) {
        // commit() writes synchronously and reports whether the state was persisted.
        if (!preferences.edit().putString(KEY_STATE, state.jsonSerializeString()).commit()) {
            PrintLog.e("AuthStateManager: failed to save the auth state");
        }
    }
}
