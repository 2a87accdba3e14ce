package com.minevel.aiqua.sdk;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import coroutinecontext.ContinuationInterceptor;
import coroutinecontext.CoroutineContext;
import coroutinecontext.EmptyCoroutineContext;

import sdkcore.AiquaSdk;
import sdkcore.LogLevel;
import sdkcore.Logger;
import sdkcore.SyncRequest;

import runtime.Unit;

import coroutines.AbstractCoroutine;
import coroutines.CoroutineDispatcher;
import coroutines.CoroutineScope;
import coroutines.CoroutineStart;
import coroutines.Debug;
import coroutines.Dispatchers;
import coroutines.StandaloneCoroutine;

@TargetApi(21)
public class JobSchedulerService extends JobService {
    @Override // android.app.job.JobService
    public final boolean onStopJob(JobParameters jobParameters) {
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
            boolean debug = Debug.enabled;
            CoroutineContext combined = lifecycleScope.getCoroutineContext().plus(emptyContext);
            CoroutineDispatcher defaultDispatcher = Dispatchers.DEFAULT;
            // Run on the default dispatcher unless the scope already supplies an interceptor
            CoroutineContext context = combined != defaultDispatcher && combined.get(ContinuationInterceptor.Key.INSTANCE) == null ? combined.plus(defaultDispatcher) : combined;
            AbstractCoroutine<Unit> coroutine = new StandaloneCoroutine(context, true);
            coroutine.start(start, coroutine, syncRequest);
            jobFinished(jobParameters, true);
            return true;
        } catch (Exception e) {
            Logger.logError(logLevel, "JobSchedulerService", "Exception in starting intent for fetching inapp and notification : %s", e);
            return false;
        }
    }
}
