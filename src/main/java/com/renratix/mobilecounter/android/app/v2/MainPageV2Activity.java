package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.view.CustomViewPager;
import com.renratix.mobilecounter.android.security.SecurityUtil;
import com.renratix.mobilecounter.android.security.VerificationUtil;
import com.renratix.mobilecounter.android.app.v3.RewardPrivacyWebV3Activity;
import com.skyfishjy.library.RippleBackground;

import analytics.EventTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Home screen after login. It loads member data, registers for push, decides between the tutorial
 * pager and the home fragment, and routes push payloads to their screens.
 */
public class MainPageV2Activity extends BasicActivity implements View.OnClickListener {

    private final static String TAG = MainPageV2Activity.class.getSimpleName();

    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_SD = 1;
    private static int REQ_SEL_PHOTO = 1000;
    public static final int astarisk = 0;


    public ImageButton circle_menu_btn;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public Bundle bundle;

    public LinearLayout info_btn;
    public LinearLayout case_btn;
    public LinearLayout member_btn;
    public LinearLayout more_btn;

    public FragmentManager manager;
    public FragmentTransaction transaction;
    public Fragment currentFragment;

    public TextView title_textView;

    public CustomViewPager mViewPager;

    public FrameLayout start_btn;
    public boolean doubleBackToExitPressedOnce = false;
    public boolean reTry = false;
    public ImageView msg_btn;
    public ImageView alert_btn;

    public int camera_permission;
    private boolean isShowedPermissionDialog = false;


    private IntentFilter mIntentFilter = null;
    private MyBroadcastReceiver mMyBroadcastRecvier = null;

    public boolean isInit = true;
    public int tokenRefreshPeriod = 3600;

    //會員分類
    public RelativeLayout ta_layout_zone;
    public ArrayList<Integer> idList1 = new ArrayList<>();
    public ArrayList<Integer> idList2 = new ArrayList<>();

    public RelativeLayout point_zone1;
    public LinearLayout point_zone2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The same isPointZoneSwitch flag chooses the v3 layout and gates setPointZone, so the
        // point-zone views are looked up only when that layout holds them.
        setContentView(getResources().getBoolean(R.bool.isPointZoneSwitch)? R.layout.activity_main_v3:R.layout.activity_main_v2);
        bundle = getIntent().getExtras();
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        // Clears any previously selected customer number before the home screen loads.
        globalVariable.removePreference("customNo", this);

        mIntentFilter = new IntentFilter("getMemberData");
        mMyBroadcastRecvier = new MyBroadcastReceiver();

        msg_btn = findViewById(R.id.msg_btn);
        getMemberData(true);
        sendloginEvent();


