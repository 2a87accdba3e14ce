// Stand-in for the marketing SDK's instance (the SDK is not served by any registry): one per
// process, with the coroutine scope its background work runs in.
package sdkcore;

import android.app.Application;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class AiquaSdk {

    private static AiquaSdk instance;

    public final CoroutineScope lifecycleScope = CoroutineScopeKt.MainScope();

    private AiquaSdk() {
    }

    public static synchronized AiquaSdk getInstance(Application application) {
        if (instance == null) {
            instance = new AiquaSdk();
        }
        return instance;
    }
}
