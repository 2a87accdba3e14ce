package com.renratix.mobilecounter.android.app.v2.homeControl;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.home.matter.Matter;
import com.google.android.gms.home.matter.commissioning.CommissioningClient;
import com.google.android.gms.home.matter.commissioning.CommissioningRequest;
import com.google.home.HomeClient;
import com.google.home.HomeDevice;
import com.google.home.Structure;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlinx.coroutines.Job;
import unnamed.ApplianceItem;
import unnamed.DeviceControl;
import unnamed.DeviceControlDialog;
import unnamed.DeviceFanControlDialog;
import unnamed.DeviceInfo;
import unnamed.DeviceLightControlDialog;
import unnamed.HomeApiHelper;
import unnamed.PrivacyDialog;

/**
 * Activity used for Home appliance controllable device.
 */
public class HomeControlActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout rootLayout;
    public TextView plusButton;
    public ImageView backButton, titleInfoButton, userButton;
    public HomeClient homeAccount;
    private RecyclerView applianceList;
    private GlobalVariable globalVariable;
    /**
     * Loading dialog shared by the server check; shown before the request and dismissed on both
     * success and failure.
     */
    public Dialog loadingDialog ;
    // Client used to start the device setup flow.
    private CommissioningClient intentClient;
    // Activity launcher to start setup device flow.
    private ActivityResultLauncher<IntentSenderRequest> activityLauncher;
    // A self-defined device list.
    public List<ApplianceItem> items = new ArrayList<>();
    // The device search results fetched from Google Home cloud.
    public ArrayList<HomeDevice> supportedDevices  = new ArrayList<>();

    private static final String TAG = HomeControlActivity.class.getSimpleName();

    // The Google Home bound last; each card carries its own Home.
    public Structure home;

    // The structure adapter.
    public ApplianceAdapter adapter; // 在 bindHome 中初始化
    // Devices of every synced Home, keyed by device id.
    private final Map<String, HomeDevice> devicesByName = new HashMap<>();

    /**
     * Live state subscriptions keyed by device id; at most one per id, and each removed entry is
     * cancelled with cancel(null).
     */
    private final Map<String, Job> subscriptions = new HashMap<>();

    // Device types that are listed and controlled here.
    private final static Set<String> SUPPORTED_TYPES = SetsKt.setOf(
            "RoomAirConditionerDevice",
            "FanDevice",
            "OnOffPluginUnitDevice",
            "OnOffLightDevice",
            "DimmableLightDevice",
            "ColorTemperatureLightDevice",
            "ExtendedColorLightDevice"
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_control);

        rootLayout = findViewById(R.id.root_layout);

        initViews();
    }

    // UI setup
    private void initViews() {
        globalVariable = (GlobalVariable)getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(this, loadingDialog) ;

        globalVariable.attachTouchListenerRecursive((LinearLayout) findViewById(R.id.root_layout));

        plusButton = findViewById(R.id.plus_btn);
        plusButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleInfoButton = findViewById(R.id.title_info_btn);
        titleInfoButton.setOnClickListener(this);
        userButton = findViewById(R.id.user_btn);
        userButton.setOnClickListener(this);

        // Initialize account and observe authorization states.
        initAccount();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onDestroy() {
        // Views are removed before super.onDestroy, and subscriptions are cancelled after it, so
        // no state callback outlives the activity.
        rootLayout.removeAllViews();
        super.onDestroy();
        clearSubscriptions();
    }

    /**
     * Creates the account client, then starts the auth check; any exception is only logged, which
     * leaves activityLauncher null and breaks the plus button.
     */
    private void initAccount() {
        try {
            homeAccount = HomeApiHelper.INSTANCE.createClient(this);
            homeAccount.registerActivityResultCallerForPermissions(this);
            // Observe authorization states.

            observeAuthState();
            // The launcher must be registered here during onCreate, because startDeviceSetup later
            // only launches it.
            activityLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> ((ActivityResult) result).getResultCode());
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

    }

    /**
     * Observe authorization state:
     * - If authorized, check the user with the server.
     * - If not authorized, request authorization.
     */
    private void observeAuthState() {
        // An authorized account goes on to the server disclaimer check. Otherwise authorization is
        // requested, but that result is ignored here, so the list loads only after the user button
        // succeeds.
        HomeApiHelper.INSTANCE.checkAuthorization(homeAccount, new HomeApiHelper.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean) {
                handleResult(aBoolean);
            }

            private void handleResult(Boolean isAuthorized) {
                if (isAuthorized) {
                    onUserAgreed();
                } else {
                    HomeApiHelper.INSTANCE.requestAuthorization(homeAccount, new HomeApiHelper.ResultCallback<Unit>() {
                        @Override
                        public void onResult(Unit authorizationAuthorizationResult) {
                            handleResult(authorizationAuthorizationResult);
                        }

                        private void handleResult(Unit authorizationAuthorizationResult) {
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Checks the user's disclaimer status on the server:
     * loads the Homes if agreed, otherwise shows the privacy terms.
     */
    private void onUserAgreed(){
        // The dialog is dismissed on both the success and failure paths of the request, so every
        // show has a matching dismiss.
        loadingDialog.show();
        HashMap params = new HashMap<>();
        new RequestTask().execute("POST", "smarthome/checkUser", globalVariable.getStringPreference("access_token", this), params, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    // Any code other than 1 shows the server message and stops. A missing code or
                    // data throws, which is caught below and shows the generic error instead.
                    if (((Integer) result.get("code")).intValue() != 1) {
                        globalVariable.showSimpleErrorDialog(HomeControlActivity.this, result.get("message").toString());
                    } else if ("agree".equals(GlobalVariable.getMapString((Map) result.get("data"), "disclaimer", ""))) {
                        onAccountVerified(homeAccount);
                    } else {
                        showPrivacyDialog();
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    globalVariable.showSimpleErrorDialog(HomeControlActivity.this,
                            "" + getResources().getString(R.string.system_alert_dialog_error_title));
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map result) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Retrieve the account's Homes and fetch the devices of each.
     */

    private void loadHomes() {

        // Get all Homes.
        HomeApiHelper.getHomes(homeAccount, new HomeApiHelper.ResultCallback<List<Structure>>() {
            @Override
            public void onResult(List<Structure> result) {
                handleResult(result);
            }

            private void handleResult(List<Structure> result) {
                // Clears the results before each reload so repeated loads do not pile up
                // duplicates. Adds elsewhere happen without this lock.
                synchronized (supportedDevices) {
                    supportedDevices.clear();
                }

                // An account with no Homes shows only a toast, and the list stays empty.
                if (result.isEmpty()) {
                    Toast.makeText(HomeControlActivity.this, "此 Google 帳號下沒有任何建立好的家庭環境。", Toast.LENGTH_SHORT).show();

                    return;
                }

                // Each Home is fetched on its own, and its cards are added to those of the other
                // Homes.
                for (Structure home : result) {
                    if (home == null) {
                        continue;
                    }

                    // Perform action for the selected Home.
                    onHomeFound(home);
                }
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    /**
     * Find supported devices within this Home.
     */
    private void onHomeFound(Structure home) {

        fetchAppliances(home);
    }

    /**
     * Click button handler
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.plus_btn:
                startDeviceSetup();
                break;
            case R.id.user_btn:
                HomeApiHelper.INSTANCE.requestAuthorization(homeAccount, new AuthorizationCallback(this));
                break;
            case R.id.title_info_btn:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/mapp-2019/web/remotecontrol.html"));
                startActivity(browserIntent);
                break;
        }
    }

    /**
     * Start device setup of Google Home.
     */
    private void startDeviceSetup() {
        // A new client is created on every tap. The request is sent only on API 27 and above, and
        // on older versions the tap does nothing.
        intentClient = Matter.getCommissioningClient(this);
        CommissioningRequest request =
                CommissioningRequest.builder().setStoreToGoogleFabric(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            intentClient
                    .commissionDevice(request)
                    .addOnSuccessListener(
                            result -> {
                                IntentSender intentSender = (IntentSender) result;
                                IntentSenderRequest intentSenderRequest =
                                        new IntentSenderRequest.Builder(intentSender).build();
                                // The launcher registered in initAccount starts the setup flow;
                                // its result is passed to ActivityResult.getResultCode().
                                activityLauncher.launch(intentSenderRequest);
                            })
                    .addOnFailureListener(e -> {});
        }
    }

    /**
     * Fetch the structures and their appliances in a Home.
     */
    private void fetchAppliances(Structure home) {

        HomeApiHelper.getDevices(home, new HomeApiHelper.ResultCallback<List<HomeDevice>>() {
            @Override
            public void onResult(List<HomeDevice> result) {
                handleResult(result);
            }

            private void handleResult(List<HomeDevice> devices) {
                // A Home with no devices returns early and never calls bindHome, so it adds no
                // cards.
                if (devices.isEmpty()) {
                    return;
                }

                // 遍歷所有設備，並儲存支援的類型
                for (HomeDevice device : devices) {
                    String type = DeviceInfo.getTypeName(device);
                    if (SUPPORTED_TYPES.contains(type)) {
                        // Appends to the shared list without the lock used when clearing, and
                        // devices are never deduplicated across Homes.
                        supportedDevices.add(device);
                    }
                }

                // 獲取所有支援設備後，接著綁定 home 物件以準備加載
                onAppliancesFetched(home);
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Bind the fetched Home, and their devices to structure list UI.
     */
    private void bindHome(Structure home) {
        // Every call builds a new adapter over the shared items; the cards and subscriptions of
        // the other Homes stay.
        this.home = home;

        applianceList = findViewById(R.id.rvAppliances);
        // A two-column grid of device cards.
        applianceList.setLayoutManager(new GridLayoutManager(this, 2));

        /* 1. 建立 Adapter，同時把兩個 lambda 傳進去 */
        adapter = new ApplianceAdapter(
                items,
                /* itemClickListener : 處理卡片點擊 */

                item -> {
                    String type = DeviceInfo.getTypeName(item.getDevice());

                    // A dialog opens only while the device is on. Any type containing
                    // "LightDevice" counts as a light, and plug units never get a dialog.
                    if ("RoomAirConditionerDevice".equals(type) && item.isOn()) {
                        DeviceControlDialog.newInstance(item)
                                .show(getSupportFragmentManager(), "DeviceControlDialog");
                    } else if ("FanDevice".equals(type) && item.isOn()) {
                        DeviceFanControlDialog.newInstance(item)
                                .show(getSupportFragmentManager(), "DeviceFanControlDialog");
                    } else if (type.contains("LightDevice") && item.isOn()) {
                        DeviceLightControlDialog.newInstance(item)
                                .show(getSupportFragmentManager(), "DeviceLightControlDialog");
                    }
                },

                /* onToggleClick : 處理 Switch 切換 --------------------------- */
                (item, isOn, toFill) -> {

                    HomeDevice device = item.getDevice();
                    // Items without a device object are ignored, so the switch stays as the user
                    // set it.
                    if (device == null) return;

                    DeviceControl.ToggleCallback<Unit> callback = new DeviceToggleCallback(HomeControlActivity.this, device, isOn, toFill, item);
                    DeviceControl.setOnOff(device, isOn, callback);
                }
        );

/* 2. 設定 RecyclerView Adapter */
        applianceList.setAdapter(adapter);

/* 3. 重新同步此 Home 的設備 */
        if (home != null) {
            HomeApiHelper.loadDevices(
                    this,
                    home,
                    new HomeApiHelper.ResultCallback<List<HomeDevice>>() {
                        @Override
                        public void onResult(List<HomeDevice> devices) {
                            handleResult(devices);
                        }

                        private void handleResult(List<HomeDevice> devices) {
                            // 過濾出支援的裝置
                            List<HomeDevice> filteredDevices = new ArrayList<>();
                            for (HomeDevice device : devices) {
                                String type = DeviceInfo.getTypeName(device);

                                if (SUPPORTED_TYPES.contains(type)) {
                                    filteredDevices.add(device);
                                }
                            }

                            onDevicesLoaded(home, filteredDevices);
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
        }
    }

    /**
     * Issue subscriptions to update device states.
     */
    private void onDevicesLoaded(Structure home, List<HomeDevice> devices) {
        syncDevices(home, devices);
    }

    /**
     * Merges a fresh device list of one Home into the cards: new ids get a card and a subscription,
     * known ids keep their card, and that Home's ids that are gone are unsubscribed and lose their
     * card; the cards of other Homes stay. For example, with a cached {A,B} and a new list {B,C},
     * B is updated, C is added, and A is cancelled.
     */
    private void syncDevices(Structure home, List<HomeDevice> newList) {

        // ── 1. 為方便查找，先建立一個「設備 ID → 設備物件」暫存 Map ──
        Map<String, HomeDevice> latestById = new HashMap<>();
        List<ApplianceItem> updated = new ArrayList<>();   // 本輪刷新後仍存在的項目

        for (HomeDevice d : newList) {
            // Duplicate ids in newList keep the last device object, but each copy still adds a
            // card.
            String id = DeviceInfo.getId(d);
            latestById.put(id, d);

            // 依設備類型決定卡片圖示
            String type = DeviceInfo.getTypeName(d);
            int iconRes;
            if ("RoomAirConditionerDevice".equals(type))        iconRes = R.drawable.icon_device_ac;
            else if ("FanDevice".equals(type))                  iconRes = R.drawable.icon_device_fan;
            else if (type.contains("LightDevice"))    iconRes = R.drawable.icon_device_light;
            else                                                iconRes = R.drawable.icon_device_onoff;



            /* ── 2. 沒見過的新設備 ⇒ 新增卡片 ── */
            if (!devicesByName.containsKey(id)) {

                // New cards start as off, showing a loading status, until the first state callback
                // arrives.
                ApplianceItem item = new ApplianceItem(
                        id,                             // 唯一 ID
                        d,
                        home,
                        d.getName(),                 // 裝置名稱
                        "讀取中...",                                // 預設狀態
                        "---",
                        false,
                        iconRes
                );

                updated.add(item);
                subscribeItem(item);                            // 追蹤設備狀態
            }

            /* ── 3. 既有設備 ⇒ 更新欄位 ── */
            else {
                HomeDevice oldD = devicesByName.get(id);
                ApplianceItem existing = findItem(id);

                // A known id with no matching card is dropped from the list, but it stays in the
                // cache.
                if (existing != null) {
                    existing.setDevice(d);

                    // The name is replaced only when it actually changed; the card still refreshes
                    // in full below.
                    if (oldD != null && !oldD.getName().equals(d.getName())) {
                        // 重命名
                        existing.setName(d.getName());   // 更新顯示名稱
                    }
                    updated.add(existing);
                }
            }
        }

        /* ── 4. 解除已下架設備的訂閱 ── */
        for (Iterator<String> it = devicesByName.keySet().iterator(); it.hasNext(); ) {
            String oldId = it.next();
            ApplianceItem old = findItem(oldId);
            if (!latestById.containsKey(oldId) && old != null && old.getHome() == home) {
                Job sub = subscriptions.remove(oldId);
                if (sub != null) sub.cancel(null);
                it.remove();
            }
        }

        /* ── 5. 提交到 UI 執行緒 ── */
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            for (Iterator<ApplianceItem> it = items.iterator(); it.hasNext(); ) {
                if (it.next().getHome() == home) it.remove();
            }
            items.addAll(updated);

            adapter.refreshAll();     // 全刷
        });

        /* ── 6. 更新本地快取 Map ── */
        devicesByName.putAll(latestById);
    }

    // Subscribes to state updates of one item in its own Home, replacing an earlier subscription.
    private void subscribeItem(ApplianceItem item) {
        // The name is passed to the callback only; the id is the subscription key.
        String id = item.getId();
        String name = item.getName();
        if (subscriptions.containsKey(id)) {
            Job old = subscriptions.remove(id);
            if (old != null) {
                old.cancel(null);
            }
        }
        Job sub = HomeApiHelper.subscribeDeviceState(item.getHome(), id, new SubscriptionCallback(this, name, id));
        subscriptions.put(id, sub);
    }

    private void clearSubscriptions() {
        for (Job future : subscriptions.values()) {
            if (future != null) {
                future.cancel(null);   // 取消訂閱
            }
        }
        subscriptions.clear();
    }

    /**
     * Matches on the card id, even though the parameter is called name. Returns null when there is
     * no match.
     */
    private ApplianceItem findItem(String name) {

        for (ApplianceItem c : items) {
            if (c.getId().equals(name)) return c;
        }

        return null;
    }

    public void showPrivacyDialog(){
        String titleString = "隱私權條款";
        String jsonString = "<html>...</html>";

        Bundle bundle = new Bundle();
        bundle.putString("title", titleString); // 放入字串
        bundle.putString("loadData",jsonString);
        DialogFragment privacyDialog = PrivacyDialog.newInstance(bundle);
        // setCancelable(false) is applied before showing, so this is the only route left when the disclaimer
        // was not agreed.
        privacyDialog.setCancelable(false);
        privacyDialog.show(getSupportFragmentManager(), "PrivacyDialog");
    }

    void onAccountVerified(HomeClient curAccount) {
        clearAndReloadHomes(curAccount);
    }

    /**
     * Clear device list and trigger re-query of Homes
     */
    private void clearAndReloadHomes(HomeClient account) {
        supportedDevices.clear();
        clearSubscriptions();
        devicesByName.clear();
        items.clear();
        if (adapter != null) adapter.refreshAll();
        // GET HOME支援的設備
        loadHomes();
    }

    ApplianceAdapter getAdapter() {
        return adapter;
    }

    public HomeDevice getDevice(String id) {
        // Looks up items, which are replaced on the UI thread, so a device only just synced may
        // not be found yet.
        if (items == null || id == null) return null;
        for (ApplianceItem c : items) {
            if (id.equals(c.getId())) {
                return c.getDevice();   // 取出在 syncDevices() 存入的原始設備物件
            }
        }
        return null;
    }

    private void onAppliancesFetched(Structure currentHome) {
        bindHome(currentHome);
    }

}
