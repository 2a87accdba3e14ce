/*
 * Android job-scheduler entry point that, when the system starts the job, launches a SyncRequest
 * coroutine on the SDK instance's lifecycle scope and tells the scheduler the job is done once
 * that coroutine ends. A start failure is logged, and the job is reported as already finished.
 */
package com.minevel.aiqua.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;

import sdkcore.AiquaSdk;
import sdkcore.LogLevel;
import sdkcore.Logger;
import sdkcore.SyncRequest;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

@TargetApi(21)
public class JobSchedulerService extends JobService {
    @Override // android.app.job.JobService
    public final boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule a job that is stopped early.
        return false;
    }

    @Override // android.app.job.JobService
    public final boolean onStartJob(JobParameters jobParameters) {
        LogLevel logLevel = LogLevel.DEBUG;
        try {
            Logger.log(logLevel, "JobSchedulerService", "starting intent for fetching campaigns");
            AiquaSdk aiquaSdk = AiquaSdk.getInstance(getApplication());
            CoroutineScope lifecycleScope = aiquaSdk.lifecycleScope;
            SyncRequest syncRequest = new SyncRequest(aiquaSdk, true, null, null);
            EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
            CoroutineStart start = CoroutineStart.DEFAULT;
            // launch runs on the default dispatcher unless the scope already supplies an interceptor
            BuildersKt.launch(lifecycleScope, emptyContext, start, syncRequest).invokeOnCompletion(cause -> {
                // This callback runs on any completion, whether normal, failed or cancelled, so
                // the job is always released, without a reschedule.
                jobFinished(jobParameters, false);
                return Unit.INSTANCE;
            });
            // True means work continues asynchronously until jobFinished is called.
            return true;
        } catch (Exception e) {
            Logger.logError(logLevel, "JobSchedulerService", "Exception in starting intent for fetching inapp and notification : %s", e);
            // False ends the job at once, since no coroutine will call jobFinished.
            return false;
        }
    }
}
