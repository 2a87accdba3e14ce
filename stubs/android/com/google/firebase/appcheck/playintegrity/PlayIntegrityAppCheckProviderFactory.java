// Stand-in for Firebase App Check's Play Integrity provider (not served): its App Check tokens are
// signed with R.string.integrity_key (as unnamed.TokenProvider's) and checked by the replacement server.
package com.google.firebase.appcheck.playintegrity;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.appcheck.AppCheckProvider;
import com.google.firebase.appcheck.AppCheckProviderFactory;
import com.google.firebase.appcheck.AppCheckToken;

import java.security.GeneralSecurityException;

import unnamed.TokenProvider;

public class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {

    private static final PlayIntegrityAppCheckProviderFactory instance = new PlayIntegrityAppCheckProviderFactory();
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return instance;
    }

    @Override
    public AppCheckProvider create(FirebaseApp firebaseApp) {
        final Context context = firebaseApp.getApplicationContext();
        return new AppCheckProvider() {
            @Override
            public Task<AppCheckToken> getToken() {
                try {
                    // The token is made on the device by TokenProvider and given a fixed one-hour
                    // expiry, unlike Firebase's Play Integrity provider, which exchanges an
                    // integrity verdict with the App Check backend for its token.
                    final String token = TokenProvider.createToken(context, "appCheck", "OK");
                    final long expireTimeMillis = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
                    return Tasks.forResult((AppCheckToken) new AppCheckToken() {
                        @Override
                        public String getToken() {
                            return token;
                        }

                        @Override
                        public long getExpireTimeMillis() {
                            return expireTimeMillis;
                        }
                    });
                } catch (GeneralSecurityException e) {
                    return Tasks.forException(new FirebaseException(e.getMessage(), e));
                }
            }
        };
    }
}
