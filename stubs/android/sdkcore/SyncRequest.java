// Stand-in for the marketing SDK's campaign sync (the SDK is not served by any registry): the
// coroutine body that would fetch in-app and notification campaigns; with no SDK server it only
// logs the request.
package sdkcore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SyncRequest implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    private final AiquaSdk sdk;
    private final boolean fromJob;

    public SyncRequest(AiquaSdk sdk, boolean fromJob, Object campaign, Continuation<? super Unit> continuation) {
        this.sdk = sdk;
        this.fromJob = fromJob;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        Logger.log(LogLevel.DEBUG, "SyncRequest", "campaign sync requested" + (fromJob ? " by the job scheduler" : ""));
        return Unit.INSTANCE;
    }
}
