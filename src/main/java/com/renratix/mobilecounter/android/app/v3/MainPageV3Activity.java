/*
 * Runs the home screen. onCreate loads the member record with a POST to member/getData, handled by
 * MemberDataCallback. On the first success, that callback calls routeAfterLogin, which wires the
 * bottom buttons, asks for camera access, sends the user to an update, message or reward screen
 * based on the launch extras, and fetches cover images. initViews then shows either the first-run
 * banner pager (through checkUserExists) or HomeFragment, followed by the chained biometric-login
 * and screenshot prompts. The point-zone buttons go through fetchMaintainNotice or
 * fetchPointStoreNotice, whose maintenance dialogs either block the user or continue to the reward
 * screens. globalVariable27, loadingDialog and parentBundle are set in onCreate and shared by the
 * request callbacks.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.skyfishjy.library.RippleBackground;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import unnamed.HomeFragment;
import unnamed.IdHasher;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.security.SecurityUtil;

/**
 * onClick below is the click listener for each view registered with this, and it dispatches on the
 * view id. Member-data refresh broadcasts arrive through the inner MemberDataReceiver.
 */
public class MainPageV3Activity
        extends BaseActivity
        implements View.OnClickListener {
    public static final String TAG = MainPageV3Activity.class.getSimpleName();
    /**
     * Set by the first back press on HomeFragment and cleared by a runnable 2000 ms later. A
     * second press while it is true ends the process.
     */
    public boolean backPressedOnce = false;
    /**
     * Set in onRequestPermissionsResult, so the onResume that follows the system permission dialog
     * skips fetchUnreadCount once and then clears it.
     */
    public boolean permissionRequested = false;
    /**
     * The filter matches only the getMemberData action. The receiver is registered on each
     * onResume and unregistered in onDestroy.
     */
    public IntentFilter memberDataReceiverFilter = null;
    public MemberDataReceiver memberDataReceiver = null;
    /**
     * Both are re-read in showHomeFragment and onBackPressed. Each showHomeFragment call uses a
     * fresh transaction once.
     */
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    /**
     * The application object, cast from getApplicationContext in onCreate. Preferences, dialogs,
     * analytics events and server logging all go through it, and MemberDataCallback reaches it
     * through this field.
     */
    public GlobalVariable globalVariable27;
    /**
     * Created in onCreate and shared. fetchMemberData, fetchQaDetail, checkUserExists and each
     * banner page show it, and their callbacks or Glide listeners dismiss it.
     */
    public Dialog loadingDialog;
    /**
     * Extras of the launching intent, or null when it had none. routeAfterLogin and onResume read
     * it, and onNewIntent does not replace it.
     */
    public Bundle parentBundle;

    /**
     * Found in onCreate before fetchMemberData, because initViews (reached from the member-data
     * callback) sets its listener without looking it up again. fetchUnreadCount swaps its bell
     * image.
     */
    public ImageView msgBtn;
    public LinearLayout caseBtn;
    public LinearLayout infoBtn;
    public LinearLayout moreBtn;
    public LinearLayout memberBtn;
    public ImageButton circleMenuBtn;
    /**
     * Cached container fragment. onClick and onBackPressed refresh it before use, while
     * refreshHomeFragment reads whatever value it last held.
     */
    public Fragment currentFragment;
    public ImageView alertBtn;
    /**
     * Lets onResume skip the token check on the resume that immediately follows a login launch.
     */
    public boolean firstResume = true;
    /**
     * 3600. onResume compares the stored expires_in value against it to choose between
     * checkTokenAndLogin and checkTokenExpiry.
     */
    public int expiresInLimit = 60 * 60;

    /**
     * Holds the first-run banner pager and start button. checkUserExists shows it and the start
     * button hides it.
     */
    public RelativeLayout taLayoutZone;
    public CustomViewPager viewPager;
    public FrameLayout startBtn;
    /**
     * Drawable resource ids stored as Integer and refilled by loadBannerImages. setupBannerPager
     * casts each element back to Integer for Glide.
     */
    public ArrayList newBannerImages = new ArrayList();
    public ArrayList oldBannerImages = new ArrayList();
    /**
     * pointZone1 and pointZone2 swap visibility through the listeners in initPointZones.
     * pointZone12 is shown or hidden by orientation when isTppipNewApi is false, and pointZone3
     * replaces it when that flag is true.
     */
    public RelativeLayout pointZone1;
    public LinearLayout pointZone2;
    public LinearLayout pointZone12;
    public LinearLayout pointZone3;
    public ImageView pointZone3Btn1;
    public ImageView pointZone3Btn2;
    /**
     * Recomputed in each showAnnouncementDialog call. It gates the analytics events for the survey
     * cover image.
     */
    public boolean hasUiuxSurvey = false;
    /**
     * Prefix for per-image read flags. updateImageCoverKey rebuilds it with the hashed user id,
     * and showAnnouncementDialog appends "-" plus the image id, so hash h1 and id 7 give
     * ImageCover-Read-h1-7.
     */
    public String imageCoverReadKey = "ImageCover-Read";
    /**
     * Used by MemberDataCallback to allow one integrity retry after code 4001. That callback
     * resets it to 0 on its error paths.
     */
    public int retryCount = 0;

    public static String getTag() {
        return TAG;
    }

    /**
     * Called by MemberDataCallback after a non-initial member-data load. It does nothing unless
     * the cached currentFragment is a HomeFragment.
     */
    public void refreshHomeFragment() {
        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).reload();
        }
    }

    /**
     * Runs once the first member/getData call succeeds. initViews goes first so the bottom buttons
     * work. The camera is then requested unless isCameraAlert records an acknowledged denial.
     * After that, at most one of three routes is taken: the update dialog, the message screen for
     * a pid extra, or the reward screen for a listed type code. fetchImageCover runs after
     * whichever route was taken.
     */
    public final void routeAfterLogin(boolean goToUpdate) {
        initViews();
        // 檢查相機權限
        if (!globalVariable27.getBooleanPreference("isCameraAlert", this))
            requestCameraPermission();

        // The update dialog takes precedence: any pid or type extras are not acted on in this
        // call.
        if (goToUpdate) {
            final AlertDialog dlg = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            // Not cancelable, so only the OK button closes it, and that button then opens the
            // member edit screen.
            dlg.setCancelable(false);
            dlg.show();
            final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dlg.getWindow().setContentView(dialogV);
            TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
            msg_textView.setText("攸關使用功能，建議請您更新會員相關資料。");

            LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    // Stores N after the user accepts. MemberDataCallback writes the flag again
                    // from the server on the next initial load.
                    globalVariable27.savePreference("goToUpdate", "N", MainPageV3Activity.this);
                    getTag();
                    globalVariable27.getStringPreference("goToUpdate", MainPageV3Activity.this);
                    Intent intent = new Intent(MainPageV3Activity.this, MemberEditAccountV3Activity.class);
                    startActivity(intent);
                }
            });
            dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else if (parentBundle != null && parentBundle.containsKey("pid")) {
            String pid = parentBundle.getString("pid");
            Intent it = new Intent(this, MsgV3Activity.class);
            it.putExtra("pid", parentBundle.getString("pid"));
            startActivity(it);
        } else {
            if (parentBundle != null && parentBundle.containsKey("type")) {
                String type = this.parentBundle.getString("type");
                // Only these six type codes open RewardPointActivity, and other values are
                // ignored. onNewIntent checks the same list, so the two must stay in step.
                if ("1001".equals(type) || "1002".equals(type) || "1003".equals(type) || "1004".equals(type) || "1011".equals(type) || "1021".equals(type)) {
                    Intent it = new Intent(this, RewardPointActivity.class).putExtra("type", this.parentBundle.getString("type"));
                    startActivity(it);
                }
            }
        }
        // Cover images are fetched on every route, including when the update dialog or another
        // screen was just opened.
        fetchImageCover();
    }

    /**
     * GETs the cover-image list without an access token and passes code 1 data to
     * showAnnouncementDialog. Other codes and any exception are only reported through the server
     * logging helpers with a fixed phone argument, and the user sees nothing.
     */
    public final void fetchImageCover() {
        Map param = new HashMap();
        new RequestTask().execute("GET", "homeAnnouncement/cdn/imageCover", "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    // The cast unboxes an Integer. A missing code throws NullPointerException and
                    // a non-integer one throws ClassCastException, and both land in the catch
                    // below.
                    if ((int) data.get("code") == 1) {
                        ArrayList imageArray = (ArrayList) data.get("data");
                        showAnnouncementDialog(imageArray);
                    } else {
                        getTag();
                        data.get("message").toString();
                        globalVariable27.sendCommonLogWithPhone(MainPageV3Activity.this, "getImageCover error " + data.get("message").toString(), "0999999999");
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable27.sendHomeAnnouncementLog(MainPageV3Activity.this, "getImageCover error " + Log.getStackTraceString(e), "0999999999");
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    /**
     * Looks up a maintenance notice for the given type before the TPPIP reward flow. Empty data, a
     * non-1 code or any exception all continue to checkTppipAlert. A notice map supplies content,
     * type and interrupt: type L shows a two-button dialog whose OK opens the link, while other
     * types show a one-button dialog whose OK continues to checkTppipAlert. interrupt Y turns
     * either OK into a plain close.
     */
    public final void fetchMaintainNotice(String type) {
        Map param = new HashMap();
        new RequestTask().execute("GET", "homeAnnouncement/cdn/maintain/" + type, "", param, this, new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                        // The server signals no notice with data whose string form is empty.
                        // Otherwise the data is a map carrying the notice fields read below.
                        if (data.get("data").toString().equals("")) {
                            checkTppipAlert();
                        } else {
                            Map maintainMap = (Map) data.get("data");
                            String interrupt = maintainMap.get("interrupt").toString();
                            String linkType = maintainMap.get("type").toString();
                            String message = maintainMap.get("content").toString();
                            // L notices use the two-button layout, with the server's submitName as
                            // the OK label and a cancel button that only closes.
                            if ("L".equals(linkType)) {
                                String btn = maintainMap.get("submitName").toString();
                                String link = maintainMap.get("link").toString();
                                final AlertDialog dlg = new AlertDialog.Builder(MainPageV3Activity.this, R.style.errorDialog_v2).create();
                                dlg.setCancelable(false);
                                dlg.show();
                                View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                dlg.getWindow().setContentView(dialogV);
                                TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
                                msg_textView.setText(message);
                                LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
                                LinearLayout close_btn = dialogV.findViewById(R.id.close_btn);
                                TextView close_textView = dialogV.findViewById(R.id.close_textView);

                                TextView ok_textView = dialogV.findViewById(R.id.ok_textView);
                                ok_textView.setText(btn);
                                close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                                close_btn.setVisibility(View.VISIBLE);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                        // With interrupt Y the notice blocks the feature: OK just
                                        // closes and no link is opened.
                                        if (!"Y".equals(interrupt)) {
                                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(it);
                                        }
                                    }
                                });
                                close_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                    }
                                });
                                dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                // Non-link notices use the single-button v3 layout, and its OK
                                // resumes the normal flow.
                                final AlertDialog dlg = new AlertDialog.Builder(MainPageV3Activity.this, R.style.errorDialog_v2).create();
                                dlg.setCancelable(false);
                                dlg.show();
                                final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                dlg.getWindow().setContentView(dialogV);
                                TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
                                msg_textView.setText(message);

                                LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                        // Continues only when not interrupted, so a Y notice
                                        // leaves the user on the home screen.
                                        if (!"Y".equals(interrupt)) {
                                            checkTppipAlert();
                                        }
                                    }
                                });
                                dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            }
                        }
                    } else {
                        // Error codes do not block access: the flow proceeds as if there were no
                        // notice.
                        checkTppipAlert();
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    checkTppipAlert();
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    /**
     * Handles notices the same way as fetchMaintainNotice, fixed to the TPPIP_POINT_STORE type,
     * but its continuations open RewardPointExchangeActivity instead of calling checkTppipAlert.
     * Changes to one dialog flow usually need mirroring in the other.
     */
    public final void fetchPointStoreNotice() {
        Map param = new HashMap();
        new RequestTask().execute("GET", "homeAnnouncement/cdn/maintain/" + "TPPIP_POINT_STORE", "", param, this, new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                        if (data.get("data").toString().equals("")) {
                            startActivity(new Intent(MainPageV3Activity.this, RewardPointExchangeActivity.class));
                        } else {
                            Map maintainMap = (Map) data.get("data");
                            String interrupt = maintainMap.get("interrupt").toString();
                            String linkType = maintainMap.get("type").toString();
                            String message = maintainMap.get("content").toString();
                            if ("L".equals(linkType)) {
                                String btn = maintainMap.get("submitName").toString();
                                String link = maintainMap.get("link").toString();
                                final AlertDialog dlg = new AlertDialog.Builder(MainPageV3Activity.this, R.style.errorDialog_v2).create();
                                dlg.setCancelable(false);
                                dlg.show();
                                View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                                dlg.getWindow().setContentView(dialogV);
                                TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
                                msg_textView.setText(message);
                                LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
                                LinearLayout close_btn = dialogV.findViewById(R.id.close_btn);
                                TextView close_textView = dialogV.findViewById(R.id.close_textView);

                                TextView ok_textView = dialogV.findViewById(R.id.ok_textView);
                                ok_textView.setText(btn);
                                close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
                                close_btn.setVisibility(View.VISIBLE);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                        if (!"Y".equals(interrupt)) {
                                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(it);
                                        }
                                    }
                                });
                                close_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                    }
                                });
                                dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                final AlertDialog dlg = new AlertDialog.Builder(MainPageV3Activity.this, R.style.errorDialog_v2).create();
                                dlg.setCancelable(false);
                                dlg.show();
                                final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                                dlg.getWindow().setContentView(dialogV);
                                TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
                                msg_textView.setText(message);

                                LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
                                ok_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                        if (!"Y".equals(interrupt)) {
                                            startActivity(new Intent(MainPageV3Activity.this, RewardPointExchangeActivity.class));
                                        }
                                    }
                                });
                                dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            }
                        }
                    } else {
                        // As in fetchMaintainNotice, an error code or exception still lets the
                        // user through to the exchange screen.
                        startActivity(new Intent(MainPageV3Activity.this, RewardPointExchangeActivity.class));
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    startActivity(new Intent(MainPageV3Activity.this, RewardPointExchangeActivity.class));
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    /**
     * Shows the shared loading dialog, which MemberDataCallback dismisses. isMain is true for the
     * onCreate load, false when MemberDataReceiver asks for a refresh, and carried unchanged
     * through the 4001 retry. It decides whether device push info is re-sent first and whether the
     * callback routes through routeAfterLogin or only refreshes HomeFragment.
     */
    void fetchMemberData(boolean isMain) {
        loadingDialog.show();
        if (isMain) {
            pushUpdateMachine();
        }
        Map param = new HashMap();
        // Authenticated with the stored access_token. The callback object keeps both this activity
        // and the isMain flag.
        new RequestTask().execute("POST", "member/getData", globalVariable27.getStringPreference("access_token", this), param, getApplicationContext(), new MemberDataCallback(this, isMain));
    }

    /**
     * Sends device details for push delivery: the mmMyKey value as phoneNo, the push token, a
     * rooted flag, app and OS versions, the model and the Android id. The response is only
     * inspected, so neither failure codes nor exceptions reach the user.
     */
    public final void pushUpdateMachine() {
        Map param = new HashMap();
        param.put("phoneNo", globalVariable27.getEncryptedPreference("mmMyKey", this, true));
        param.put("deviceType", "android");
        param.put("pushToken", globalVariable27.getEncryptedPreference("push_token", this, true));
        // isJb is the string 1 when SecurityUtil.isRooted reports the device as rooted, else 0.
        param.put("isJb", SecurityUtil.isRooted(getApplicationContext()) ? "1" : "0");
        param.put("appVersion", globalVariable27.getVersionName(this));
        param.put("osVersion", Build.VERSION.RELEASE + "");
        param.put("device", Build.MODEL + "");
        param.put("deviceId", globalVariable27.getAndroidId());
        new RequestTask().execute("POST", "push/updateMachine", globalVariable27.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                    } else {
                        getTag();
                        data.get("message").toString();
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    /**
     * Runs only from routeAfterLogin, so the bottom buttons have no listeners until member data
     * has loaded. msgBtn is reused from onCreate rather than looked up here.
     */
    private void initViews() {
        infoBtn = (LinearLayout) findViewById(R.id.info_btn);
        infoBtn.setOnClickListener(this);
        caseBtn = (LinearLayout) findViewById(R.id.case_btn);
        caseBtn.setOnClickListener(this);
        memberBtn = (LinearLayout) findViewById(R.id.member_btn);
        memberBtn.setOnClickListener(this);
        moreBtn = (LinearLayout) findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(this);
        circleMenuBtn = (ImageButton) findViewById(R.id.circle_menu_btn);
        circleMenuBtn.setOnClickListener(this);
        msgBtn.setOnClickListener(this);
        alertBtn = (ImageView) findViewById(R.id.alert_btn);
        alertBtn.setOnClickListener(this);

        int screenWidth = globalVariable27.getScreenWidthDp(this);
        // Screens 360 dp wide or narrower get a 50 by 94 dp circle menu button. The change is
        // posted so it runs after the view is attached and carries RelativeLayout params from its
        // parent.
        if (globalVariable27.getScreenWidthDp(this) <= 360) {
            circleMenuBtn.post(new Runnable() {
                @Override
                public void run() {
                    getTag();
                    int height = circleMenuBtn.getMeasuredHeight();
                    ViewGroup.LayoutParams layoutParams = circleMenuBtn.getLayoutParams();
                    ((RelativeLayout.LayoutParams) layoutParams).width = globalVariable27.dpToPx(MainPageV3Activity.this, 50);
                    ((RelativeLayout.LayoutParams) layoutParams).height = globalVariable27.dpToPx(MainPageV3Activity.this, 94);
                    circleMenuBtn.setLayoutParams(layoutParams);
                }
            });
        }
        // Chooses between the first-run banner and the home screen. With an accessibility service
        // on, the banner is skipped entirely. Otherwise the per-user flag <hash>_startTA, set by
        // the start button, decides: if unset, checkUserExists shows the banner; if set,
        // HomeFragment and the first-login prompts appear. If hashing or a lookup throws, the
        // catch does nothing and neither is shown at this point.
        try {
            String userId = globalVariable27.getEncryptedPreference("mmMyKey", this, true);
            String hashUserID = IdHasher.hash(userId);
            String startTA = hashUserID + "_startTA";
            boolean startTaDone = globalVariable27.getBooleanPreference(startTA, this);
            AccessibilityManager am = (AccessibilityManager)
                    getSystemService(Context.ACCESSIBILITY_SERVICE);

            boolean isAccessibilityEnabled = am.isEnabled();
            if (isAccessibilityEnabled) {
                showHomeFragment();
                checkFirstLoginPrompt();
            } else {

                if (!startTaDone) {
                    checkUserExists();
                } else {
                    showHomeFragment();
                    checkFirstLoginPrompt();
                }
            }

        } catch (Exception e) {
        }
        // The ripple animation and web-link fetch run whichever branch was taken above, including
        // after an exception.
        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);
        rippleBackground.startRippleAnimation();

        fetchWebLinks();


    }

    /**
     * Fetches the web-link list and stores it under webLinkList in ExtendedDataHolder for other
     * screens to read. An error code shows the server message, and an exception is logged to the
     * server with the mmMyKey value.
     */
    public final void fetchWebLinks() {
        Map param = new HashMap();
        new RequestTask().execute("POST", "common/webLink/other", globalVariable27.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                        ArrayList valueList = (ArrayList) data.get("data");
                        ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(MainPageV3Activity.this);
                        preferenceStore.putExtra("webLinkList", valueList, MainPageV3Activity.this);
                    } else {
                        globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, data.get("message").toString());
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable27.sendCommonLogWithPhone(MainPageV3Activity.this, "getWebLinkData error \n log is " + Log.getStackTraceString(e), globalVariable27.getEncryptedPreference("mmMyKey", MainPageV3Activity.this, true));
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    /**
     * Refreshes the message bell and launcher badge. onResume calls it on each resume except the
     * one right after a permission dialog. Code 1 with count 3 gives the red bell, badge 3 and
     * badgeCount preference "3"; count 0 restores the plain bell and removes the badge. Code 9101
     * is ignored silently, and other codes show the server message.
     */
    public final void fetchUnreadCount() {
        Map param = new HashMap();
        param.put("phoneNo", globalVariable27.getEncryptedPreference("mmMyKey", this, true));
        new RequestTask().execute("POST", "push/unreadCount", globalVariable27.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    switch ((int) data.get("code")) {
                        case 1:
                            int count = (int) data.get("data");
                            if (count > 0) {
                                msgBtn.setImageResource(R.drawable.main_page_v3_bell_red);
                                ShortcutBadger.applyCount(MainPageV3Activity.this, count);
                            } else {
                                msgBtn.setImageResource(R.drawable.main_page_v3_bell);
                                ShortcutBadger.removeCount(MainPageV3Activity.this);
                            }
                            globalVariable27.savePreference("badgeCount", "" + count, MainPageV3Activity.this);
                            break;
                        case 9101:
                            getTag();
                            data.get("message").toString();

                            break;
                        default:
                            globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, data.get("message").toString());
                            break;
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, "" + getResources().getString(R.string.system_alert_dialog_error_title));
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    // Opens the QA entry with id 16 from the common QA list
    private void fetchQaDetail() {
        // The loading dialog stays up until the callback finishes; both onPostExecute and
        // loginTimeOut dismiss it.
        loadingDialog.show();
        Map param = new HashMap();
        new RequestTask().execute("POST", "/common/qa", globalVariable27.getStringPreference("access_token", this), param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                        ArrayList qaList = (ArrayList) data.get("data");
                        for (Object object : qaList) {
                            Map qaMap = (Map) object;
                            // String.valueOf matches both an Integer 16 and the string "16". Only
                            // the first match opens, and if none matches the dialog just closes.
                            if ("16".equals(String.valueOf(qaMap.get("id")))) {
                                Intent it = new Intent(MainPageV3Activity.this, AboutQADetailV3Activity.class);
                                it.putExtra("type", "main");
                                // Every field of the entry is copied as a String extra under its
                                // own key, alongside type main.
                                for (Object key : qaMap.keySet()) {
                                    it.putExtra((String) key, qaMap.get(key).toString());
                                }
                                startActivity(it);
                                break;
                            }
                        }
                    } else {
                        globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, data.get("message").toString());
                    }
                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, "" + getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map data) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Request code 0 ties this call to case 0 of onRequestPermissionsResult. Nothing is asked if
     * the permission is already granted.
     */
    private void requestCameraPermission() {
        int result;
        result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (result != PackageManager.PERMISSION_GRANTED) {
            String[] permissionArgs = new String[]{Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissionArgs, 0);
        }
    }

    /**
     * Setup order matters. globalVariable27 and loadingDialog must exist before fetchMemberData
     * shows the dialog and reads the token, and msgBtn must be found before the member-data
     * callback reaches initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v3);
        parentBundle = getIntent().getExtras();
        globalVariable27 = (GlobalVariable) getApplicationContext();
        loadingDialog = globalVariable27.createProgressDialog(this, loadingDialog);
        // Clears any customNo left from a previous session on start; onDestroy and the back-press
        // exit path clear it too.
        globalVariable27.removePreference("customNo", MainPageV3Activity.this);
        memberDataReceiverFilter = new IntentFilter("getMemberData");
        memberDataReceiver = new MemberDataReceiver();
        msgBtn = (ImageView) findViewById(R.id.msg_btn);
        // The initial load: on success MemberDataCallback calls routeAfterLogin, which builds the
        // rest of the home screen.
        fetchMemberData(true);
        taLayoutZone = (RelativeLayout) findViewById(R.id.ta_layout_zone);
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        startBtn = (FrameLayout) findViewById(R.id.start_btn);
        startBtn.setOnClickListener(this);


        // The start button's bottom margin depends on aspect ratio: a height above twice the width
        // gets 60 dp, otherwise 30 dp. For example, 1080 by 2400 pixels gives 2400 > 2160, so 60
        // dp, while 1080 by 1920 gives 30 dp. The change is posted so the layout params exist.
        final int screenWidth = globalVariable27.getScreenWidthPixels(this);
        final int screenHeight = globalVariable27.getScreenHeight(this);
        startBtn.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams startBtn_layoutParams = (RelativeLayout.LayoutParams) startBtn.getLayoutParams();
                if (screenHeight > (screenWidth * 2)) {
                    startBtn_layoutParams.bottomMargin = globalVariable27.dpToPx(MainPageV3Activity.this, 60);
                } else {
                    startBtn_layoutParams.bottomMargin = globalVariable27.dpToPx(MainPageV3Activity.this, 30);
                }
                startBtn.setLayoutParams(startBtn_layoutParams);
            }
        });

        globalVariable27.logFunctionEvent(this, "Y", "首頁", "首頁");

        // Wires the point-zone panel before pointZone12 and pointZone3 are looked up below.
        initPointZones();


        try {
            ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(this);
            // memberData is whatever MemberDataCallback stored on an earlier load. A missing entry
            // or an unparsable date throws and is caught below.
            Map memberData = (Map) preferenceStore.getExtra("memberData", this);
            String lastChatDateTime = globalVariable27.getStringPreference("lastChatDateTime", this);
            if (lastChatDateTime != null) {
                String createDatetime = memberData.get("createDatetime").toString();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date1 = dateFormat.parse(createDatetime);
                Date date2 = dateFormat.parse(lastChatDateTime);//最後聊天時間
                int value = date1.compareTo(date2);
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }


        // pointZone12 must be assigned before updateLayoutForOrientation, which reads it.
        pointZone12 = (LinearLayout) findViewById(R.id.point_zone12);
        updateLayoutForOrientation(getResources().getConfiguration().orientation);
        pointZone3 = (LinearLayout) findViewById(R.id.point_zone3);
        pointZone3Btn1 = (ImageView) findViewById(R.id.point_zone3_btn1);
        pointZone3Btn1.setOnClickListener(this);
        pointZone3Btn2 = (ImageView) findViewById(R.id.point_zone3_btn2);
        pointZone3Btn2.setOnClickListener(this);
        // isTppipNewApi is a resource flag. When true, it shows pointZone3 and hides pointZone12,
        // and updateLayoutForOrientation then leaves pointZone12 alone.
        if (getResources().getBoolean(R.bool.isTppipNewApi)) {
            pointZone12.setVisibility(View.GONE);
            pointZone3.setVisibility(View.VISIBLE);
        } else {
            pointZone3.setVisibility(View.GONE);

        }
    }

    /**
     * Asks, without an access token, what kind of member the mmMyKey value belongs to, and fills
     * the banner pager. Code 1 shows the banner zone; another code or an exception hides it, and
     * exceptions are also logged with the user id. HomeFragment is not added here; the start
     * button on the last banner page does that.
     */
    private void checkUserExists() {
        loadingDialog.show();
        Map param = new HashMap();
        param.put("userID", globalVariable27.getEncryptedPreference("mmMyKey", this, true));
        new RequestTask().execute("POST", "member/register/checkUserExists", "", param, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                getTag();
                data.toString();
                try {
                    if ((int) data.get("code") == 1) {
                        boolean isNewMember;
                        boolean isOldMember;
                        boolean isTppipMember;
                        // The boolean casts need Boolean values. A missing flag throws, and the
                        // zone is then hidden in the catch.
                        isNewMember = (boolean) (((Map) data.get("data")).get("isNewMember"));
                        isOldMember = (boolean) (((Map) data.get("data")).get("isOldMember"));
                        isTppipMember = (boolean) (((Map) data.get("data")).get("isTppipMember"));
                        // Either flag being true selects the five-image old set; both false
                        // selects the six-image new set.
                        if (isNewMember || isOldMember) {
                            loadBannerImages();
                            setupBannerPager(oldBannerImages);
                            taLayoutZone.setVisibility(View.VISIBLE);
                        } else {
                            loadBannerImages();
                            setupBannerPager(newBannerImages);
                            taLayoutZone.setVisibility(View.VISIBLE);
                        }
                    } else {
                        taLayoutZone.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    getTag();
                    Log.getStackTraceString(e);
                    taLayoutZone.setVisibility(View.GONE);

                    String userId = globalVariable27.getEncryptedPreference("mmMyKey", MainPageV3Activity.this, true);
                    globalVariable27.sendCommonLogWithPhone(MainPageV3Activity.this, "checkUserExists error\n" + Log.getStackTraceString(e), userId);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map data) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Adds HomeFragment under the tag mainPageHomeFragmentV3 only when the container is empty, so
     * calls from initViews and the start button do not stack two. currentFragment is read before
     * the add, so after the first add it stays null until onClick or onBackPressed reads the
     * container again.
     */
    public final void showHomeFragment() {
        fragmentManager = this.getSupportFragmentManager();
        currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        fragmentTransaction = fragmentManager.beginTransaction();
        if (currentFragment == null) {
            HomeFragment homeFragment = new HomeFragment();
            fragmentTransaction.add(R.id.fragment_container, homeFragment, "mainPageHomeFragmentV3");
        }
        fragmentTransaction.commit();
    }

    /**
     * Shows the server's cover images that this user has not dismissed for good. The read key is
     * rebuilt first so flags are per user; items flagged Y are dropped, and nothing is shown if
     * none remain. The full-screen dialog is not cancelable: close_btn hides it until the next
     * call, and close_btn2 flags every shown item so later calls skip them. Pages load by URL
     * through Glide and open their link when tapped.
     */
    public final void showAnnouncementDialog(ArrayList imageArray) {
        updateImageCoverKey();
        if (imageArray == null || imageArray.size() == 0)
            return;

        ArrayList tempList = new ArrayList();
        for (Object o : imageArray) {
            Map m = (Map) o;
            String id = m.get("id").toString();
            String saveKey = imageCoverReadKey + "-" + id;

            // An item flagged Y under ImageCover-Read-<hash>-<id> was dismissed with close_btn2
            // earlier, so it is skipped.
            if ("Y".equals(globalVariable27.getStringPreference(saveKey, this)))
                continue;

            tempList.add(m);
        }

        if (tempList.size() == 0)
            return;

        hasUiuxSurvey = false;
        // Any shown item whose title contains UIUX問卷 (UIUX survey) marks the dialog as the survey,
        // which enables the analytics events below.
        for (Object object : tempList)
            if (((Map) object).get("title").toString().contains("UIUX問卷"))
                hasUiuxSurvey = true;

        if (hasUiuxSurvey)
            globalVariable27.logFunctionEvent(this, "Y", "首頁", "蓋版圖片-顯示圖片");


        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_announcement_dialog);

        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        // -1 is MATCH_PARENT for both width and height, so the translucent dialog covers the
        // screen.
        dialog.getWindow().setLayout(-1, -1);

        ((ImageView) dialog.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This close only hides the dialog; the items are offered again on the next
                // cover-image fetch.
                dialog.dismiss();
                if (hasUiuxSurvey)
                    globalVariable27.logFunctionEvent(MainPageV3Activity.this, "Y", "首頁", "蓋版圖片-關閉視窗");
            }
        });


        ((LinearLayout) dialog.findViewById(R.id.close_btn2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only items in tempList, the ones actually shown, are flagged, so newer cover
                // images still appear later.
                for (Object object : tempList) {
                    Map m = (Map) object;
                    String id = m.get("id").toString();
                    String saveKey = imageCoverReadKey + "-" + id;
                    globalVariable27.savePreference(saveKey, "Y", MainPageV3Activity.this);
                }

                if (hasUiuxSurvey)
                    globalVariable27.logFunctionEvent(MainPageV3Activity.this, "Y", "首頁", "蓋版圖片-不再顯示");
            }
        });


        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(MainPageV3Activity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each item needs image, link and title values, because toString throws on a
                // missing one. An empty link leaves the image unclickable, and the title also
                // serves as the content description.
                String image = ((Map) tempList.get(position)).get("image").toString();
                String link = ((Map) tempList.get(position)).get("link").toString();
                String title = ((Map) tempList.get(position)).get("title").toString();
                imageView.setContentDescription(title);
                Glide.with(container.getContext()).load(image).into(imageView);
                container.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (link == null || "".equals(link))
                            return;
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(it);
                        if (title.contains("UIUX問卷"))
                            globalVariable27.logFunctionEvent(MainPageV3Activity.this, "Y", "首頁", "蓋版圖片-點選圖片連結");
                    }
                });
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) (object));
            }

            @Override
            public int getCount() {
                return tempList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // The PagerAdapter default returns POSITION_UNCHANGED, so existing pages are kept
                // after a data change.
                return super.getItemPosition(object);
            }
        };
        CustomViewPager announcement_viewpager = (CustomViewPager) dialog.findViewById(R.id.announcement_viewpager);
        announcement_viewpager.setAdapter(adapter);

        List<ImageView> dots;
        dots = new ArrayList<ImageView>();
        final LinearLayout dotLayout = (LinearLayout) dialog.findViewById(R.id.dots);
        dotLayout.removeAllViews();
        // Creates one dot per shown item, each with a 10 dp right margin; the first is drawn as
        // selected.
        for (int i = 0; i < tempList.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageDrawable(getResources().getDrawable(i == 0 ? R.drawable.pager_selected_white : R.drawable.pager_unselected_white));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.rightMargin = ImageTool.dip2px(this, 10.0F);
            dotLayout.addView(dot, params);
            dots.add(dot);
        }
        final List<ImageView> finalDots = dots;
        announcement_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int arg0, float v, int i1) {
            }

            public void onPageSelected(int pos) {
                // 返回最新的Resources对象
                Resources res = getResources();
                // Redraws every dot so only the one at pos is selected. With three items and pos
                // 1, dots 0 and 2 get the unselected drawable.
                for (int i = 0; i < tempList.size(); i++) {
                    // 获取需要的pageIconss
                    Drawable drawable = res.getDrawable(i == pos ? R.drawable.pager_selected_white : R.drawable.pager_unselected_white);
                    finalDots.get(i).setImageDrawable(drawable);
                }

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        dialog.show();
    }

    /**
     * Clears before refilling so repeated calls do not grow the lists: six new and five old
     * drawables. The start button is hidden here, and setupBannerPager shows it again only on the
     * last page.
     */
    public void loadBannerImages() {
        newBannerImages.clear();
        newBannerImages.add(R.drawable.new_pic1);
        newBannerImages.add(R.drawable.new_pic2);
        newBannerImages.add(R.drawable.new_pic3);
        newBannerImages.add(R.drawable.new_pic4);
        newBannerImages.add(R.drawable.new_pic5);
        newBannerImages.add(R.drawable.new_pic6);


        oldBannerImages.clear();
        oldBannerImages.add(R.drawable.old_pic1);
        oldBannerImages.add(R.drawable.old_pic2);
        oldBannerImages.add(R.drawable.old_pic3);
        oldBannerImages.add(R.drawable.old_pic4);
        oldBannerImages.add(R.drawable.old_pic5);
        startBtn.setVisibility(View.GONE);
    }

    /**
     * Sets the first-run banner pager over the given drawable ids and starts on page 0. Each
     * created page shows the loading dialog, and its Glide listener dismisses it when the image is
     * ready or fails. Returning false from both lets Glide place the image in the view itself.
     */
    public void setupBannerPager(ArrayList images) {

        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(MainPageV3Activity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                loadingDialog.show();

                Glide.with(MainPageV3Activity.this)
                        .load((Integer) images.get(position))
                        .listener(new RequestListener() {
                            public boolean onDrawableReady(Drawable draw, Object model, Target target, DataSource dataSource, boolean first) {
                                loadingDialog.dismiss();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean p4) {
                                // This raw listener receives the resource as Object, so it is cast
                                // to Drawable and handled by onDrawableReady.
                                return this.onDrawableReady(((Drawable) o), o2, target, dataSource, p4);
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean first) {
                                loadingDialog.dismiss();
                                return false;
                            }
                        })
                        .into(imageView);

                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) (object));
            }

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

        };

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The start button appears only on the last page: with five images that is
                // position 4, and any other page hides it.
                if (position == images.size() - 1) {
                    startBtn.setVisibility(View.VISIBLE);
                } else {
                    startBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Refetches member data with isMain false, so MemberDataCallback refreshes HomeFragment
     * instead of repeating the post-login routing.
     */
    public class MemberDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getTag();

            if ("getMemberData".equals(intent.getAction())) {
                fetchMemberData(false);
            }
        }
    }


    /**
     * Clears the access token and customNo, releases the observers held through globalVariable27,
     * then unregisters the receiver that onResume registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (globalVariable27 != null) {
            globalVariable27.removePreference("access_token", this);
            globalVariable27.removePreference("customNo", this);
            globalVariable27.unregisterObservers();
        }
        if (memberDataReceiver != null) {
            this.unregisterReceiver(memberDataReceiver);
        }
        String customNo = globalVariable27.getStringPreference("customNo", MainPageV3Activity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Token checks run only when the activity was launched with type login, and never on the first
     * resume after that launch. Later, a non-empty expires_in below 3600 calls checkTokenAndLogin,
     * otherwise checkTokenExpiry runs. For example, "1800" gives 1800 < 3600, so
     * checkTokenAndLogin; "7200" or an empty value gives checkTokenExpiry.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (parentBundle != null && parentBundle.containsKey("pid")) {
            String pid = parentBundle.getString("pid");
        }
        if (globalVariable27 != null) {
            if (parentBundle != null && "login".equals(parentBundle.getString("type"))) {
                if (!firstResume) {
                    String expireAt = globalVariable27.getStringPreference("expires_in", this);
                    if (!"".equals(expireAt) && (Integer.parseInt(expireAt) < expiresInLimit)) {
                        globalVariable27.checkTokenAndLogin(this);
                    } else {
                        globalVariable27.checkTokenExpiry(this);
                    }
                } else {
                    firstResume = false;
                }

            }
        }
        // The resume that follows the permission dialog skips the unread-count fetch once and
        // resets the flag.
        if (!permissionRequested) {
            fetchUnreadCount();
        } else {
            permissionRequested = false;
        }
        if (globalVariable27 != null) {
            // Records this activity as globalVariable27's current activity context.
            globalVariable27.activityContext = this;
        }
        // From API 33 (TIRAMISU), registerReceiver takes an export flag, and this receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(memberDataReceiver, memberDataReceiverFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(memberDataReceiver, memberDataReceiverFilter);
        }
    }

    /**
     * currentFragment is refreshed first so the info button can read the customNo selected in
     * HomeFragment.
     */
    @Override
    public void onClick(View v) {
        currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Intent it;
        switch (v.getId()) {
            case R.id.info_btn:
                String customNo = "";
                it = new Intent(this, BillInfoV3Activity.class);
                if (currentFragment instanceof HomeFragment) {
                    customNo = ((HomeFragment) currentFragment).getSelectedCustomNo();
                }
                // customNo is passed only when HomeFragment is showing and returns a non-empty
                // value; otherwise BillInfoV3Activity gets no extra.
                if (!customNo.equals("")) {
                    it.putExtra("customNo", customNo);
                }
                startActivity(it);
                break;
            case R.id.case_btn:
                it = new Intent(this, CaseV3Activity.class);
                startActivity(it);
                break;
            case R.id.member_btn:
                it = new Intent(this, MemberSettingV3Activity.class);
                startActivity(it);
                break;
            case R.id.more_btn:
                it = new Intent(this, MoreV3Activity.class);
                startActivity(it);
                break;
            case R.id.circle_menu_btn:
                it = new Intent(this, MainMenuV3Activity.class);
                startActivity(it);
                break;
            case R.id.msg_btn:
                it = new Intent(this, MsgV3Activity.class);
                startActivity(it);
                break;
            case R.id.call1911_btn:
                it = new Intent(this, ServcieMainV3Activity.class);
                startActivity(it);
                break;
            case R.id.alert_btn:
                fetchQaDetail();
                break;
            case R.id.page_back_btn:
                // Steps the banner pager one page; ViewPager clamps the index to the first and
                // last pages.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;
            case R.id.page_next_btn:
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
            // Leaves the first-run banner: the zone is hidden and the per-user <hash>_startTA flag
            // is saved, so initViews skips the banner next time. The first-login prompt runs only
            // if hashing succeeded, but HomeFragment is shown either way.
            case R.id.start_btn:
                taLayoutZone.setVisibility(View.GONE);
                String userId = globalVariable27.getEncryptedPreference("mmMyKey", this, true);
                try {
                    String hashUserID = IdHasher.hash(userId);
                    String startTA = hashUserID + "_startTA";
                    globalVariable27.saveBooleanPreference(startTA, true, this);
                    checkFirstLoginPrompt();
                } catch (Exception e) {
                }
                showHomeFragment();
                break;
            // The new-API point button and the TPPIP entries in initPointZones all pass through
            // the maintenance-notice check first.
            case R.id.point_zone3_btn1:
                fetchMaintainNotice("TPPIP");
                break;
            case R.id.point_zone3_btn2:
                fetchPointStoreNotice();
                break;
            case R.id.circle_menu_view:
                it = new Intent(this, MainMenuV3Activity.class);
                startActivity(it);
                break;
        }
    }

    /**
     * Pops the fragment back stack at once, then acts on the fragment that was showing before the
     * pop. On HomeFragment, the first press shows 再按一次退出App (press again to exit) and arms
     * backPressedOnce for 2000 ms. A second press in that window clears observers and customNo,
     * then ends the process with System.exit(0). super.onBackPressed is not called, so back does
     * not finish the activity the usual way.
     */
    @Override
    public void onBackPressed() {
        currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragmentManager = this.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
        if (currentFragment instanceof HomeFragment) {
            if (backPressedOnce) {
                globalVariable27.unregisterObservers();
                globalVariable27.removePreference("customNo", this);
                System.exit(0);
            } else {
                backPressedOnce = true;
                Toast.makeText(this, "再按一次退出App", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            // Off the home fragment, a further pop is queued after the immediate one above.
            fragmentManager = this.getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Routes an intent delivered to the running activity. With a title extra: pay true11 opens
     * PaymentV3Activity; otherwise a type among the six reward codes opens RewardPointActivity,
     * any other type does nothing, and no type opens MsgV3Activity with pid plus optional src and
     * apply. Without a title, type toCase, toBill, toMore or toMember opens that screen, the last
     * two with an optional subType. parentBundle is not updated; setIntent only changes what
     * getIntent returns.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // A missing bundle becomes empty, so the lookups below read null or false instead of
            // throwing.
            if (extras == null) extras = new Bundle();
            extras.getString("title");
            if (extras.containsKey("title")) {
                if ("true11".equals(extras.getString("pay"))) {
                    startActivity(new Intent(this, PaymentV3Activity.class));
                } else {
                    if (extras.containsKey("type")) {
                        String type = extras.getString("type");
                        if ("1001".equals(type) || "1002".equals(type) || "1003".equals(type) || "1004".equals(type) || "1011".equals(type) || "1021".equals(type)) {
                            Intent it = new Intent(this, RewardPointActivity.class).putExtra("type", extras.getString("type"));
                            startActivity(it);
                        }
                    } else {
                        Intent it = new Intent(this, MsgV3Activity.class);
                        it.putExtra("pid", extras.getString("pid"));
                        if (extras.containsKey("src")) {
                            it.putExtra("src", extras.getString("src"));
                        }
                        if (extras.containsKey("apply")) {
                            it.putExtra("apply", extras.getString("apply"));
                        }
                        startActivity(it);
                    }
                }
                extras.remove("returnStatus");
            } else {
                String type = extras.getString("type");
                if ("toCase".equals(type)) {
                    startActivity(new Intent(this, CaseV3Activity.class));
                } else if ("toBill".equals(type)) {
                    startActivity(new Intent(this, BillInfoV3Activity.class));
                } else if ("toMore".equals(type)) {
                    Intent it = new Intent(this, MoreV3Activity.class);
                    if (extras.containsKey("subType")) {
                        it.putExtra("subType", extras.getString("subType"));
                    }
                    startActivity(it);
                } else if ("toMember".equals(type)) {
                    Intent it = new Intent(this, MemberSettingV3Activity.class);
                    if (extras.containsKey("subType")) {
                        it.putExtra("subType", extras.getString("subType"));
                    }
                    startActivity(it);
                }
            }
            setIntent(intent);
        }
    }

    /**
     * Case 0 answers requestCameraPermission. A grant does nothing. A denial shows the
     * camera_error dialog, whose I_know button saves isCameraAlert so routeAfterLogin stops
     * asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Set before the result is handled, so the next onResume skips fetchUnreadCount.
                permissionRequested = true;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {
                    final AlertDialog dlg = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                    dlg.setCancelable(false);
                    dlg.show();
                    final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                    dlg.getWindow().setContentView(dialogV);
                    TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
                    msg_textView.setText(getResources().getString(R.string.camera_error));
                    LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
                    TextView ok_textView = dialogV.findViewById(R.id.ok_textView);
                    ok_textView.setText(getResources().getString(R.string.I_know));
                    ok_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                            globalVariable27.saveBooleanPreference("isCameraAlert", true, MainPageV3Activity.this);
                        }
                    });
                    dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                return;
            }
        }
    }

    /**
     * Runs when the activity receives a configuration change without being recreated; the point
     * panel is updated for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation(newConfig.orientation);

    }

    /**
     * Acts only under the old API flag: portrait shows pointZone12, landscape hides it, and any
     * other orientation value leaves it as it is.
     */
    public void updateLayoutForOrientation(int orientation) {
        if (!getResources().getBoolean(R.bool.isTppipNewApi)) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pointZone12.setVisibility(View.VISIBLE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pointZone12.setVisibility(View.GONE);
            }
        }
    }

    /**
     * pointZone1 and pointZone2 swap visibility: the down arrow hides zone 1 and shows zone 2, and
     * the zone 2 text does the reverse. The baby image, the zone 1 text block and the zone 2 right
     * arrow all lead to fetchMaintainNotice with TPPIP. pointZone2 starts visible.
     */
    public void initPointZones() {
        pointZone1 = findViewById(R.id.point_zone1);
        ImageView point_zone1_baby = findViewById(R.id.point_zone1_baby);
        point_zone1_baby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchMaintainNotice("TPPIP");
            }
        });
        LinearLayout point_zone1_text = findViewById(R.id.point_zone1_text);
        point_zone1_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchMaintainNotice("TPPIP");
            }
        });
        ImageView point_zone1_down_imagView = findViewById(R.id.point_zone1_down_imageView);
        point_zone1_down_imagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointZone1.setVisibility(View.GONE);
                pointZone2.setVisibility(View.VISIBLE);
            }
        });
        pointZone2 = findViewById(R.id.point_zone2);
        TextView point_zone2_text = findViewById(R.id.point_zone2_text);
        point_zone2_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointZone1.setVisibility(View.VISIBLE);
                pointZone2.setVisibility(View.GONE);
            }
        });
        ImageView point_zone2_right_imageView = findViewById(R.id.point_zone2_right_imageView);
        point_zone2_right_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchMaintainNotice("TPPIP");
            }
        });
        pointZone2.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds from the constant prefix each time, so repeated calls do not keep appending; hash
     * h1 gives ImageCover-Read-h1. If hashing throws, the previous key stays in use.
     */
    public void updateImageCoverKey() {
        try {
            String userId = globalVariable27.getEncryptedPreference("mmMyKey", this, true);
            String hashUserID = IdHasher.hash(userId);
            imageCoverReadKey = "ImageCover-Read" + "-" + hashUserID;
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Asks once about using biometrics for quick login. Unless isFirstLogin is already Y, both
     * buttons set it to Y, and enable also calls enableQuickLogin. Both paths then continue to
     * checkScreenShotPrompt, so the two prompts appear one after the other rather than together.
     */
    public final void checkFirstLoginPrompt() {
        String prompt = globalVariable27.getStringPreference("isFirstLogin", this);
        if (!"Y".equals(prompt)) {
            final AlertDialog dlg = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dlg.setCancelable(false);
            dlg.show();
            final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dlg.getWindow().setContentView(dialogV);
            TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
            msg_textView.setText("是否啟用生物識別作為快速登入之用?");

            LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
            LinearLayout close_btn = dialogV.findViewById(R.id.close_btn);
            TextView close_textView = dialogV.findViewById(R.id.close_textView);

            TextView ok_textView = dialogV.findViewById(R.id.ok_textView);
            ok_textView.setText(getResources().getString(R.string.button_enable));
            close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
            close_btn.setVisibility(View.VISIBLE);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    globalVariable27.savePreference("isFirstLogin", "Y", MainPageV3Activity.this);
                    enableQuickLogin();
                    checkScreenShotPrompt();
                }
            });
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    globalVariable27.savePreference("isFirstLogin", "Y", MainPageV3Activity.this);
                    checkScreenShotPrompt();
                }
            });
            dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            checkScreenShotPrompt();
        }

    }

    /**
     * Skipped when screenshots are already enabled. Otherwise it asks once: both buttons save
     * isFirstScreenShot as Y, and the enable button also calls enableScreenshotSetting.
     */
    public final void checkScreenShotPrompt() {
        if (globalVariable27.isScreenshotEnabled()) return;
        String prompt = globalVariable27.getStringPreference("isFirstScreenShot", this);
        if (!"Y".equals(prompt)) {
            final AlertDialog dlg = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            dlg.setCancelable(false);
            dlg.show();
            final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
            dlg.getWindow().setContentView(dialogV);
            TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
            msg_textView.setText("是否開啟「截圖」功能?");

            LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
            LinearLayout close_btn = dialogV.findViewById(R.id.close_btn);
            TextView close_textView = dialogV.findViewById(R.id.close_textView);

            TextView ok_textView = dialogV.findViewById(R.id.ok_textView);
            ok_textView.setText(getResources().getString(R.string.button_enable));
            close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));
            close_btn.setVisibility(View.VISIBLE);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    globalVariable27.savePreference("isFirstScreenShot", "Y", MainPageV3Activity.this);
                    enableScreenshotSetting();
                }
            });
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    globalVariable27.savePreference("isFirstScreenShot", "Y", MainPageV3Activity.this);
                }
            });
            dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }


    /**
     * Shows the stored TPPIP hint message with the hint date text in watermelon color. Confirm
     * opens the reward screen. 不再提醒 (do not remind again) saves the per-user
     * <hash>_isReadTppipAlert flag, so checkTppipAlert skips this dialog later, then opens the
     * reward screen.
     */
    public final void showTppipHintDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dlg.setCancelable(false);
        dlg.show();
        final View dialogV = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        dlg.getWindow().setContentView(dialogV);
        TextView msg_textView = dialogV.findViewById(R.id.msg_textView);
        String message = globalVariable27.getStringPreference("tppipHintMessage", this);
        SpannableStringBuilder ssbAlertMessage = new SpannableStringBuilder();
        ssbAlertMessage.append(message);

        String subString = globalVariable27.getStringPreference("tppipHintDate", this);
        // subLoc is -1 when the date text is not in the message, and no span is set then. It also
        // relies on tppipHintMessage being non-null, which checkTppipAlert verifies first.
        int subLoc = message.indexOf(subString);
        // The message Expires on X soon with date X gives subLoc 11, so characters 11 to 12 are
        // colored.
        if (subLoc >= 0) {
            ssbAlertMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_watermelon_v3)),
                    subLoc,
                    subLoc + subString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        msg_textView.setText(new SpannableString(ssbAlertMessage));
        LinearLayout ok_btn = dialogV.findViewById(R.id.ok_btn);
        LinearLayout close_btn = dialogV.findViewById(R.id.close_btn);
        TextView close_textView = dialogV.findViewById(R.id.close_textView);
        TextView ok_textView = dialogV.findViewById(R.id.ok_textView);
        ok_textView.setText(getResources().getString(R.string.button_confirm));
        close_textView.setText("不再提醒");
        close_btn.setVisibility(View.VISIBLE);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                openRewardPoint();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                // If hashing throws, the flag is not saved and the reward screen is not opened,
                // though the dialog is already gone.
                try {
                    String userId = globalVariable27.getEncryptedPreference("mmMyKey", MainPageV3Activity.this, true);
                    String hashUserID = IdHasher.hash(userId);
                    String read = hashUserID + "_isReadTppipAlert";
                    globalVariable27.saveBooleanPreference(read, true, MainPageV3Activity.this);
                    openRewardPoint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dlg.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void openRewardPoint() {
        Intent it = new Intent(MainPageV3Activity.this, RewardPointActivity.class);
        startActivity(it);
    }

    /**
     * Gate before RewardPointActivity. A user who chose not to be reminded, or a missing or empty
     * tppipHintMessage, goes straight there; otherwise the hint dialog shows first. Both hint
     * values come from the latest MemberDataCallback load. An exception here opens nothing.
     */
    public void checkTppipAlert() {
        try {
            String userId = globalVariable27.getEncryptedPreference("mmMyKey", MainPageV3Activity.this, true);
            String hashUserID = IdHasher.hash(userId);
            String read = hashUserID + "_isReadTppipAlert";
            boolean isRead = globalVariable27.getBooleanPreference(read, MainPageV3Activity.this);
            if (isRead) {
                openRewardPoint();
            } else {
                if (globalVariable27.getStringPreference("tppipHintMessage", this) == null || globalVariable27.getStringPreference("tppipHintMessage", this).equals("")) {
                    openRewardPoint();
                } else {
                    showTppipHintDialog();
                }
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Turns on the personal_screenshot setting on the server. On code 1 the value on is saved
     * locally, the local screenshot preference is removed, and FLAG_SECURE is cleared so this
     * window can be captured. Other codes and exceptions change nothing and show nothing. Called
     * from the screenshot prompt and from MemberDataCallback.
     */
    public final void enableScreenshotSetting() {
        Map params = new HashMap();
        params.put("settingParam", "personal_screenshot");
        params.put("settingValue", "on");
        new RequestTask().execute("POST", "member/updateUserSetting", globalVariable27.getStringPreference("access_token", this), params, MainPageV3Activity.this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                        // Saves the value actually sent, read back from params, so the local and
                        // server settings agree.
                        globalVariable27.savePreference("personal_screenshot", params.get("settingValue").toString(), MainPageV3Activity.this);
                        globalVariable27.removePreference("screenshot", MainPageV3Activity.this);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

    /**
     * Returns early when personal_quickly_login is already true. Otherwise it sets the setting on
     * the server and shows the server message whether or not that succeeded, saving true locally
     * only on code 1. An exception shows the generic error title with MS appended.
     */
    public final void enableQuickLogin() {
        if ("true".equals(globalVariable27.getStringPreference("personal_quickly_login", this)))
            return;
        Map params = new HashMap();
        params.put("settingParam", "personal_quickly_login");
        params.put("settingValue", "true");
        new RequestTask().execute("POST", "member/updateUserSetting", globalVariable27.getStringPreference("access_token", this), params, MainPageV3Activity.this.getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map data) {
                try {
                    if ((int) data.get("code") == 1) {
                        globalVariable27.savePreference("personal_quickly_login", params.get("settingValue").toString(), MainPageV3Activity.this);
                        globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, data.get("message").toString());
                    } else {
                        globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, data.get("message").toString());
                    }
                } catch (Exception e) {
                    globalVariable27.showSimpleErrorDialog(MainPageV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title) + "MS");
                }
            }

            @Override
            public void loginTimeOut(Map data) {
            }
        });
    }

}
