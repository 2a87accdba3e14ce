/*
 * Keeps process-wide state and shared helpers for the app's screens, as the Application subclass.
 * On creation it scales layout values, starts media-store observers on a background handler thread
 * so that a newly added screenshot-like image raises an alert on the activity held in
 * activityContext, sets up Firebase App Check with Play Integrity, gives secondary processes their
 * own WebView data directory, and syncs a time source on a new thread. Every preference helper
 * reads and writes the one file named by getPreferenceName, and the access and refresh tokens are
 * sent through the encrypted "_V2" keys. Other helpers build progress and error dialogs, check ID
 * numbers, mask text, send token and log requests through RequestTask, and draw barcodes with
 * ZXing, while the public activity lists are emptied by the matching finish methods.
 */
package com.renratix.mobilecounter.android.app.tool.GlobalVariable;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.appcheck.FirebaseAppCheck;
import androidx.multidex.MultiDex;
import android.app.Application;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;
import com.renratix.mobilecounter.android.app.tool.Scale.Scale;
import com.renratix.mobilecounter.android.security.AndroidSecureUtil;
import com.renratix.mobilecounter.android.security.AndroidAesUtil;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import androidx.core.content.ContextCompat;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.google.zxing.BarcodeFormat;
import unnamed.IdHasher;
import unnamed.InputValidator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renratix.mobilecounter.android.app.tool.OauthTool;
import unnamed.SuccessCallback;
import com.google.android.gms.tasks.Tasks;
import unnamed.TimeSource;
import com.google.zxing.WriterException;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

/**
 * As an Application subclass, attachBaseContext runs before onCreate, so appContext is already set
 * when the observers, App Check and the warm-up thread are started.
 */
public class GlobalVariable extends Application {
    /**
     * Static so that code holding no reference to this object can still reach a context. It is
     * assigned the base context passed to attachBaseContext, not the application object itself.
     */
    public static Context appContext;
    /**
     * Read only by showScreenshotAlert, which casts it to Activity, so when it is not null it must
     * hold an Activity. While it is null, screenshot alerts are skipped.
     */
    public Context activityContext;
    public boolean isActive = true;
    public boolean isLoggingOut = false;
    public boolean isRefreshing = false;
    public boolean isMaskEnabled = false;
    public ArrayList loginActivities = new ArrayList();
    /**
     * Raw list whose elements finishDialogActivities casts to Activity, so only Activity instances
     * may be added to it.
     */
    public ArrayList dialogActivities = new ArrayList();
    /**
     * finishMainActivities casts each element to Activity, finishes it and then empties this list.
     */
    public ArrayList mainActivities = new ArrayList();
    /**
     * Each element must be an Activity, because finishAllActivitiesV casts every entry before
     * finishing it and then clears the list.
     */
    public ArrayList finishableActivitiesV = new ArrayList();
    /**
     * Same contract as finishableActivitiesV, emptied by finishAllActivitiesW.
     */
    public ArrayList finishableActivitiesW = new ArrayList();
    public ArrayList activityStackX = new ArrayList();
    public ArrayList activityStackY = new ArrayList();
    /**
     * Emptied by clearTppipActivity, which casts each entry to Activity, so only activities may be
     * stored here.
     */
    public ArrayList activityStackZ = new ArrayList();
    public static final String TAG = "GlobalVariable";
    /**
     * Both observers are created and registered in registerScreenshotObservers.
     * unregisterObservers passes them back to the resolver, so it must run after registration.
     */
    public ContentObserver internalObserver;
    public ContentObserver externalObserver;

