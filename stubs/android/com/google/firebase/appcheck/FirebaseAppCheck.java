// Stand-in for Firebase App Check (firebase-appcheck is not served): hands out the tokens of the
// installed provider factory; only the members the app calls.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

public class FirebaseAppCheck {

    private static FirebaseAppCheck instance;

    private AppCheckProviderFactory factory;
    private AppCheckProvider provider;
    private boolean tokenAutoRefreshEnabled;

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
        this.provider = null;
    }

    public void setTokenAutoRefreshEnabled(boolean enabled) {
        this.tokenAutoRefreshEnabled = enabled;
    }

    /**
     * forceRefresh is ignored and every call asks the provider for a new token, unlike Firebase
     * App Check, which reuses a cached unexpired token unless forceRefresh is true.
     */
    public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        return getProviderToken();
    }

    public Task<AppCheckToken> getLimitedUseAppCheckToken() {
        return getProviderToken();
    }

    private synchronized Task<AppCheckToken> getProviderToken() {
        if (factory == null) {
            return Tasks.forException(new FirebaseException("No AppCheckProviderFactory installed."));
        }
        try {
            if (provider == null) {
                provider = factory.create(FirebaseApp.getInstance());
            }
        } catch (IllegalStateException e) {
            return Tasks.forException(new FirebaseException(e.getMessage(), e));
        }
        return provider.getToken();
    }
}