        ta_layout_zone = findViewById(R.id.ta_layout_zone);
        mViewPager = findViewById(R.id.viewpager);
        start_btn = findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);

        final int width = globalVariable.getScreenWidthPixels(this);
        final int height = globalVariable.getScreenHeight(this);
        start_btn.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) start_btn.getLayoutParams();
                // Tall screens, whose height is more than twice the width (for example 1080x2340),
                // get a 60 dp bottom margin; others get 30 dp. The change is posted so the layout
                // params exist after the first layout pass.
                int marginTopRate = height > width * 2 ? (int) globalVariable.dpToPx(MainPageV2Activity.this, 60) : (int) globalVariable.dpToPx(MainPageV2Activity.this, 30);
                lp2.bottomMargin = marginTopRate;
                start_btn.setLayoutParams(lp2);
            }
        });


        globalVariable.logFunctionEvent(this, "Y", "首頁", "首頁");

        if(getResources().getBoolean(R.bool.isPointZoneSwitch)){
            setPointZone();
        }

        try{
            Map<String, Object> memberData = (Map<String,Object>) ExtendedDataHolder.getInstance(this).getExtra("memberData",this);
            String lastChatDateTime = globalVariable.getStringPreference("lastChatDateTime",this);
            if(lastChatDateTime != null) {
                String createDatetime = memberData.get("createDatetime").toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date createDatetimeDate = sdf.parse(createDatetime);
                Date lastChatDate       = sdf.parse(lastChatDateTime);
                int comes = createDatetimeDate.compareTo(lastChatDate);
            }
        }catch(Exception e) {
            Log.getStackTraceString(e);
        }
    }
    /*更新初始化資料*/
    private void getMemberData(final boolean isInit) {
        progress_dialog.show();
        // Push registration is sent only on the initial load, in parallel with the member-data
        // request.
        if(isInit ) doUpdateMachine();

        HashMap<String, Object> paramMap = new HashMap<>();

        RequestTaskHandler update_handler = new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map<String, Object> response) {

                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:
                            Map dataMap = (Map) response.get("data");

                            ArrayList<Map> temp = (ArrayList<Map>) dataMap.get("electricList");
                            for (int a = 0; a < temp.size(); a++) {
                                Map current = temp.get(a);
                                String verifiedLevel = current.get("verifiedLevel").toString();
                                String customNo = current.get("electricNumber").toString();
                                /*共同電號條碼暱稱特別處理*/
                                if ("9".equals(verifiedLevel)) {
                                    String nickname = globalVariable.getStringPreference(customNo + "_nickname", MainPageV2Activity.this);
                                    if (nickname == null) {
                                        nickname = current.get("nickname").toString();
                                    }
                                    current.put("nickname", nickname);
                                }
                            }

                            ExtendedDataHolder holder = ExtendedDataHolder.getInstance(MainPageV2Activity.this);
                            // Both the whole data map and the adjusted electricList are cached.
                            // The list is the same object as in the data map, so both entries
                            // carry the replaced nicknames.
                            holder.putExtra("memberData", response.get("data"), MainPageV2Activity.this);
                            holder.putExtra("electricList", temp, MainPageV2Activity.this);


                            ArrayList<Map> settings = (ArrayList<Map>) dataMap.get("settings");
                            // Every server setting is written to local defaults under its param
                            // name, overwriting any local value with the same key.
                            for (Map s : settings) {
                                globalVariable.savePreference(s.get("param").toString(), s.get("value").toString(), MainPageV2Activity.this);
                            }
                            // When the server reports screenshot as true, personal_screenshot is
                            // stored as "on" and pushed back to the server. On success,
                            // updateUserScreenShotSetting clears the screenshot key and
                            // FLAG_SECURE.
                            if(globalVariable.getBooleanPreference("screenshot",MainPageV2Activity.this)){
                                globalVariable.savePreference("personal_screenshot", globalVariable.getBooleanPreference("screenshot",MainPageV2Activity.this) == true ? "on" : "off", MainPageV2Activity.this);
                                updateUserScreenShotSetting();
                            }

                            // Only the initial load evaluates goToUpdate and runs doMainAction,
                            // which wires up the buttons. A later refresh only updates the visible
                            // fragment.
                            if(isInit) {
                                boolean goToUpdate = (boolean) (((Map)response.get("data")).get("goToUpdate"));
                                globalVariable.savePreference("goToUpdate", goToUpdate ? "Y":"N", MainPageV2Activity.this);
                                doMainAction(goToUpdate);
                            }else{
                                checkView();
                            }


                            break;
                        // Codes 9101 and 9102 are handled silently: no dialog is shown.
                        case 9101:
                        case 9102:
                            String message = response.get("message").toString();
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, response.get("message").toString());

                            break;
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, MainPageV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title)+"(M1)");
                    globalVariable.sendCommonLogWithPhone(MainPageV2Activity.this, "getMemberData error \n log is " + Log.getStackTraceString(e), globalVariable.getEncryptedPreference("mmMyKey", MainPageV2Activity.this, true));
                }

                // The progress dialog is dismissed after success, error codes and exceptions
                // alike. loginTimeOut dismisses it on its own path.
                progress_dialog.dismiss();


            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {
                progress_dialog.dismiss();
            }
        };

        new RequestTask().execute("POST", "member/getData", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), update_handler);
    }

    /*取得相關連結*/
    private void getWebLinkData() {
        HashMap<String, Object> paramMap = new HashMap<>();
        new RequestTask().execute("POST", "common/webLink/other", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:
                            ArrayList<Map> temp = (ArrayList<Map>) response.get("data");

                            ExtendedDataHolder.getInstance(MainPageV2Activity.this).putExtra("webLinkList", temp, MainPageV2Activity.this);
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, response.get("message").toString());
                            break;
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.sendCommonLogWithPhone(MainPageV2Activity.this, "getWebLinkData error \n log is " + Log.getStackTraceString(e), globalVariable.getEncryptedPreference("mmMyKey", MainPageV2Activity.this, true));
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {

            }
        });
    }



    public void checkView() {
        if (currentFragment instanceof MainPageHomeFragment) {
            ((MainPageHomeFragment) currentFragment).checkData();
        }

    }

    public void initViewPager(final ArrayList<Integer> viewList) {

        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object view) {
                return arg0 == view;
            }

            @Override
            public int getCount() {
                return viewList.size();
            }


            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);

            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(MainPageV2Activity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                progress_dialog.show();
                RequestBuilder<Drawable> requestBuilder = Glide.with(MainPageV2Activity.this)
                        .load(viewList.get(position));
                requestBuilder = requestBuilder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progress_dialog.dismiss();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progress_dialog.dismiss();
                        return false;
                    }
                });
                requestBuilder.into(view);
                container.addView(view);
                return view;
            }
        };


        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The start button shows only on the last page. Moving back to an earlier page
                // hides it again.
                if (i == viewList.size() - 1) {
                    start_btn.setVisibility(View.VISIBLE);
                } else
                    start_btn.setVisibility(View.GONE);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }


    /*設定介面*/
    private void setFragment() {
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        manager = getFragmentManager();
        transaction = manager.beginTransaction();
        if (currentFragment == null) {
            MainPageHomeFragment fragment = new MainPageHomeFragment();
            transaction.replace(R.id.fragment_container, fragment, "mainPageHomeFragment");
        }
        transaction.commit();
    }


    /*設定截圖相關*/
    private void updateUserScreenShotSetting() {
        final HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("settingParam", "personal_screenshot");
        paramMap.put("settingValue", "on");
        new RequestTask().execute("POST", "member/updateUserSetting", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:
                            globalVariable.savePreference("personal_screenshot", paramMap.get("settingValue").toString(), MainPageV2Activity.this);
                            globalVariable.removePreference("screenshot", MainPageV2Activity.this);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {

            }
        });
    }


    /*更新推播機碼*/
    private void doUpdateMachine() {

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        paramMap.put("deviceType", "android");
        paramMap.put("pushToken", globalVariable.getStringPreference("push_token", this));

        paramMap.put("isJb", SecurityUtil.isRooted(getApplicationContext()) ? "1" : "0");
        paramMap.put("appVersion", globalVariable.getVersionName(this));
        paramMap.put("osVersion", "" + Build.VERSION.RELEASE);
        paramMap.put("device", "" + Build.MODEL);
        paramMap.put("deviceId", globalVariable.getAndroidId());

        RequestTaskHandler handler = new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map<String, Object> response) {

                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:

                            break;

                        default:
                            response.get("message").toString();
                            break;
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {

            }
        };
        new RequestTask().execute("POST", "push/updateMachine", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), handler);
    }

    private void getUnreadCount() {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        RequestTaskHandler handler = new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map<String, Object> response) {

                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:
                            int count = (Integer) response.get("data");
                            // A positive count shows the red bell and sets the launcher badge to
                            // that count. Zero or less shows the plain bell and a zero badge.
                            // Badge failures are ignored.
                            if (count > 0) {
                                msg_btn.setImageResource(R.drawable.main_page_v2_bell_red);
                                try {
                                    ShortcutBadger.applyCountOrThrow(MainPageV2Activity.this, count);
                                } catch (ShortcutBadgeException badgeException) {
                                }
                            } else {
                                msg_btn.setImageResource(R.drawable.main_page_v2_bell);
                                try {
                                    ShortcutBadger.applyCountOrThrow(MainPageV2Activity.this, 0);
                                } catch (ShortcutBadgeException badgeException) {
                                }
                            }

                            // The count is stored as a decimal string, for example "3".
                            globalVariable.savePreference("badgeCount", count + "", MainPageV2Activity.this);
                            break;
                        case 9101:
                            String message = response.get("message").toString();

                        default:
                            // Code 9101 falls through from the case above but shows no dialog. All
                            // other codes show the server message.
                            if (code == 9101) {

                            } else {
                                globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, response.get("message").toString());
                            }
                            break;
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, "" + MainPageV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {

            }
        };
        new RequestTask().execute("POST", "push/unreadCount", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), handler);
    }

    public void sendloginEvent() {
        try {
            EventTracker eventLogger = EventTracker.getInstance(this);
            // The user id is sent as the uppercase SHA-256 of mmMyKey, not the raw value.
            eventLogger.setUserProperty("user_id", VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey", this, true)));
            eventLogger.logEvent("login");
        }catch(Exception e){
            Log.getStackTraceString(e);
            globalVariable.sendCommonLog(this, "sendloginEvent error\n" + Log.getStackTraceString(e));
        }
    }



    @Override
    public void onBackPressed() {
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        manager = getFragmentManager();
        /*如果首頁fragment被呼叫且放入回執行棧*/
        if (currentFragment instanceof MainPageHomeFragment) {

            // A second back press within 2000 ms of the first exits the process. The first press
            // shows a toast and arms the flag, and the delayed runnable disarms it.
            if (doubleBackToExitPressedOnce) {
                globalVariable.unregisterObservers();
                // customNo is cleared before exiting, the same as in onDestroy.
                globalVariable.removePreference("customNo", this);
                System.exit(0);
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "再按一次退出App", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            // On any other fragment, back pops the fragment back stack instead of exiting.
            manager = getFragmentManager();
            manager.popBackStack();
        }

    }

    @Override
    public void onClick(View view) {
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        Intent intent = null;
        switch (view.getId()) {
            case R.id.circle_menu_view:
            case R.id.circle_menu_btn:
                intent = new Intent(this, MainMenuActivity.class);
                break;
            case R.id.info_btn:
                String customNo = "";
                intent = new Intent(this, BillInfoActivity.class);
                if (currentFragment instanceof MainPageHomeFragment) {
                    customNo = ((MainPageHomeFragment) currentFragment).getCustomNo();

                } else
                    customNo = "";
                // customNo is attached only when the home fragment supplies a non-empty number.
                // Otherwise BillInfoActivity receives no customNo extra.
                if (!customNo.equals(""))
                    intent.putExtra("customNo", customNo);
                break;
            case R.id.case_btn:
                intent = new Intent(this, CaseV2Activity.class);
                break;
            case R.id.member_btn:
                intent = new Intent(this, MemberSettingActivity.class);
                break;
            case R.id.more_btn:
                intent = new Intent(this, MoreActivity.class);
                break;
            case R.id.start_btn:
                // Finishing the tutorial hides it and stores a per-user flag keyed by the SHA-256
                // of mmMyKey, so declare() skips the tutorial from then on. If hashing throws, the
                // flag and biometric prompt are skipped but the home fragment is still set.
                ta_layout_zone.setVisibility(View.GONE);
                String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", this, true);
                try {
                    String hashedId = VerificationUtil.doSha256UpperCase(phoneNo);
                    globalVariable.saveBooleanPreference(hashedId + "_startTA", true, this);
                    showInitBiometricDialog();
                }catch(Exception e) {
                }
                setFragment();
                break;

            case R.id.msg_btn:
                intent = new Intent(this, MsgV2Activity.class);
                break;
            case R.id.alert_btn:
                getQa();
                break;
            case R.id.call1911_btn:
                intent = new Intent(this, ServcieMainActivity.class);
                break;
            case R.id.page_next_btn:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                break;
            case R.id.page_back_btn:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                break;
        }
        if (intent != null)
            startActivity(intent);
    }



    //check permission START
    private void check_permission() {

        // The camera permission is requested at most once per load, and only while not yet
        // granted.
        camera_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (camera_permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }

    }



    private void doMainAction(boolean isUpdate) {
        declare();

        // Asks for the camera permission only until the user has confirmed the denial dialog once,
        // which sets isCameraAlert.
        if(!globalVariable.getBooleanPreference("isCameraAlert", this)) {
            check_permission();
        }

        // The update prompt takes precedence: while it shows, any "pid" or "type" push extras from
        // the launch intent are not acted on.
        if(isUpdate) {
            final AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            errorDialog.setCancelable(false);
            errorDialog.show();
            View layoutView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, layoutView, R.id.msg_textView);
            String msg = "攸關使用功能，建議請您更新會員相關資料。";
            msg_textView.setText(msg);
            LinearLayout ok_btn = (LinearLayout) layoutView.findViewById(R.id.ok_btn);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    // goToUpdate is reset to "N" before opening account editing, so the prompt
                    // depends on the next server load.
                    globalVariable.savePreference("goToUpdate", "N", MainPageV2Activity.this);
                    String goToUpdate = globalVariable.getStringPreference("goToUpdate", MainPageV2Activity.this);
                    Intent intent = new Intent(MainPageV2Activity.this, MemberEditAccountActivity.class);

                    startActivity(intent);
                }
            });
        }else if(bundle != null && bundle.containsKey("pid")) {
            String pid = bundle.getString("pid");
            Intent intent = new Intent(MainPageV2Activity.this, MsgV2Activity.class);
            intent.putExtra("pid", bundle.getString("pid"));
            startActivity(intent);
        }else if (bundle != null && bundle.containsKey("type")) {
            String type = bundle.getString("type");
            // Only these five reward types open RewardPointActivity. Any other type leaves the
            // user on the home page.
            if ("1001".equals(type) || "1002".equals(type) || "1003".equals(type) || "1004".equals(type) || "1011".equals(type)) {
                Intent intent = new Intent(MainPageV2Activity.this, RewardPointActivity.class)
                        .putExtra("type", bundle.getString("type"));
                startActivity(intent);
            }
        }


    }

    private void getQa() {
        final HashMap<String, Object> paramMap = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        new RequestTask().execute("POST", "/common/qa", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(final Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:
                            ArrayList<Map> temp = (ArrayList<Map>) response.get("data");
                            Map current = null;
                            for (Map object : temp) {
                                // Picks the question whose id reads "16" as a string. If none is
                                // found, nothing opens and no message is shown.
                                if ("16".equals(String.valueOf(object.get("id")))) {
                                    current = object;
                                    break;
                                }
                            }
                            if (current != null) {
                                Intent intent = new Intent(MainPageV2Activity.this, AboutQADetailActivity.class);
                                intent.putExtra("type", "main");
                                for (String key : (Set<String>) current.keySet()) {
                                    // Every field of the entry is passed as a string extra. A null
                                    // value throws and ends in the generic error dialog.
                                    intent.putExtra(key, current.get(key).toString());
                                }
                                startActivity(intent);
                            }
                            break;
                        default:
                            globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, response.get("message").toString());
                            break;
                    }

                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, "" + MainPageV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }


                progress_dialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {

                progress_dialog.dismiss();
            }

        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            isShowedPermissionDialog = true;
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, nothing else to do.
            } else {
                // Permission request was denied.

                final AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
                errorDialog.setCancelable(false);
                errorDialog.show();
                View layoutView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
                TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, layoutView, R.id.msg_textView);
                String msg = getResources().getString(R.string.camera_error);
                msg_textView.setText(msg);
                LinearLayout ok_btn = (LinearLayout) layoutView.findViewById(R.id.ok_btn);
                TextView ok_textView = (TextView) layoutView.findViewById(R.id.ok_textView);
                ok_textView.setText(getResources().getString(R.string.I_know));
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                        globalVariable.saveBooleanPreference("isCameraAlert", true, MainPageV2Activity.this);

                    }
                });


            }
        }

    }

    private void declare() {
        info_btn = (LinearLayout) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        case_btn = (LinearLayout) findViewById(R.id.case_btn);
        case_btn.setOnClickListener(this);

        member_btn = (LinearLayout) findViewById(R.id.member_btn);
        member_btn.setOnClickListener(this);

        more_btn = (LinearLayout) findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);

        circle_menu_btn = (ImageButton) findViewById(R.id.circle_menu_btn);
        circle_menu_btn.setOnClickListener(this);
        msg_btn.setOnClickListener(this);

        alert_btn = (ImageView) findViewById(R.id.alert_btn);
        alert_btn.setOnClickListener(this);

        int screenWidth = globalVariable.getScreenWidthDp(this);
        // On screens 360 dp wide or narrower, the menu button is resized to 50x94 dp. This is
        // posted so it runs after the first layout.
        if (screenWidth <= 360) {
            circle_menu_btn.post(new Runnable() {
                @Override
                public void run() {
                    int width = circle_menu_btn.getMeasuredHeight();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) circle_menu_btn.getLayoutParams();
                    lp.width = (int) globalVariable.dpToPx(MainPageV2Activity.this, 50);
                    lp.height = (int) globalVariable.dpToPx(MainPageV2Activity.this, 94);
                    circle_menu_btn.setLayoutParams(lp);
                }
            });

        }


        try {
            String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", this, true);

            String hashedId = VerificationUtil.doSha256UpperCase(phoneNo);

            // Without the per-user tutorial flag, the server decides which tutorial to show. With
            // it, the home fragment and the biometric prompt come straight away.
            if (!globalVariable.getBooleanPreference(hashedId + "_startTA", this)) {
                checkUserExists();
            } else {
                setFragment();
                showInitBiometricDialog();
            }
        }catch(Exception e) {

        }


        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);
        rippleBackground.startRippleAnimation();


        getWebLinkData();

    }

    /*會員是否存在 */
    private void checkUserExists() {
        HashMap<String, Object> paramMap = android.support.v4.media.ScreenSnippets.showThenNewParams(progress_dialog);
        paramMap.put("userID", globalVariable.getEncryptedPreference("mmMyKey", this, true));

        // This lookup is sent with an empty access token.
        new RequestTask().execute("POST", "member/register/checkUserExists", "", paramMap,
                getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void loginTimeOut(Map<String, Object> response) {
                        progress_dialog.dismiss();
                    }

                    @Override
                    public void onPostExecute(final Map<String, Object> response) {

                        try {
                            int code = (int) response.get("code");
                            switch (code) {
                                case 1:
                                    boolean isNewMember = (boolean) ((Map) response.get("data")).get("isNewMember");
                                    boolean isOldMember = (boolean) ((Map) response.get("data")).get("isOldMember");
                                    boolean isTppipMember = (boolean) ((Map) response.get("data")).get("isTppipMember");
                                    // New or old members get idList2 (five old_pic images);
                                    // everyone else gets idList1 (six new_pic images). setData
                                    // must run first, because the adapter keeps a reference to the
                                    // list it is given.
                                    if(isNewMember || isOldMember) {
                                        setData();
                                        initViewPager(idList2);
                                    }else{
                                        setData();
                                        initViewPager(idList1);
                                    }
                                    ta_layout_zone.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    // Any result code other than 1 hides the tutorial area.
                                    ta_layout_zone.setVisibility(View.GONE);
                                    break;
                            }
                        } catch (final Exception e) {
                            Log.getStackTraceString(e);
                            ta_layout_zone.setVisibility(View.GONE);
                            String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", MainPageV2Activity.this, true);
                            globalVariable.sendCommonLogWithPhone(MainPageV2Activity.this, "checkUserExists error\n" + Log.getStackTraceString(e), phoneNo);
                        }
                        progress_dialog.dismiss();
                    }
                });
    }

    public void setData(){
        // Both lists are cleared before filling, so repeated calls do not duplicate pages. The
        // start button stays hidden until the last page is reached.
        idList1.clear();
        idList1.add(R.drawable.new_pic1);
        idList1.add(R.drawable.new_pic2);
        idList1.add(R.drawable.new_pic3);
        idList1.add(R.drawable.new_pic4);
        idList1.add(R.drawable.new_pic5);
        idList1.add(R.drawable.new_pic6);

        idList2.clear();
        idList2.add(R.drawable.old_pic1);
        idList2.add(R.drawable.old_pic2);
        idList2.add(R.drawable.old_pic3);
        idList2.add(R.drawable.old_pic4);
        idList2.add(R.drawable.old_pic5);
        start_btn.setVisibility(View.GONE);
    }


    @Override
    public void onResume() {
        super.onResume();

        /*檢查**/
        if (bundle != null && bundle.containsKey("pid")) {
            String pid = bundle.getString("pid");

        }
        /*token 是否快要timeout**/
        if (globalVariable != null) {
            if (bundle != null && "login".equals(bundle.getString("type"))) {
                // The first resume after a login launch only clears isInit. Token refresh or check
                // starts from the next resume, such as returning from another screen.
                if (!isInit) {
                    String expires_in = globalVariable.getStringPreference("expires_in", this);
                    // Refresh when the remaining token lifetime in seconds is below
                    // tokenRefreshPeriod (3600, one hour). For example, expires_in "1200" triggers
                    // a refresh and "5000" only a check. An empty value skips straight to the
                    // check.
                    if (!"".equals(expires_in) && Integer.parseInt(expires_in) < tokenRefreshPeriod) {
                        globalVariable.checkTokenAndLogin(this);
                    } else {
                        globalVariable.checkTokenExpiry(this);
                    }
                } else {
                    isInit = false;
                }


            }

        }
        //當需求去詢問權限時,因為權限設定完成後,還能回到APP繼續執行,因此這邊需要增加例外
        if (isShowedPermissionDialog == false)
            getUnreadCount();
        else
            isShowedPermissionDialog = false;


        if (globalVariable != null) {
            globalVariable.activityContext = this;
        }
        // From Android 13 on, a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps "getMemberData" broadcasts limited to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMyBroadcastRecvier, mIntentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMyBroadcastRecvier, mIntentFilter);
        }
    }

    /*receiver*/
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads with isInit false. Push registration and doMainAction are not repeated; the
            // home fragment only re-reads its data through checkView.
            getMemberData(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (globalVariable != null) {
            // Leaving this activity clears the stored access token and the selected customer
            // number.
            globalVariable.removePreference("access_token", this);
            globalVariable.removePreference("customNo", this);
            globalVariable.unregisterObservers();
        }
        if (mMyBroadcastRecvier != null) {
            // Registration happens in every onResume, while unregistration happens only here.
            unregisterReceiver(mMyBroadcastRecvier);
        }

        String customNo = globalVariable.getStringPreference("customNo", this);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            Bundle extra = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // With a "title" extra, the routing order is: pay "true11" opens payment, then reward
            // types open reward points, and anything else opens the message screen with its pid,
            // src and apply.
            String pid = extra.getString("title");
            if (extra.containsKey("title")) {
                Intent tmp = null;
                String pay = extra.getString("pay");
                if ("true11".equals(pay)) {
                    tmp = new Intent(this, PaymentV2Activity.class);
                    if (tmp != null)
                        startActivity(tmp);
                } else if (extra.containsKey("type")) {
                    String type = extra.getString("type");
                    if ("1001".equals(type) || "1002".equals(type) || "1003".equals(type) || "1004".equals(type) || "1011".equals(type)) {
                        tmp = new Intent(this, RewardPointActivity.class)
                                .putExtra("type", extra.getString("type"));

                        if (tmp != null)
                            startActivity(tmp);
                    }
                }else {
                    Intent intent_ibon = new Intent(this, MsgV2Activity.class);
                    intent_ibon.putExtra("pid", extra.getString("pid"));

                    if (extra.containsKey("src")) {
                        intent_ibon.putExtra("src", extra.getString("src"));
                    }
                    if (extra.containsKey("apply")) {
                        intent_ibon.putExtra("apply", extra.getString("apply"));
                    }
                    startActivity(intent_ibon);
                }
                extra.remove("returnStatus");
            } else if ("toCase".equals(extra.getString("type"))) {
                Intent newIntent = new Intent(this, CaseV2Activity.class);
                startActivity(newIntent);
            }
            // getIntent now returns the new intent. The bundle field still holds the extras from
            // onCreate.
            this.setIntent(intent);
        }
    }


    /****生物辨別初始彈窗****/
    private void showInitBiometricDialog() {
        // The biometric prompt appears until either button is tapped. Both buttons set
        // isFirstLogin to "Y" and then chain to the screenshot prompt, so that prompt always
        // follows.
        if(!"Y".equals(globalVariable.getStringPreference("isFirstLogin", this))) {
            final AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            errorDialog.setCancelable(false);
            errorDialog.show();
            View layoutView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, layoutView, R.id.msg_textView);
            String text = "是否啟用生物識別作為快速登入之用?";
            msg_textView.setText(text);

            LinearLayout ok_btn = (LinearLayout) layoutView.findViewById(R.id.ok_btn);
            LinearLayout cancel_btn = (LinearLayout) layoutView.findViewById(R.id.close_btn);
            TextView cancel_btn_text = (TextView) layoutView.findViewById(R.id.close_textView);
            TextView ok_btn_text = (TextView) layoutView.findViewById(R.id.ok_textView);
            ok_btn_text.setText(getResources().getString(R.string.button_enable));
            cancel_btn_text.setText(getResources().getString(R.string.dialog_btn_cancel));
            cancel_btn.setVisibility(View.VISIBLE);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    globalVariable.savePreference("isFirstLogin", "Y", MainPageV2Activity.this);
                    updateUserSetting();
                    showInitScreenShotDialog();
                }
            });
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    globalVariable.savePreference("isFirstLogin", "Y", MainPageV2Activity.this);
                    showInitScreenShotDialog();

                }
            });
        }else {
            showInitScreenShotDialog();
        }
    }

    private void updateUserSetting() {
        // No server call is made if quick login is already stored as "true".
        if("true".equals(globalVariable.getStringPreference("personal_quickly_login", this))) {
            return;
        }
        final HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("settingParam", "personal_quickly_login");
        paramMap.put("settingValue", "true");
        new RequestTask().execute("POST", "member/updateUserSetting", globalVariable.getStringPreference("access_token", this), paramMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map<String, Object> response) {
                try {
                    int code = (Integer) response.get("code");
                    switch (code) {
                        case 1:
                            globalVariable.savePreference("personal_quickly_login", paramMap.get("settingValue").toString(), MainPageV2Activity.this);
                        default:
                            globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, response.get("message").toString());
                            break;
                    }
                } catch (Exception e) {
                    globalVariable.showSimpleErrorDialog(MainPageV2Activity.this, MainPageV2Activity.this.getResources().getString(R.string.system_alert_dialog_error_title)+"MS");
                }
            }

            @Override
            public void loginTimeOut(Map<String, Object> response) {

            }
        });

    }

    /****截圖初始彈窗****/
    private void showInitScreenShotDialog() {
        // No screenshot prompt is shown when checkScreenshotPermission returns true.
        if(globalVariable.isScreenshotEnabled()) {
            return;
        }
        // This prompt appears only until either button is tapped once. Only enabling sends the
        // setting to the server.
        if(!"Y".equals(globalVariable.getStringPreference("isFirstScreenShot", this))) {
            final AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
            errorDialog.setCancelable(false);
            errorDialog.show();
            View layoutView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
            TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, layoutView, R.id.msg_textView);
            String text = "是否開啟「截圖」功能?";
            msg_textView.setText(text);

            LinearLayout ok_btn = (LinearLayout) layoutView.findViewById(R.id.ok_btn);
            LinearLayout cancel_btn = (LinearLayout) layoutView.findViewById(R.id.close_btn);
            TextView cancel_btn_text = (TextView) layoutView.findViewById(R.id.close_textView);
            TextView ok_btn_text = (TextView) layoutView.findViewById(R.id.ok_textView);
            ok_btn_text.setText(getResources().getString(R.string.button_enable));
            cancel_btn_text.setText(getResources().getString(R.string.dialog_btn_cancel));
            cancel_btn.setVisibility(View.VISIBLE);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    globalVariable.savePreference("isFirstScreenShot", "Y", MainPageV2Activity.this);
                    updateUserScreenShotSetting();
                }
            });
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    globalVariable.savePreference("isFirstScreenShot", "Y", MainPageV2Activity.this);

                }
            });
        }
    }

    /****提醒綁定電號彈窗****/
    private void toAddCustNo() {
        final AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        errorDialog.setCancelable(false);
        errorDialog.show();
        View layoutView = getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, layoutView, R.id.msg_textView);
        String text = "貴用戶尚未綁定電號，建議您可至電號管理設定綁定電號後，可提供更多服務。";
        msg_textView.setText(text);

        LinearLayout ok_btn = (LinearLayout) layoutView.findViewById(R.id.ok_btn);
        LinearLayout cancel_btn = (LinearLayout) layoutView.findViewById(R.id.close_btn);
        TextView cancel_btn_text = (TextView) layoutView.findViewById(R.id.close_textView);
        TextView ok_btn_text = (TextView) layoutView.findViewById(R.id.ok_textView);
        ok_btn_text.setText(getResources().getString(R.string.dialog_btn_ok));
        cancel_btn_text.setText("下次再說");
        cancel_btn.setVisibility(View.VISIBLE);

        Window window = errorDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // The dialog width is the screen width minus 40 dp. For example, a 1080 px screen at
        // density 3 gives 960 px.
        window.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the add screen instead
                // of stacking another one.
                startActivity(new Intent(MainPageV2Activity.this, ENubmerAddActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
    }

    public void setPointZone(){
        point_zone1 = (RelativeLayout) findViewById(R.id.point_zone1);
        ImageView point_zone1_baby = (ImageView) findViewById(R.id.point_zone1_baby);
        point_zone1_baby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRewardPointActivity();
            }
        });
        LinearLayout point_zone1_text = (LinearLayout) findViewById(R.id.point_zone1_text);
        point_zone1_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRewardPointActivity();
            }
        });
        ImageView point_zone1_down_imageView = (ImageView) findViewById(R.id.point_zone1_down_imageView);
        point_zone1_down_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two point-zone views toggle each other, so exactly one of them is visible
                // after each tap.
                point_zone1.setVisibility(View.GONE);
                point_zone2.setVisibility(View.VISIBLE);
            }
        });
        point_zone2 = findViewById(R.id.point_zone2);
        TextView point_zone2_text = (TextView) findViewById(R.id.point_zone2_text);
        point_zone2_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                point_zone1.setVisibility(View.VISIBLE);
                point_zone2.setVisibility(View.GONE);
            }
        });
        ImageView point_zone2_right_imageView = (ImageView) findViewById(R.id.point_zone2_right_imageView);
        point_zone2_right_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRewardPointActivity();
            }
        });
    }

    public void toRewardPointActivity(){
        Intent intent;
        try{
            String hashedId = VerificationUtil.doSha256UpperCase(globalVariable.getEncryptedPreference("mmMyKey", MainPageV2Activity.this, true));
            // The tppip.html notice is shown first until the per-user read flag, keyed by the
            // hashed mmMyKey, is set. After that, reward points open directly.
            if (globalVariable.getBooleanPreference(hashedId + "_isReadTppipHmtl", this)) {
                intent = new Intent(this, RewardPointActivity.class);
            } else {
                String html = globalVariable.readStreamToString(getAssets().open("tppip.html"));
                intent = new Intent(this, RewardPrivacyWebV3Activity.class).
                        putExtra("loadData", html).putExtra("title", "本專區串接電力即點APP請先詳閱");
            }
            startActivity(intent);
        }catch(Exception e) {
            Log.getStackTraceString(e);
        }

    }
}