    public int screenHeight;
    /**
     * Columns for the pre-Android-10 path. processScreenshotUriByDate looks each column up by name
     * with getColumnIndex, so the order of this array does not matter.
     */
    public static final String[] dateProjection = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN
    };
    /**
     * Looper thread on which observerHandler runs, so that every onChange callback and its media
     * query run off the main thread.
     */
    public HandlerThread observerThread;
    public Handler observerHandler;
    // 若為TRUE，代表截圖提示對話框目前已顯示
    public boolean isScreenshotDialogShown;
    public int screenWidth;
    /**
     * Columns for the Android 10 and later path, read by processScreenshotUriByName.
     */
    public static final String[] nameProjection = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH
    };
    /**
     * All keywords are lower case and are matched as substrings of a lower-cased name, so matching
     * ignores the case of the file name. Any single hit is enough, so overlapping entries such as
     * "screencap" and "screencapture" do not change the result.
     */
    public static final String[] screenshotKeywords = {
            //英文
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture",
            "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap",
    };

    /**
     * One shared listener for every view given by attachTouchListener. Returning false lets each
     * touch continue to the view's own handling after the keyboard is hidden.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard(v);
            return false;
        }
    };

    public static String getTag() {
        return TAG;
    }

    /**
     * Order matters here: scaling runs first, observer registration needs the started handler
     * thread, App Check is set up before any token request, and the WebView suffix must be set
     * before a WebView is created in this process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Scale.scalePhone(this);
        registerScreenshotObservers();
        initAppCheck();
        setupWebViewSuffix();
        warmUpInBackground();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the scaled values after a configuration change, such as rotation or a
        // font-scale change, so they match the new metrics.
        Scale.scalePhone(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
        // MultiDex.install must run this early, before any class from a secondary dex file is
        // loaded, which is why it sits in attachBaseContext rather than onCreate.
        MultiDex.install(this);
    }

    /**
     * The mProgressDialog argument is only overwritten, so callers must use the returned dialog.
     * Glide loads spin_v3 through a DrawableImageViewTarget so the drawable can animate, and the
     * dialog cannot be cancelled with the back key.
     */
    public Dialog createProgressDialog(Activity activity, Dialog mProgressDialog) {
        View v = activity.getLayoutInflater().inflate(R.layout.layout_progress, null);
        ImageView img = v.findViewById(R.id.progress_image);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(img);
        com.bumptech.glide.Glide.with(this)
                .load(R.drawable.spin_v3)
                .into(imageViewTarget);
        mProgressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setContentView(v);
        return mProgressDialog;
    }

    /**
     * Same as createProgressDialog, except that the text view in the layout is made visible.
     */
    public Dialog createProgressDialogWithText(Activity activity, Dialog mProgressDialog) {
        View v = activity.getLayoutInflater().inflate(R.layout.layout_progress, null);
        ImageView img = v.findViewById(R.id.progress_image);
        TextView textView = (TextView) v.findViewById(R.id.progress_text);
        textView.setVisibility(View.VISIBLE);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(img);
        com.bumptech.glide.Glide.with(this)
                .load(R.drawable.spin_v3)
                .into(imageViewTarget);
        mProgressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setContentView(v);
        return mProgressDialog;
    }

    /**
     * Uses the v03 layout and sizes the window before setting the content. The width is the
     * display width minus 40dp: on a 1080-pixel-wide screen with density 2.625, 40dp becomes 105
     * pixels, so the dialog is 975 pixels wide and centred.
     */
    public Dialog createProgressDialogV03(Activity activity, Dialog mProgressDialog) {
        View v = activity.getLayoutInflater().inflate(R.layout.layout_progress_v03, null);
        ImageView img = v.findViewById(R.id.progress_image);
        TextView textView = (TextView) v.findViewById(R.id.progress_text);
        textView.setVisibility(View.VISIBLE);
        DrawableImageViewTarget imageViewTarget = new DrawableImageViewTarget(img);
        com.bumptech.glide.Glide.with(this)
                .load(R.drawable.spin_v3)
                .into(imageViewTarget);
        mProgressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mProgressDialog.setCancelable(false);
        Window window = mProgressDialog.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.gravity = Gravity.CENTER;
        window.setAttributes(layout);
        window.setLayout(getDisplayWidth(activity) - dpToPx(activity, 40), WindowManager.LayoutParams.WRAP_CONTENT);
        mProgressDialog.setContentView(v);
        return mProgressDialog;
    }

    public void initAppCheck() {
        // FirebaseApp must be initialised before FirebaseAppCheck.getInstance can be used.
        // Auto-refresh then lets the library renew tokens in the background.
        FirebaseApp.initializeApp(this);
        FirebaseAppCheck appCheckInstance = FirebaseAppCheck.getInstance();
        appCheckInstance.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
        appCheckInstance.setTokenAutoRefreshEnabled(true);
    }

    /**
     * With maxRetries 1 the loop tries twice: a first failure sleeps one second and tries again,
     * and a second failure returns null. The doubling of delayMillis takes effect only if
     * maxRetries is raised; with 2 the waits would be 1s then 2s. An interrupt during the wait
     * restores the interrupt flag and returns null.
     */
    public String getAppCheckToken() {
        final int maxRetries = 1;
        long delayMillis = 1000; // 第一次等待 1 秒

        for (int i = 0; i <= maxRetries; i++) {
            try {
                // Tasks.await blocks the calling thread until the token task completes. Do not
                // call this from the main thread.
                return Tasks.await(FirebaseAppCheck.getInstance().getAppCheckToken(false)).getToken();
            } catch (Exception e) {
                if (i == maxRetries) {
                    Log.getStackTraceString(e);
                    try {
                        if (e instanceof FirebaseException) {
                            FirebaseException appCheckException = (FirebaseException) e;
                            appCheckException.getMessage();
                            appCheckException.getMessage();
                            Log.getStackTraceString(e);
                        }
                    } catch (Exception e2) {

                    }
                    return null;
                } else {
                    String.format("getAppCheckTokenWithRetry取得 Token 失敗，準備進行第 %d 次重試...", i + 1);
                    try {
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same two-attempt schedule as getAppCheckToken, but asks for a limited-use token. Tasks.await
     * blocks the calling thread here too, so this must not run on the main thread.
     */
    public String getLimitedAppCheckToken() {
        final int maxRetries = 1;
        long delayMillis = 1000; // 第一次等待 1 秒

        for (int i = 0; i <= maxRetries; i++) {
            try {
                return Tasks.await(FirebaseAppCheck.getInstance().getLimitedUseAppCheckToken()).getToken();
            } catch (Exception e) {
                if (i == maxRetries) {
                    e.getMessage();
                    return null;
                } else {
                    String.format("getLimitedUseAppCheckTokenWithRetry取得 Token 失敗，準備進行第 %d 次重試...", i + 1);
                    try {
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the default display's width in pixels via the older Display API.
     * createProgressDialogV03 subtracts a dp margin from this value.
     */
    public static int getDisplayWidth(Context mContext) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * The keyboard is hidden through the window token of the given view, so the view must be
     * attached to a window. HIDE_NOT_ALWAYS leaves a keyboard that was shown with the forced flag
     * on screen.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)
                        this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void attachTouchListener(View v) {
        v.setOnTouchListener(touchListener);
    }

    /**
     * Walks the tree depth first. Containers get the listener as well as their children, so
     * touching empty space inside a layout also hides the keyboard. Leaf EditText views are
     * skipped so that tapping a field does not close the keyboard it opens.
     */
    public void attachTouchListenerRecursive(ViewGroup layoutParent) {
        for (int i = 0; i < layoutParent.getChildCount(); i++) {
            View innerView = layoutParent.getChildAt(i);
            if (innerView instanceof ViewGroup) {
                attachTouchListener(innerView);
                attachTouchListenerRecursive((ViewGroup) innerView);
            } else {
                //skip EditText
                if (innerView instanceof EditText)
                    continue;
                attachTouchListener(innerView);
            }
        }
    }

    /**
     * Finds this process by comparing its pid with the running process list. It returns null when
     * the manager or the list is missing or when no entry matches.
     */
    public final String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only API 28 and later support data-directory suffixes. In the main process the process name
     * equals the package name and nothing changes; any other process gets its own name as the
     * suffix so its WebView data stays apart. The call throws IllegalStateException once a WebView
     * is in use, which is caught here.
     */
    public final void setupWebViewSuffix() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final String processName = getCurrentProcessName(this);
            if (!getPackageName().equals(processName)) {
                // 非主程序時為 WebView 資料目錄加上程序名稱後綴
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs TimeSource sync on a new thread so that onCreate returns without waiting for it.
     */
    public final void warmUpInBackground() {
        // 在背景執行，避免阻塞呼叫執行緒
        new Thread(
                new Runnable() {
                    public void run() {
                        TimeSource.getInstance().sync();
                    }
                })
                .start();
    }

    /**
     * Converts the width in pixels with pxToDp. For example, 1080 pixels at density 2.625 gives
     * 411.4, and adding 0.5 before truncation gives 411.
     */
    public int getScreenWidthDp(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthDp = pxToDp(activity, displayMetrics.widthPixels);
        return widthDp;
    }

    public int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public int getScreenWidthPixels(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Adding 0.5 before the int cast rounds a positive result to the nearest pixel: 40dp at
     * density 2.625 is exactly 105, so 105.5 truncates to 105, while 41dp gives 107.625 + 0.5,
     * which truncates to 108.
     */
    public int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The inverse of dpToPx, with the same round-half-up step for positive values.
     */
    public int pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Uses the physical xdpi and ydpi rather than the density bucket. For example, 1080 by 2340
     * pixels at 400 dpi on both axes gives 2.7 and 5.85 inches, and a diagonal of about 6.44
     * inches.
     */
    public double getScreenInches(Activity activity) {
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        int mWidthPixels = mDisplayMetrics.widthPixels;
        int mHeightPixels = mDisplayMetrics.heightPixels;

        float mWidthDpi = mDisplayMetrics.xdpi;
        float mHeightDpi = mDisplayMetrics.ydpi;

        double mWidthInches = mWidthPixels / (double) mWidthDpi;
        double mHeightInches = mHeightPixels / (double) mHeightDpi;
        double mDiagonalInches = Math.sqrt(Math.pow(mWidthInches, 2) + Math.pow(mHeightInches, 2));

        return mDiagonalInches;
    }

    /**
     * Note the inverted meaning: it returns false only when an active network exists and is
     * connected or connecting. A missing manager or any other exception counts as no network and
     * returns true.
     */
    public boolean isNetworkUnavailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return false;
            }
        } catch (Exception e) {
            // ignored
        }
        return true;
    }

    public boolean hasCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 33 the storage check becomes the READ_MEDIA_IMAGES check. Below it,
     * READ_EXTERNAL_STORAGE decides.
     */
    public boolean hasStoragePermission() {
        int permissionCheck = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33
            return hasMediaImagePermission();
        } else {
            permissionCheck = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasMediaImagePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCallPhonePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Calls the hidden getInputMethodWindowVisibleHeight method by reflection. If the method is
     * missing, blocked or fails, the exception is swallowed and false is returned, so false means
     * either hidden or unknown.
     */
    public boolean isKeyboardVisible(Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isKeyboardShow = false;
        try {
            final Method method = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            final int height = (Integer) method.invoke(imm);
            isKeyboardShow = height > 0;
        } catch (Exception e) {
            //  ignored
        }
        return isKeyboardShow;
    }

    /**
     * True when any running task has a base activity from this package. The list comes from the
     * deprecated getRunningTasks, which the platform limits to the caller's own tasks.
     */
    public boolean isAppInForeground(Context mContext) {
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo taskInfo : task) {
            if (mContext.getPackageName().equalsIgnoreCase(
                    taskInfo.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }

    /**
     * Either source turns the feature on: the string preference personal_screenshot equal to "on",
     * or the boolean preference screenshot set to true. The string check runs first and
     * short-circuits the boolean read.
     */
    public boolean isScreenshotEnabled() {
        return "on".equals(getStringPreference("personal_screenshot", this))
                || getBooleanPreference("screenshot", this);
    }

    /**
     * start must come before getLooper, which waits until the thread's looper exists. Passing true
     * for descendants means inserts under individual item URIs also reach these observers.
     */
    public void registerScreenshotObservers() {
        // 建立獨立的 HandlerThread 來處理資料庫監聽，避免佔用 UI 執行緒
        observerThread = new HandlerThread("Screenshot_Observer");
        observerThread.start();
        observerHandler = new Handler(observerThread.getLooper());

        // 初始化內部儲存監聽器
        internalObserver = new ScreenshotObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, observerHandler);

        // 初始化外部 (SD卡或共用) 儲存監聽器
        externalObserver = new ScreenshotObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, observerHandler);

        // 向系統 ContentResolver 正式註冊監聽
        getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    /**
     * Needs registerScreenshotObservers to have run first, since both observer fields are passed
     * to the resolver as they are.
     */
    public void unregisterObservers() {

        if (getContentResolver() != null) {
            getContentResolver().unregisterContentObserver(internalObserver);
            getContentResolver().unregisterContentObserver(externalObserver);
        }
    }

    // 判斷檔案名稱是否包含螢幕截圖相關關鍵字
    public final boolean isScreenshotName(String name, long fileSize) {
        String lowerCaseName = name.toLowerCase();

        // 檢查是否包含截圖相關關鍵字
        for (String keyword : screenshotKeywords) {
            if (lowerCaseName.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * what == true reads key + "_V2" and decrypts it with whichever scheme its marker picks: '@'
     * uses AndroidAesUtil and '#' uses AndroidSecureUtil. If there is neither marker, the result is an
     * empty string, never null. what == false ignores the decrypted value and returns the plain
     * key, which may be null.
     */
    public String getEncryptedPreference(String key, Context context, boolean what) {
        SharedPreferences prefs = getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        String value = "";
        String value2 = prefs.getString(key + "_V2", "");
        String encrypted = value2;
        // '@' is checked first, so a stored value containing both markers is decrypted with
        // AndroidAesUtil.
        if (encrypted.contains("@")) {
            value = AndroidAesUtil.decryptLocal(context, encrypted);
        } else if (encrypted.contains("#")) {
            value = AndroidSecureUtil.decryptLocalData(context, encrypted);
        }
        if (what) {
            return value;
        } else {
            return prefs.getString(key, null);
        }
    }

    /**
     * With what true, the current version name is written under "version" and the value is
     * encrypted with AndroidSecureUtil into key + "_V2". With what false, the plain key is
     * written. commit writes synchronously, so the value is on disk when this returns.
     */
    public void saveEncryptedPreference(String key, String value, Context context, boolean what) {
        SharedPreferences prefs = getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (what) {
            editor.putString("version", getVersionName(context));
            String encrypted = AndroidSecureUtil.encryptLocalData(context, value);
            editor.putString(key + "_V2", encrypted);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Only access_token and refresh_token take the encrypted path, which yields an empty string
     * when nothing is stored. Every other key reads the plain value and returns null when it is
     * absent.
     */
    public String getStringPreference(String key, Context context) {
        if ("access_token".equals(key) || "refresh_token".equals(key))
            return getEncryptedPreference(key, context, true);
        else
            return getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE)
                    .getString(key, null);
    }

    /**
     * Mirrors getStringPreference: the two token keys are encrypted under key + "_V2" and all
     * other keys are stored as plain strings.
     */
    public void savePreference(String key, String value, Context context) {
        if ("access_token".equals(key) || "refresh_token".equals(key)) {
            saveEncryptedPreference(key, value, context, true);
        } else {
            SharedPreferences prefs = getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public void saveDeviceId(Context context, String value) {
        // Uses the given context's preferences but the same file name as every other helper, so
        // the id lives in the shared preference file.
        SharedPreferences prefs = context.getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceId", value);
        editor.commit();
    }

    public String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", null);
        return deviceId;
    }

    /**
     * Creates a random UUID only when no id is stored yet, so repeated calls keep the first id.
     * The id is lost only if the deviceId key is removed from the preference file.
     */
    public void ensureDeviceId(Context context) {
        String deviceId = getDeviceId(context);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            saveDeviceId(context, deviceId);
        }
    }

    /**
     * Reads the platform's ANDROID_ID setting for this app and user through the content resolver.
     */
    public String getAndroidId() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Removes the plain key only. The encrypted copy stored under key + "_V2" is a separate entry
     * and is kept.
     */
    public void removePreference(String key, Context context) {
        SharedPreferences prefs = getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBooleanPreference(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        boolean value = prefs.getBoolean(key, false);
        return value;
    }

    public void saveBooleanPreference(String key, boolean value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferenceName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Copies in 1024-byte blocks until read returns -1, then decodes the bytes with the platform
     * default charset. If an IOException occurs, the bytes read before it are still returned.
     */
    public String readStreamToString(InputStream inputStream) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            result.close();
            inputStream.close();
        } catch (IOException ignored) {
        }
        return result.toString();
    }

    /**
     * A result of "1" from doRefreshToken is treated as success and broadcasts getMemberData. Any
     * other result shows a dialog that cannot be cancelled, whose OK button opens LoginV3Activity
     * with clear-top flags and finishes the given activity.
     */
    public void checkTokenAndLogin(final Activity activity) {
        getStringPreference("access_token", activity);
        getStringPreference("refresh_token", activity);
        if (!"1".equals(OauthTool.doRefreshToken(activity))) {
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage("您已被登出，請重新登入")
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            startActivity(new Intent(activity, LoginV3Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            activity.finish();
                        }
                    })
                    .show();
        } else {
            Intent intent = new Intent("getMemberData");
            sendBroadcast(intent);
        }
    }

    /**
     * Three formats are accepted. The first is a letter, then 1, 2, 8 or 9, then eight digits,
     * checked by a weighted sum. The second is two letters with the second in A to D, then eight
     * digits, also checked by a weighted sum. The third is exactly eight digits, checked as a
     * unified business number (isValidChecksum8). null or empty returns false before any
     * upper-casing, so the order of that check matters.
     */
    public static boolean isValidIdNumber(String idNumber) {
        // 空字串視為不合法
        if ("".equals(idNumber) || idNumber == null)
            return false;
        // 初始化身分字元陣列
        char[] idChar = new char[26];
        // The letters must stay in alphabetical order, because Arrays.binarySearch below needs a
        // sorted array. The index found for a letter (A is 0, Z is 25) is used to read the three
        // value tables.
        idChar[0] = 'A';
        idChar[1] = 'B';
        idChar[2] = 'C';
        idChar[3] = 'D';
        idChar[4] = 'E';
        idChar[5] = 'F';
        idChar[6] = 'G';
        idChar[7] = 'H';
        idChar[8] = 'I';
        idChar[9] = 'J';
        idChar[10] = 'K';
        idChar[11] = 'L';
        idChar[12] = 'M';
        idChar[13] = 'N';
        idChar[14] = 'O';
        idChar[15] = 'P';
        idChar[16] = 'Q';
        idChar[17] = 'R';
        idChar[18] = 'S';
        idChar[19] = 'T';
        idChar[20] = 'U';
        idChar[21] = 'V';
        idChar[22] = 'W';
        idChar[23] = 'X';
        idChar[24] = 'Y';
        idChar[25] = 'Z';
        // 初始化前置應乘值陣列
        int[] idFirst = new int[26];
        // Per-letter starting values for the first format, indexed by the same letter position as
        // idChar.
        idFirst[0] = 1;
        idFirst[1] = 10;
        idFirst[2] = 19;
        idFirst[3] = 28;
        idFirst[4] = 37;
        idFirst[5] = 46;
        idFirst[6] = 55;
        idFirst[7] = 64;
        idFirst[8] = 39;
        idFirst[9] = 73;
        idFirst[10] = 82;
        idFirst[11] = 2;
        idFirst[12] = 11;
        idFirst[13] = 20;
        idFirst[14] = 48;
        idFirst[15] = 29;
        idFirst[16] = 38;
        idFirst[17] = 47;
        idFirst[18] = 56;
        idFirst[19] = 65;
        idFirst[20] = 74;
        idFirst[21] = 83;
        idFirst[22] = 21;
        idFirst[23] = 3;
        idFirst[24] = 12;
        idFirst[25] = 30;

        // 居留證第一碼英文字母對應值陣列
        int[] secondChar = new int[26];
        // Per-letter values for the first character of the second format, indexed by letter
        // position.
        secondChar[0] = 1; // A
        secondChar[1] = 10; // B
        secondChar[2] = 9; // C
        secondChar[3] = 8; // D
        secondChar[4] = 7; // E
        secondChar[5] = 6; // F
        secondChar[6] = 5; // G
        secondChar[7] = 4; // H
        secondChar[8] = 9; // I
        secondChar[9] = 3; // J
        secondChar[10] = 2; // K
        secondChar[11] = 2; // L
        secondChar[12] = 11; // M
        secondChar[13] = 10; // N
        secondChar[14] = 8; // O
        secondChar[15] = 9; // P
        secondChar[16] = 8; // Q
        secondChar[17] = 7; // R
        secondChar[18] = 6; // S
        secondChar[19] = 5; // T
        secondChar[20] = 4; // U
        secondChar[21] = 3; // V
        secondChar[22] = 11; // W
        secondChar[23] = 3; // X
        secondChar[24] = 12; // Y
        secondChar[25] = 10; // Z

        // 居留證第二碼英文字母對應值陣列
        int[] idSecond = new int[26];
        // Per-letter values for the second character of the second format. Only A to D can reach
        // it, because the regex limits that character.
        idSecond[0] = 0; // A
        idSecond[1] = 8; // B
        idSecond[2] = 6; // C
        idSecond[3] = 4; // D
        idSecond[4] = 2; // E
        idSecond[5] = 0; // F
        idSecond[6] = 8; // G
        idSecond[7] = 6; // H
        idSecond[8] = 2; // I
        idSecond[9] = 4; // J
        idSecond[10] = 2; // K
        idSecond[11] = 0; // L
        idSecond[12] = 8; // M
        idSecond[13] = 6; // N
        idSecond[14] = 0; // O
        idSecond[15] = 4; // P
        idSecond[16] = 2; // Q
        idSecond[17] = 0; // R
        idSecond[18] = 8; // S
        idSecond[19] = 6; // T
        idSecond[20] = 4; // U
        idSecond[21] = 2; // V
        idSecond[22] = 6; // W
        idSecond[23] = 0; // X
        idSecond[24] = 8; // Y
        idSecond[25] = 4; // Z
        // idNumber轉成大寫
        idNumber = idNumber.toUpperCase();
        // 把字串轉成字元陣列
        char[] idNumberChars = idNumber.toCharArray();

        // 宣告儲存號碼的整數陣列
        int[] newIdNumber = new int[9];
        int intTotal;
        int checkBit;
        /*
         * 身分證規則
         * 第一碼應為A-Z
         * 第二碼為1-2或8-9
         * 後8碼為0-9
         */
        if (idNumber.matches("[A-Z]{1}[1-2,8-9]{1}[0-9]{8}")) {
            // 取得目前轉換後號碼，並乘上前置應乘值
            intTotal = idFirst[Arrays.binarySearch(idChar, idNumberChars[0])];
            // Digit i, for positions 1 to 8, is weighted 9 - i, which gives weights 8 down to 1.
            // For "A123456789", A adds 1 and the digits add 8+14+18+20+20+18+14+8 = 120, so the
            // total is 121.
            for (int i = 1; i < 9; i++) {
                newIdNumber[i] = Character.digit(idNumberChars[i], 10);
                intTotal += newIdNumber[i] * (9 - i);
            }
            // 取得加總後的檢查碼
            checkBit = 10 - intTotal % 10;
            if (checkBit == 10) {
                checkBit = 0;
            }
            // 與真實檢查碼比較，相同回傳true
            return checkBit == Character.digit(idNumberChars[9], 10);
        }
        /*
         * 居留證規則
         * 第一碼應為A-Z
         * 第二碼為A-D
         * 後8碼為0-9
         */
        else if (idNumber.matches("[A-Z]{1}[A-D]{1}[0-9]{8}")) {
            // The second format starts from the two letter values added together, then weights
            // digits 2 to 8 with 7 down to 1. The check-digit step and the comparison with the
            // tenth character are the same as in the first format.
            intTotal = secondChar[Arrays.binarySearch(idChar, idNumberChars[0])] + idSecond[Arrays.binarySearch(idChar, idNumberChars[1])];
            for (int i = 2; i < 9; i++) {
                newIdNumber[i] = Character.digit(idNumberChars[i], 10);
                intTotal += newIdNumber[i] * (9 - i);
            }
            // 取得加總後的檢查碼
            checkBit = 10 - intTotal % 10;
            if (checkBit == 10) {
                checkBit = 0;
            }
            // 與真實檢查碼比較，相同回傳true
            return checkBit == Character.digit(idNumberChars[9], 10);
        } else if (idNumber.matches("[0-9]{8}")) { // 統編驗證
            // Exactly eight digits are handed to InputValidator.isValidChecksum8 for their own
            // checksum rule.
            return InputValidator.isValidChecksum8(idNumber);
        }
        return false;
    }

    /**
     * Shows the error and moves focus to the field. The watcher clears the error after any later
     * edit, including one that empties the field.
     */
    public void showInputError(TextInputLayout layout, String tips) {
        layout.setError(tips);
        layout.getEditText().setFocusable(true);
        layout.getEditText().setFocusableInTouchMode(true);
        layout.getEditText().requestFocus();
        EditText et = layout.getEditText();
        if (et != null) {
            et.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (layout.getError() != null) {
                        layout.setError(null);
                    }
                }
            });
        }
    }

    /**
     * Unlike showInputError, the error is cleared only once the field has text. The clearing and
     * the removal of the watcher are posted to run after the current text change, so the listener
     * list is not changed while it is being walked, and the watcher detaches itself after one use.
     */
    public void showInputErrorWithFocus(TextInputLayout layout, String tips) {
        layout.setError(tips);
        layout.getEditText().setFocusable(true);
        layout.getEditText().setFocusableInTouchMode(true);
        layout.getEditText().requestFocus();
        final EditText editText = layout.getEditText();
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    if (s.length() > 0) {
                        editText.post(() -> {
                            // 確保 Layout 存在錯誤狀態才清除
                            if (layout.getError() != null) {
                                layout.setError(null);
                                editText.removeTextChangedListener(this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Concatenating onto "" turns the int version code into a string. If the package lookup fails,
     * the result is "".
     */
    public String getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = "";
        try {
            packageName += manager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Returns "" if the package lookup fails. Otherwise it returns the versionName as given by the
     * package manager.
     */
    public String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = "";
        try {
            packageName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public String getAppPackageName(Context context) {
        PackageManager manager = context.getPackageManager();
        String packageName = "";
        try {
            packageName += manager.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Orders the list held by ExtendedDataHolder using a saved order. Entries named in the saved
     * JSON array come first, in saved order, and every remaining entry is then appended in its
     * original order. For example, a list A, B, C with saved order C, A gives C, A, B. The held
     * list must not be null, because the final loop runs outside the try block.
     */
    public ArrayList getSortedElectricList(Activity activity) {
        ArrayList electricList = (ArrayList) ExtendedDataHolder
                .getInstance(activity)
                .getExtra("electricList", activity);
        ArrayList result = new ArrayList();
        try {
            String data = "";
            // The raw preference string carries its own encryption marker. It is read through the
            // plain path because sortElectricList is not one of the two token keys.
            String encrypted = getStringPreference("sortElectricList", activity);

            if (encrypted != null && !"".equals(encrypted)) {
                if (encrypted.contains("@")) {
                    data = AndroidAesUtil.decryptLocal(activity, encrypted);
                } else {
                    if (encrypted.contains("#")) {
                        data = AndroidSecureUtil.decryptLocalData(activity, encrypted);
                    } else {
                        data = "";
                    }
                }
                // A stored value with neither marker leaves data empty, so the JSONArray
                // constructor throws, the catch absorbs it, and the result keeps the original
                // order.
                JSONArray responseArr = new JSONArray(data);
                for (int i = 0; i < responseArr.length(); i++) {
                    JSONObject json = responseArr.getJSONObject(i);
                    String lang = json.getString("electricNumber");
                    for (int j = 0; j < electricList.size(); j++) {
                        Map map = (Map) electricList.get(j);
                        String original = map
                                .get("electricNumber")
                                .toString();
                        if (lang.equals(original)) {
                            result.add(map);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        for (int i = 0; i < electricList.size(); i++) {
            Map map = (Map) electricList.get(i);
            // Membership uses Map.equals, so a map already placed by the saved order is not added
            // twice. A map equal in content to one already added is skipped as well.
            if (result.contains(map) == false) {
                result.add(map);
                map.toString();
            }
        }
        result.size();
        electricList.size();
        return result;
    }

    /**
     * Returns the link of the first map whose id equals the argument, or "" when nothing matches.
     * A missing list or a null id throws inside the try and also ends with "".
     */
    public String getWebLink(Activity mActivity, String id) {
        String link = "";
        ArrayList list = (ArrayList) ExtendedDataHolder
                .getInstance(mActivity)
                .getExtra("webLinkList", mActivity);
        try {
            for (int i = 0; i < list.size(); i++) {
                Map map = (Map) list.get(i);
                String original = map
                        .get("id")
                        .toString();
                if (id.equals(original)) {
                    link = map
                            .get("link")
                            .toString();
                    break;
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return link;
    }

    /**
     * Maps status codes to display labels. "0" and any unknown code give "". The argument must not
     * be null, because a switch on a null String throws.
     */
    public String getMemberStatusText(String status) {
        String result = "";
        switch (status) {
            case "1":
                result = "已認證";
                break;
            case "9":
                result = "被授權";
                break;
            case "-1":
                result = "已過戶";
                break;
            case "0":
            default:
                result = "";
                break;

        }
        return result;
    }

    /**
     * Posts the stored access token to oauth/check_token. The response decides whether to refresh
     * the token, and a failed refresh ends in the forced-logout dialog. A healthy token, or a
     * refresh that returns "1", ends with the getMemberData broadcast.
     */
    public void checkTokenExpiry(final Activity activity) {
        getStringPreference("access_token", activity);
        getStringPreference("refresh_token", activity);
        Object object = new HashMap();
        ((Map) object).put("token",
                "" + getStringPreference("access_token", activity));
        new RequestTask()
                .execute(
                        "POST",
                        "oauth/check_token",
                        "",
                        (Map) object,
                        getApplicationContext(),
                        new RequestTaskHandler() {
                            public void onPostExecute(Map response) {
                                // Defaults to 24 hours, so a response with no exp and no error
                                // skips the refresh and broadcasts directly.
                                long tar = 24;
                                if (((Map) response).containsKey("exp")) {

                                    // exp is in seconds and is converted to milliseconds so it can
                                    // be compared with currentTimeMillis.
                                    long exp =
                                            Long.parseLong(
                                                    String.valueOf(
                                                            ((Map) response).get("exp")))
                                                    * 1000L;

                                    Date date = new Date(exp);
                                    getTag();
                                    date.toString();
                                    long now = System.currentTimeMillis();
                                    // Whole hours left, truncated by integer division. An expiry
                                    // 5400 seconds away gives 5,400,000 / 1000 / 3600 = 1, which
                                    // is below 2 and triggers a refresh. A token that has already
                                    // expired gives zero or less.
                                    tar = (exp - now) / 1000 / 3600;
                                    getTag();
                                }
                                getTag();
                                // A refresh is attempted when the server reports an error or when
                                // fewer than two whole hours remain.
                                if (((Map) response).containsKey("error") || tar < 2L) {
                                    getTag();
                                    if (!"1"
                                            .equals(OauthTool.doRefreshToken(activity))) {
                                        getTag();
                                        new AlertDialog.Builder(activity)
                                                .setCancelable(false)
                                                .setMessage("您已被登出，請重新登入")
                                                .setPositiveButton(
                                                        getResources()
                                                                .getString(R.string.dialog_btn_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog, int button) {
                                                                if (getResources().getBoolean(R.bool.isV3)) {
                                                                    startActivity(
                                                                            new Intent(activity, LoginV3Activity.class)
                                                                                    .setFlags(
                                                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                                                                    | Intent.FLAG_ACTIVITY_NEW_TASK));
                                                                    activity.finish();
                                                                } else {
                                                                    startActivity(
                                                                            new Intent(activity, LoginV3Activity.class)
                                                                                    .setFlags(
                                                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                                                                    | Intent.FLAG_ACTIVITY_NEW_TASK));
                                                                    activity.finish();
                                                                }
                                                            }
                                                        })
                                                .show();
                                    } else {
                                        Intent intent = new Intent("getMemberData");
                                        sendBroadcast(intent);
                                        getTag();
                                    }
                                } else {
                                    Intent intent = new Intent("getMemberData");
                                    sendBroadcast(intent);
                                    getTag();
                                }
                            }

                            // A token-expired reply (-9900) is ignored, so no dialog and no
                            // broadcast follow it.
                            public void loginTimeOut(Map response) {
                            }
                        });
    }

    /**
     * For length 10, startIndex is 5 and endIndex is 2 + 5 = 7, so characters 2 to 6 are masked
     * and "abcdefghij" becomes "ab*****hij". String.replace replaces every occurrence of that
     * middle text, so "1111" becomes "****". A one-character string gives an empty middle and is
     * returned unchanged. A null input throws inside the try and is returned as null.
     */
    public String maskMiddle(String s) {
        try {
            if (s.length() > 0) {
                int startIndex = s.length() / 2;
                int endIndex = ((s.length() - startIndex) / 2) + startIndex;
                String mid = s.substring(((s.length() - startIndex) / 2), endIndex);
                StringBuffer tv_buffer = new StringBuffer();
                for (int i1 = 0; i1 < mid.length(); i1++) {
                    tv_buffer.append("*");
                }
                String as = tv_buffer.toString();
                s = s.replace(mid, as);
            }
            return s;
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return s;
    }

    /**
     * FLAG_SECURE keeps the window content out of screenshots and screen recordings and off
     * non-secure displays.
     */
    public void setSecureFlag(Activity activity) {
        activity
                .getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
    }

    public void onPlaceholderAlert(Activity activty, String functionName) {

    }

    /**
     * Masking is on unless the isMaskValue preference is exactly "N", so a missing preference also
     * masks. Characters at even 1-based positions are replaced, so "12345" is shown as "1*3*5".
     */
    public void maskTextView(TextView textView) {
        String text = textView.getText().toString();
        try {
            if (!"N"
                    .equals(
                            getStringPreference(
                                    "isMaskValue", this))) {// 未關閉遮罩時，將偶數位字元以*取代
                StringBuffer tv_buffer = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    String ts = text.substring(i, i + 1);
                    if (i < text.length()) {
                        if ((i + 1) % 2 == 0) {
                            tv_buffer.append("*");
                        } else {
                            tv_buffer.append(ts);
                        }
                    }
                }
                textView.setText(tv_buffer.toString());
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    public void maskTextViewValue(TextView textView) {
        maskTextView(textView);
    }

    /**
     * Uses the same middle window as maskMiddle: offset (length - half) / 2 and a width of half. A
     * 10-character text has characters 2 to 6 replaced, and every other occurrence of that
     * substring is replaced too. The same isMaskValue switch applies.
     */
    public void maskMiddleTextView(TextView textView) {
        String text = textView.getText().toString();
        try {
            if (!"N".equals(getStringPreference("isMaskValue", this)) && text.length() > 0) {
                int startIndex = text.length() / 2;
                int offset = (text.length() - startIndex) / 2;
                String mid = text.substring(offset, startIndex + offset);
                StringBuffer tv_buffer = new StringBuffer();
                for (int i = 0; i < mid.length(); i++) {
                    tv_buffer.append("*");
                }
                textView.setText(text.replace(mid, tv_buffer.toString()));
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * The callback receives the response on every path: a code other than 10000, success, a parse
     * exception, and loginTimeOut. The integrity token is stored encrypted only when code is 10000.
     */
    public void verifyIntegrity(
            final Context context, String responseText, final SuccessCallback callback) {
        Object object = new HashMap();
        new RequestTask()
                .execute(
                        "POST",
                        "homeAnnouncement/integrity/verify",
                        responseText,
                        (Map) object,
                        getApplicationContext(),
                        new RequestTaskHandler() {
                            public void onPostExecute(Map response) {
                                try {
                                    // A missing or non-Integer code throws here, and the catch
                                    // still hands the response to the callback.
                                    int code = (Integer) response.get("code");
                                    if (code != 10000) {
                                        if (callback != null) {
                                            callback.onSuccess(response);
                                        }
                                    } else {
                                        Map data = (Map) response.get("data");
                                        // Concatenation with "" turns a missing integrityToken
                                        // into the text "null", which is then stored.
                                        String verdict = "" + data.get("integrityToken");
                                        saveEncryptedPreference(
                                                "integrityToken",
                                                "" + verdict,
                                                context,
                                                true);
                                        if (callback != null) {
                                            callback.onSuccess(response);
                                        }
                                    }
                                } catch (Exception e) {
                                    getTag();
                                    Log.getStackTraceString(e);
                                    if (callback != null) {
                                        callback.onSuccess(response);
                                    }
                                }
                            }

                            public void loginTimeOut(Map response) {
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            }
                        },
                        "deviceId");
    }

    /**
     * Parses the cached response stored under applyCase/note, converts it with RequestTask.toMap,
     * and returns the first entry in data whose tpCode equals the argument. A missing preference,
     * bad JSON or a missing list throws inside the try and returns null. The stored tpCode must be
     * a String to match.
     */
    public Map findNoteByCode(String tpCode, Context context) {
        try {
            String responseText = getStringPreference("applyCase/note", context);

            JSONObject json = new JSONObject(responseText);
            Map response = RequestTask.toMap(json, context);
            ArrayList data = (ArrayList) response.get("data");
            data.size();
            for (Object o : data) {
                Map map = (Map) o;
                if (tpCode.equals(map.get("tpCode"))) {
                    return map;
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return null;
    }

    // 處理截圖事件（Uri指向新加入的媒體資料）
    public final void processScreenshotUriByDate(Uri uri) {
        Cursor cursor = null;
        try {
            // 查詢資料庫，取得最新加入媒體的檔案資訊
            cursor = this.getContentResolver().query(uri,
                    dateProjection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " desc" + " limit 1"
            );
            // The resolver may return null, for example when the provider is unavailable, and then
            // there is nothing to check.
            if (cursor == null) return;

            if (cursor.moveToFirst()) {
                // 取得欄位索引
                int columnDataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                String filePath = cursor.getString(columnDataIndex); // 檔案路徑
                long dateTaken = cursor.getLong(columnIndex); // 拍攝時間（毫秒）

                // 檢查是否為螢幕截圖
                showScreenshotAlert(filePath, dateTaken);
            }
        } catch (Exception e) {
            e.printStackTrace(); // 記錄錯誤
            e.toString();
        } finally {
            // Closes the cursor on every exit path, including the early return after moveToFirst
            // finds no row.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close(); // 關閉 Cursor
            }
        }
    }

    // 處理截圖事件（Android 10 或更高時，指向新加入的媒體資料）
    public final void processScreenshotUriByName(Uri uri) {
        // This path matches on DISPLAY_NAME alone, so unlike the date path a keyword in a folder
        // name does not count.
        Cursor cursor = null;
        try {
            // There is no selection, and rows are sorted newest first, so moveToFirst below reads
            // the most recently added image.
            cursor = this.getContentResolver().query(uri, // 使用傳入的 URI
                    nameProjection,  // 定義要查詢的欄位
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC"  // 依加入時間由新到舊排序
            );
            if (cursor == null) return;

            if (cursor.moveToFirst()) {
                // 取得欄位索引
                int columnNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int columnPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);

                String displayName = cursor.getString(columnNameIndex); // 檔案名稱
                long dateTaken = cursor.getLong(columnPathIndex);

                // 檢查是否為螢幕截圖
                showScreenshotAlert(displayName, dateTaken);
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close(); // 關閉 Cursor
            }
        }
    }

    // 判斷截圖事件，若成立則提示截圖通知
    public final void showScreenshotAlert(String fileName, long dateTaken) {
        // 檢查是否為螢幕截圖且尚未顯示提示
        if (isScreenshotName(fileName, dateTaken)
                && activityContext != null && isScreenshotDialogShown == false) {
            if (((Activity) activityContext).isFinishing()) {
                return;
            }
            Dialog mProgressDialog = new AlertDialog.Builder(activityContext, R.style.errorDialog_v2).create();
            mProgressDialog.setCancelable(false);
            // The dialog is shown before its window content is replaced, because the window's view
            // is only set up once show has run.
            mProgressDialog.show();
            // The R.bool.isV3 resource chooses between the v3 and older error layout. Both must
            // provide msg_textView and ok_btn.
            View view = ((Activity) activityContext).getLayoutInflater().inflate(getResources().getBoolean(R.bool.isV3) ? R.layout.layout_new_error_dialog_v3 : R.layout.layout_new_error_dialog, null);
            mProgressDialog.getWindow().setContentView(view);
            TextView tv = view.findViewById(R.id.msg_textView);
            tv.setText(getResources().getString(R.string.screenshot_alert_message));
            LinearLayout ok_btn = view.findViewById(R.id.ok_btn);

            ok_btn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            mProgressDialog.dismiss();
                            isScreenshotDialogShown = false;
                        }
                    });
            // Set after show, so every later change seen by the observers is ignored until the OK
            // listener resets it.
            isScreenshotDialogShown = true;
        }
    }

    /**
     * The context must be an Activity, because it is cast without a check. Pressing OK removes the
     * setting preferences and starts LoginV3Activity with NEW_TASK and CLEAR_TASK, which replaces
     * the current task.
     */
    public void showLogoutDialog(Context context, String message) {
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        Dialog mProgressDialog = new AlertDialog.Builder(context, R.style.errorDialog_v2).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        View view = activity.getLayoutInflater().inflate(getResources().getBoolean(R.bool.isV3) ? R.layout.layout_new_error_dialog_v3 : R.layout.layout_new_error_dialog, null);
        mProgressDialog.getWindow().setContentView(view);
        TextView tv = view.findViewById(R.id.msg_textView);
        tv.setText(message);
        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);

        ok_btn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mProgressDialog.dismiss();
                        clearSettingParams(context);
                        startActivity(new Intent(context, LoginV3Activity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
    }

    /**
     * The single file name used by every preference helper here. Changing it makes all previously
     * stored values, including tokens and the device id, unreachable.
     */
    public String getPreferenceName() {
        return "com.renratix.mobilecounter.android.app";
    }

    /**
     * Sends the log text, device type and app version to common/tempLog without waiting for the
     * result. getVersionName already handles a failed lookup, and the surrounding try covers
     * anything else.
     */
    public void sendCommonLog(final Activity activity, String logContent) {
        Object object = new HashMap();
        ((Map) object).put("logContent", logContent);
        ((Map) object).put("deviceType", "android");
        try {
            ((Map) object).put("appVersion", getVersionName(activity));
        } catch (Exception ignore) {
        }
        new RequestTask()
                .execute(
                        "POST",
                        "common/tempLog",
                        "",
                        (Map) object,
                        activity.getApplicationContext(),
                        new RequestTaskHandler() {
                            public void onPostExecute(Map response) {
                                try {
                                    int code = (Integer) response.get("code");
                                } catch (Exception ignore) {
                                }
                            }

                            public void loginTimeOut(Map response) {
                            }
                        });
    }

    /**
     * Same request as sendCommonLog, with a phone number added, and it accepts any Context rather
     * than an Activity.
     */
    public void sendCommonLogWithPhone(
            final Context activity, String logContent, String phoneNo) {
        Object object = new HashMap();
        ((Map) object).put("logContent", logContent);
        ((Map) object).put("phoneNo", phoneNo);
        ((Map) object).put("deviceType", "android");
        try {
            ((Map) object).put("appVersion", getVersionName(activity));
        } catch (Exception ignore) {
        }
        new RequestTask()
                .execute(
                        "POST",
                        "common/tempLog",
                        "",
                        (Map) object,
                        activity.getApplicationContext(),
                        new RequestTaskHandler() {
                            public void onPostExecute(Map response) {
                                try {
                                    int code = (Integer) response.get("code");
                                } catch (Exception ignore) {
                                }
                            }

                            public void loginTimeOut(Map response) {
                            }
                        });
    }

    /**
     * Same body as sendCommonLogWithPhone, but posted to the homeAnnouncement/tempLog endpoint.
     */
    public void sendHomeAnnouncementLog(
            final Activity activity, String logContent, String phoneNo) {
        Object object = new HashMap();
        ((Map) object).put("logContent", logContent);
        ((Map) object).put("phoneNo", phoneNo);
        ((Map) object).put("deviceType", "android");
        try {
            ((Map) object).put("appVersion", getVersionName(activity));
        } catch (Exception ignore) {
        }
        new RequestTask()
                .execute(
                        "POST",
                        "homeAnnouncement/tempLog",
                        "",
                        (Map) object,
                        activity.getApplicationContext(),
                        new RequestTaskHandler() {
                            public void onPostExecute(Map response) {
                                try {
                                    int code = (Integer) response.get("code");
                                } catch (Exception ignore) {
                                }
                            }

                            public void loginTimeOut(Map response) {
                            }
                        });
    }

    /**
     * The userId argument only decides whether user_id is added. The hashed value comes from the
     * decrypted mmMyKey preference, not from userId, and a null userId still counts as present.
     */
    public void logFunctionEvent(Context context, String userId, String funcType, String funcName) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        if (!"".equals(userId)) {
            try {
                bundle.putString("user_id", IdHasher.hash(getEncryptedPreference("mmMyKey", context, true)));
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
        bundle.putString("func_type", funcType);
        bundle.putString("func_name", funcName);
        analytics.logEvent("app_func", bundle);
    }

    /**
     * Copies every non-null parameter as a string. Keys must be Strings because of the cast, and a
     * parameter named apiName overwrites the apiName set above. send_time is added last, so a
     * parameter with that name is replaced.
     */
    public void logApiEvent(Context context, String eventName, String apiName, Map params, String extra) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Objects.toString(params);
        Bundle bundle = new Bundle();
        bundle.putString("apiName", apiName);
        bundle.putString("apiName", apiName);
        for (String key : (Set<String>) params.keySet()) {
            if (params.get(key) != null) {
                bundle.putString(key, params.get(key).toString());
            }
        }
        bundle.putString("send_time", InputValidator.formatTaipeiTime("yyyy/MM/dd HH:mm:ss"));
        bundle.toString();
        analytics.logEvent(eventName, bundle);
    }

    public void logLongString(String tag, String message) {
        // 以 2048 字元為單位切段
        final int chunkLen = 2048;
        String data = message;
        int chunkCount = data.length() / chunkLen; // integer division
        for (int i = 0; i <= chunkCount; i++) {
            int max = chunkLen * (i + 1);
            if (max > data.length()) {
                max = data.length();
            }
            data.substring(chunkLen * i, max);
        }
    }

    /**
     * finish only schedules each activity's teardown, so the list is cleared before those
     * activities are actually destroyed.
     */
    public void finishAllActivitiesV() {
        for (Object activity : finishableActivitiesV) {
            ((Activity) activity).finish();
        }
        finishableActivitiesV.clear();
    }

    public void finishAllActivitiesW() {
        for (Object activity : finishableActivitiesW) {
            ((Activity) activity).finish();
        }
        finishableActivitiesW.clear();
    }

    public void finishMainActivities() {
        for (Object activity : mainActivities) {
            ((Activity) activity).finish();
        }
        mainActivities.clear();
    }

    public void finishDialogActivities() {
        for (Object activity : dialogActivities) {
            ((Activity) activity).finish();
        }
        dialogActivities.clear();
    }

    public void clearTppipActivity() {
        for (Object activity : activityStackZ) {
            ((Activity) activity).finish();
        }
        activityStackZ.clear();
    }

    /**
     * Returns the value under key as a string, or defaultValue when the map or the value is null.
     */
    public static String getMapString(Map map, String key, String defaultValue) {
        if (map == null || map.get(key) == null) {
            return defaultValue;
        }
        return map.get(key).toString();
    }

    /**
     * Removes each key named in the clear_setting_param array, committing after every removal.
     */
    public void clearSettingParams(Context context) {
        String[] mid = getResources().getStringArray(R.array.clear_setting_param);
        for (String str : mid) {
            removePreference(str, context);
        }
    }

    /**
     * Same as clearSettingParams but driven by the clear_all_param array.
     */
    public void clearAllParams(Context context) {
        String[] mid = getResources().getStringArray(R.array.clear_all_param);
        for (String str : mid) {
            removePreference(str, context);
        }
    }

    /**
     * The context must be an Activity. Nothing is shown if it is finishing, and the OK button only
     * dismisses the dialog.
     */
    public void showSimpleErrorDialog(Context context, String message) {
        if (((Activity) context).isFinishing()) {
            return;
        }
        final Dialog mProgressDialog =
                new Dialog(context, R.style.errorDialog_v2);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setContentView(R.layout.layout_new_error_dialog_v3);
        TextView tritleView = mProgressDialog.findViewById(R.id.msg_textView);
        tritleView.setText(message);

        LinearLayout ok_btn = mProgressDialog.findViewById(R.id.ok_btn);

        ok_btn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mProgressDialog.dismiss();
                    }
                });
        mProgressDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mProgressDialog.show();
    }

    /**
     * Static, so it needs no application instance. When isExit is true, OK also calls
     * finishAndRemoveTask, which closes the activity and removes its task from recents.
     */
    public static void showErrorDialog(Activity activity, String message, boolean isExit) {
        final Dialog mProgressDialog =
                new Dialog(activity, R.style.errorDialog_v2);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setContentView(R.layout.layout_new_error_dialog_v3);
        TextView tritleView = mProgressDialog.findViewById(R.id.msg_textView);
        tritleView.setText(message);

        // 訊息含客服信箱時，將信箱設為可點擊連結
        if (message.contains("service@helpdesk.example")) {
            tritleView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            tritleView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        LinearLayout ok_btn = mProgressDialog.findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mProgressDialog.dismiss();
                        if (isExit) activity.finishAndRemoveTask();
                    }
                });
        mProgressDialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mProgressDialog.show();
    }

    /**
     * The output has the QR bitmap's size and config. The mask is scaled to one fifth of each side
     * and centred, so on a 500 by 500 code it becomes 100 by 100 drawn at (200, 200).
     */
    public Bitmap overlayBitmap(Bitmap bitmap_mask, Bitmap bitmap_qr) {
        Bitmap bmpOverlay = Bitmap.createBitmap(bitmap_qr.getWidth(), bitmap_qr.getHeight(), bitmap_qr.getConfig());

        Canvas canvas = new Canvas(bmpOverlay);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.drawBitmap(bitmap_qr, new Matrix(), null);
        bitmap_mask = Bitmap.createScaledBitmap(bitmap_mask, width / 5, height / 5, true);
        canvas.drawBitmap(bitmap_mask, (width - bitmap_mask.getWidth()) / 2, (height - bitmap_mask.getHeight()) / 2, null);
        return bmpOverlay;
    }

    // 依螢幕尺寸縮放大小，建立QRcode圖片
    public Bitmap createScaledQrCode(String data, int scale, double screen) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
            Map hintsMap = new EnumMap<>(EncodeHintType.class);
            hintsMap.put(EncodeHintType.CHARACTER_SET, "UTF8");
            hintsMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // Generate the BitMatrix containing the QR Code pattern
            final float ratio = screen > 7.0 ? 0.4f : 0.6f;
            final int newScale = (int) (scale * ratio);
            BitMatrix bitMatrix = qrCodeWriter.encode(data, BarcodeFormat.QR_CODE, newScale, newScale, hintsMap);
            return toBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 將 BitMatrix 逐點轉為黑白 Bitmap
    public static Bitmap toBitmap(BitMatrix bitMatrix) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // 建立指定格式與大小之條碼圖片
    public Bitmap createQrCodeBitmap(String data, BarcodeFormat format, final int width, final int height) {
        Bitmap bitmap;
        int[] pixels;
        if (data.length() == 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        try {
            BitMatrix bitMatrix = new MultiFormatWriter().encode(data, format, width, height,
                    format == BarcodeFormat.QR_CODE ? hints : null);
            int bitMatrixWidth = bitMatrix.getWidth();
            int bitMatrixHeight = bitMatrix.getHeight();
            pixels = new int[bitMatrixWidth * bitMatrixHeight];
            for (int y = 0; y < bitMatrixHeight; y++) {
                int offset = y * bitMatrixWidth;
                for (int x = 0; x < bitMatrixWidth; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            //建立Bitmap
            bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 監聽媒體資料庫變動，用以偵測截圖
    public class ScreenshotObserver extends ContentObserver {
        public Uri uri;

        public ScreenshotObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // API 29 and later use the display-name query, and older versions use the
            // path-and-date query on the same URI.
            if (Build.VERSION.SDK_INT >= 29) {
                processScreenshotUriByName(uri);
            } else {
                processScreenshotUriByDate(uri);
            }
        }
    }
}
