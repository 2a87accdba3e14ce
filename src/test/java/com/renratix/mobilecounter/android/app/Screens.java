package com.renratix.mobilecounter.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

import org.robolectric.RuntimeEnvironment;

/** Runs the app's screens on the test host: the main looper, with the replacement server's answers arriving on other threads. */
public final class Screens {
    private Screens() {
    }

    /**
     * The host as a device: the permissions the start asks for are granted, the keystore is
     * there; the app's in-memory data holder (a static singleton) starts empty like a new process.
     */
    public static void prepareDevice() {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // The holder is static and outlives a test, so leftover data could pass signIn's wait
        // early.
        ExtendedDataHolder.getInstance(app).clear();
        try {
            // FileProvider keeps its roots across tests, each of which has a files folder of its own
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA);
    }

    /** Waits until the app's requests still out have come back and been handled, so none lands later (in the next screen or test). */
    public static void awaitRequests() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier none = () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
        // an answer may start the next request once the main looper runs it
        do {
            waitUntil("the requests still out", none);
            // Handling an answer on the main looper may send a new request, hence the recheck.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!none.getAsBoolean());
    }

    /** Lets the main looper run (and its clock move on) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The limit is 30 s of wall time. idleFor moves the looper clock so delayed posts run, and
        // the sleep lets server threads answer.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the screen to start another and returns that intent. */
    public static Intent nextScreen(Activity activity, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitUntil(expected.getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so it is kept in next[0] and
            // fetched only once.
            if (next[0] == null) {
                next[0] = shadowOf(activity).getNextStartedActivity();
            }
            // A wrong screen fails at once instead of timing out. An intent without a component,
            // such as a chooser, throws here.
            if (next[0] != null && !next[0].getComponent().getClassName().equals(expected.getName())) {
                throw new AssertionError("started " + next[0].getComponent().getClassName());
            }
            return next[0] != null;
        });
        return next[0];
    }
}
