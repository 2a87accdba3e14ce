/*
 * Starts a prepaid payment for one customer number. The number comes from a pick in the
 * bound-number dialog, from an 11-character entry in the text field, or from a QR code (scanned or
 * read from an image) that a server lookup turns into text in the field. customNo, selectedIndex
 * and enableMask record which source is current; the text watcher, the picker and loadElectricList
 * update them. onSendClicked checks that state, requestPrepaidInfo posts the number, and
 * openPayment hands the number and any prepaid amount to the payment activity.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerListV3Activity;
import com.renratix.mobilecounter.android.app.v3.PaymentV3PrepaidActivity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import androidx.core.app.ActivityCompat;

/**
 * Serves as click listener for its own send, scan and picker buttons, and as text watcher for the
 * number field.
 */
public class PrepaidStartFragment extends Fragment implements View.OnClickListener, TextWatcher {
    public static final String TAG = "Yz";
    public View rootView;

    // 自訂介面
    public Dialog loadingDialog;
    public ExtendedDataHolder prefStore;

    //控制項
    public LinearLayout pickerButton, sendButton, dataZone;
    public ImageView scanButton;
    public EditText customNoEditText;
    public TextView electricNoTextView, nicknameTextView, nameTextView, addressTextView;

    //宣告
    public GlobalVariable globalVariable;
    /**
     * Read from ExtendedDataHolder under the key electricList. Entries are maps read by
     * electricNumber, electricName, electricAddr, nickname and verifiedLevel.
     */
    public ArrayList electricList= new ArrayList();	// 帳號綁定的電號列表
    /**
     * Rows of the picker dialog. It is cleared and refilled in place by the search, and the
     * adapter is then told the data changed.
     */
    public ArrayList filteredList = new ArrayList();		// 查詢後的電號列表
    /**
     * Number sent to the server and passed to the payment screen. It is set from a full
     * 11-character entry, from a bound entry shown by bindElectricInfo, or by onSendClicked, and
     * it is reset to null when a pick no longer matches the list.
     */
    public String customNo;
    /**
     * -1 means the number comes from the text field. 0 with a null customNo means nothing has been
     * picked yet. Any other state is an index into electricList.
     */
    public int selectedIndex = 0;
    public static int REQUEST_PICK_IMAGE = 1001;
    public static int REQUEST_SCAN = 1002;
    public TextInputLayout customNoLayout;
    /**
     * True when the number was typed and false when it was taken from the list; forwarded to the
     * payment screen by openPayment.
     */
    public boolean enableMask = false;


    //繼承

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Also fires for text set by code, so setText from the QR lookup or from the picker goes
     * through onInputEdited.
     */
    @Override
    public void afterTextChanged(Editable s) {
        onInputEdited();
    }

    /* --------------------------------------------------------
     * 初始化
     * --------------------------------------------------------*/
    public final void onInputEdited() {
        String customNo = customNoEditText.getText().toString();
        // Empty text leaves the current pick untouched, which is what lets the picker clear the
        // field after a choice without losing it.
        if(!customNo.matches("")){
            // 清空電號綁定資料
            nameTextView.setText("請選擇");
            dataZone.setVisibility(View.GONE);
            // Any typed character switches the source to the field, so onSendClicked will read the
            // number from the text.
            selectedIndex = -1;

            // 完整輸入
            if(customNoEditText.getText().toString().length() == 11){
                this.customNo = customNoEditText.getText().toString();
            }
        }
    }

    /**
     * Uses rootView for every lookup, so it must run after rootView is inflated in onCreateView.
     */
    public final void initViews() {
        // 宣告
        globalVariable = (GlobalVariable) this.getActivity().getApplicationContext();
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        this.getActivity().findViewById(R.id.info_btn).setVisibility(View.VISIBLE);
        prefStore = ExtendedDataHolder.getInstance(this.getActivity());

        // 關聯控制項
        sendButton    = (LinearLayout) rootView.findViewById(R.id.send_btn);
        scanButton = rootView.findViewById(R.id.scan_btn);
        LinearLayout rootLayout = rootView.findViewById(R.id.root_layout);

        // 控制項監聽
        sendButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        globalVariable.attachTouchListenerRecursive(rootLayout);

        // 控制項綁定
        customNoEditText = rootView.findViewById(R.id.customNo_editText);
        customNoEditText.addTextChangedListener(this);
        nameTextView    = rootView.findViewById(R.id.custName_textView);
        addressTextView = rootView.findViewById(R.id.custAddr_textView);
        electricNoTextView = rootView.findViewById(R.id.custNo_textView);
        nicknameTextView = rootView.findViewById(R.id.nickname_textView);
        dataZone = rootView.findViewById(R.id.data_zone);
        customNoLayout = rootView.findViewById(R.id.til_customNo);

        // 帳號資訊
        loadElectricList();
    }


    /* --------------------------------------------------------
     * 主要事件
     * --------------------------------------------------------*/
    // 查餘額按鈕
    public void onSendClicked() {
        // Rejects the request when there is no usable pick and the field is not exactly 11
        // characters. For example, 12345 typed (selectedIndex -1) gives the format error, and an
        // empty field gives the empty error under the input layout.
        if ((selectedIndex == -1 || electricList.size() == 0) && customNoEditText.getText().toString().length() != 11) {
            String msg;
            if (customNoEditText.getText().toString().length() == 0) {
                msg = "電號不可為空";
            } else {
                msg = "電號格式錯誤";
            }
            globalVariable.showInputError(customNoLayout, msg);
            return;
        } else if(electricList.size() != 0 && selectedIndex == 0 && customNo == null){ // 若帳號下有電號但無任何選擇
            globalVariable.showSimpleErrorDialog(getActivity(), "請選擇電號");
            return;
        }

        // Typed numbers set enableMask and list numbers clear it; the flag travels to the payment
        // screen with the number.
        if (selectedIndex == -1) {// 將電號存入類別變數內
            customNo = customNoEditText.getText().toString();
            enableMask = true;
        } else {
            // Example: selectedIndex 2 sends the electricNumber of the third bound entry, whatever
            // the field shows.
            customNo = ((Map) electricList.get(selectedIndex)).get("electricNumber").toString();
            enableMask = false;
        }

        requestPrepaidInfo();
    }

    /**
     * Shows the loading dialog, posts customNo with a forPrepaid flag, and reacts in the callback.
     * Each outcome except a successful reply with no data, or a login timeout, opens the payment
     * screen.
     */
    public final void requestPrepaidInfo(){
        // 顯示對話框
        loadingDialog.show();

        // 建立回呼
        RequestTaskHandler apiCallback = new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map result) {
                try {
                    if (((Integer) result.get("code")).intValue() == 1) {
                        // A data value whose string form is "null" counts as absent. With code 1
                        // and no data, nothing opens and only the loading dialog closes below.
                        if (!result.get("data").toString().equals("null")) {
                            // 取得查詢結果
                            Map data = (HashMap) result.get("data");
                            String prepaid = String.valueOf(data.get("prepaid"));
                            openPayment(prepaid);
                        }
                    } else {
                        // A non-1 code still opens payment when data is present. Without data, the
                        // server message is shown instead.
                        if (!result.get("data").toString().equals("null")) {
                            Map data = (HashMap) result.get("data");
                            String prepaid = String.valueOf(data.get("prepaid"));
                            openPayment(prepaid);
                        } else {
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
                            // Not cancelable, so OK is the only way out, and it continues to
                            // payment with an empty prepaid.
                            dialog.setCancelable(false);
                            dialog.show();
                            final LayoutInflater inflater = getActivity().getLayoutInflater();
                            View rootView = inflater.inflate(R.layout.layout_new_error_dialog_v3, null);
                            dialog.getWindow().setContentView(rootView);
                            TextView title = rootView.findViewById(R.id.msg_textView);
                            title.setText(result.get("message").toString());
                            LinearLayout okButton = rootView.findViewById(R.id.ok_btn);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    openPayment("");
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any failure reading the reply, such as a code that is not an Integer, falls
                    // back to opening payment with an empty prepaid.
                    getLogTag();
                    Log.getStackTraceString(e);
                    openPayment("");
                }

                // Reached after every branch above, including the catch.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map responseData) {
                // On login timeout only the loading dialog closes; no payment screen opens.
                loadingDialog.dismiss();
            }
        };


        // 建立連線
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("customNo", customNo);
        params.put("forPrepaid", true);
        RequestTask apiCust = new RequestTask();
        String path = "applyCase/amiUnbillData";
        // The stored access_token preference is the authorization for the request.
        String authorization = globalVariable.getStringPreference("access_token", this.getActivity());

        // The request runs asynchronously, and its result arrives in apiCallback.
        apiCust.execute(
                "POST", path, authorization, params,
                this.getActivity().getApplicationContext(), apiCallback);
    }

    /**
     * Turns a scanned or decoded QR text into a customer number by asking the server, then writes
     * that number into the field.
     */
    public void queryCustomerByCode(String value) {
        // Keeps the text after the last '?', or the whole value when there is none, because
        // lastIndexOf returns -1 and -1 + 1 is 0. For example, abc?12345678901 gives 12345678901.
        String input = value.substring(value.lastIndexOf('?') + 1, value.length());

        // Only codes of 64 or 11 characters are sent to the server; any other length gets the
        // format alert.
        if (input.length() != 64 && input.length() != 11) {
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(this.getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage("格式錯誤")
                    .setPositiveButton(this.getResources().getString(R.string.correct), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            loadingDialog.dismiss();
                        }
                    }).show();
        } else{
            // 顯示對話框
            loadingDialog.show();
            // 建立回呼
            RequestTaskHandler callback = new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map responseData) {
                    try {
                        // 回應失敗
                        if ((int)responseData.get("code") != 1) {
                            globalVariable.showSimpleErrorDialog(getActivity(), responseData.get("message").toString());
                        } else { // 回應成功
                            if (responseData.get("data").toString().equals("null") == false) {
                                ArrayList data = (ArrayList) responseData.get("data");
                                // Only a single match fills the field; an empty list or several
                                // matches leave it unchanged.
                                if (data.size() == 1) {
                                    String custNo = ((Map) data.get(0)).get("customNo").toString();
                                    String custName = ((Map) data.get(0)).get("name").toString();
                                    // Setting the text passes through afterTextChanged, so the
                                    // pick is cleared and, for 11 characters, customNo takes this
                                    // number.
                                    customNoEditText.setText(custNo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        getLogTag();
                        Log.getStackTraceString(e);
                        // getResources needs the fragment to be attached, so the generic error is
                        // skipped once it has been removed.
                        if (isAdded()) {
                            globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                    }
                    // 關閉對話框
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map responseData) {
                    // 關閉對話框
                    loadingDialog.dismiss();
                }
            };

            // 建立連線
            HashMap<String, Object> params = new HashMap<String, Object>();
            List<String> customNoList = new ArrayList<>();
            customNoList.add(input);
            // The phone number comes from encrypted preferences and is sent with the device id and
            // a one-element list holding the code.
            params.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this.getActivity(), true));
            params.put("deviceId", globalVariable.getDeviceId());
            params.put("customNoList", customNoList);

            RequestTask apiCust = new RequestTask();
            String path = "api/mybill/multi/cust/list";
            String authorization = globalVariable.getStringPreference("access_token", getActivity());

            apiCust.execute(
                    "POST", path, authorization, params,
                    this.getActivity().getApplicationContext(), callback);
        }
    }

    // 顯示拍照Dialog
    public final void showScanDialog(final String path) {
        // Offers a choice between scanning with the camera and reading a QR code from a gallery
        // image. Each option first checks its permission and, when it is missing, requests it
        // instead of starting.
        final Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        dialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog_v3);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Width is the display width less 40dp; height wraps the content.
        window.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(this.getActivity(), 40.0F), LinearLayout.LayoutParams.WRAP_CONTENT);

        final FrameLayout cameraButton = dialog.findViewById(R.id.photo_btn1);
        FrameLayout albumButton = dialog.findViewById(R.id.photo_btn2);
        FrameLayout cancelButton = dialog.findViewById(R.id.cancel_button);


        TextView cameraTextView = dialog.findViewById(R.id.photo1_text);
        cameraTextView.setText("直接掃瞄");
        TextView titleTextView = dialog.findViewById(R.id.title3_textView);
        titleTextView.setText("QrCode識別");

        // 啟動掃描
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // With permission, the scanner opens in return mode, and its text comes back to
                // onActivityResult under REQUEST_SCAN.
                if (globalVariable.hasCameraPermission()) {// 有相機權限
                    startActivityForResult(
                        new Intent(getActivity(), ScanV3Activity.class)
                            .putExtra("type", "return"),
                            PrepaidStartFragment.getScanRequestCode());
                } else {// 相機無權限
                    // The camera permission uses request code 1.
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 1);
                }
            }
        });

        // 開啟相簿
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (globalVariable.hasStoragePermission()) {// 有檔案讀取權限
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent testIntent = new Intent(Intent.ACTION_PICK, uri);
                    testIntent.setType("image/*");

                    // The chooser launches only when some app handles ACTION_PICK for images;
                    // otherwise the tap just closes the dialog.
                    if (packageManager.queryIntentActivities(testIntent, PackageManager.GET_ACTIVITIES).size() > 0) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, uri);
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent = Intent.createChooser(photoPickerIntent, "選取照片");
                        startActivityForResult(photoPickerIntent, PrepaidStartFragment.getPickImageRequestCode());
                    }
                } else {// 檔案權限無效
                    String[] permission;
                    // API 33 and later ask for READ_MEDIA_IMAGES and older versions for
                    // READ_EXTERNAL_STORAGE, both with request code 2.
                    if (Build.VERSION.SDK_INT >= 33) {
                        permission = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
                    } else {
                        permission = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
                    }
                    ActivityCompat.requestPermissions(getActivity(), permission, 2);
                }
            }
        });



        // 取消
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 顯示
        dialog.show();

        // 靜態裝置資訊檢查
        PackageManager pm = getActivity().getPackageManager();
        // Checked after show, so on a device without a camera the scan option is removed from the
        // already visible dialog.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {// 無照相機功能，隱藏功能選項
            cameraButton.setVisibility(View.GONE);
        }
    }


    // 更新選取的電號索引
    public final void findElectricIndex(String eNumber) {
        // Walks the whole list, so with duplicate numbers the last match wins. With no match,
        // selectedIndex keeps its old value.
        for (int i = 0; i < electricList.size(); i++) {
            if (((Map) electricList.get(i)).get("electricNumber").toString().equals(eNumber)) {
                selectedIndex = i;
            }
        }
    }

    // 顯示電號資訊
    public final void bindElectricInfo(Map electric) {
        // Fills the info zone from one list entry and makes that entry's number the current
        // customNo.
        dataZone.setVisibility(View.VISIBLE);

        nameTextView.setText(electric.get("electricName").toString());
        // Name and address are masked by GlobalVariable helpers after being set.
        globalVariable.maskMiddleTextView(nameTextView);

        addressTextView.setText(electric.get("electricAddr").toString());
        globalVariable.maskTextView(addressTextView);

        // The view shows the formatted number while its tag keeps the raw one.
        electricNoTextView.setText(InputValidator.formatBarcode(electric.get("electricNumber").toString()));
        electricNoTextView.setTag(electric.get("electricNumber").toString());
        // String.valueOf shows a missing nickname as the text null instead of throwing.
        nicknameTextView.setText(String.valueOf(electric.get("nickname")));
        // Setting customNo here lets loadElectricList find this pick again on resume.
        customNo = electric.get("electricNumber").toString();
    }

    // 讀取電號列表
    public final void loadElectricList() {

        // 讀取電號資料
        ExtendedDataHolder prefStore = ExtendedDataHolder.getInstance(getActivity());
        // electricList is replaced only when the holder has the key; otherwise the previous list
        // stays.
        if (prefStore.hasExtra("electricList")) {
            electricList = (ArrayList) prefStore.getExtra("electricList", getActivity());
        }

        // 無電號
        if (electricList.size() == 0) {
            // With no numbers the picker button never gets a listener, so tapping it does nothing.
            return;
        }

        // Moves selectedIndex to the entry holding customNo, so a pick follows its number if the
        // list order changed.
        for (int i = 0; i < electricList.size(); i++) {
            if (((Map) electricList.get(i)).get("electricNumber").toString().equals(customNo)) {
                selectedIndex = i;
            }
        }
        // A picked number that the list no longer holds is dropped, so send asks for a pick again.
        if (selectedIndex >= electricList.size() || selectedIndex >= 0 && !((Map) electricList.get(selectedIndex)).get("electricNumber").toString().equals(customNo)) {
            // Example: a list of 3 with selectedIndex 2, where customNo is no longer in the list
            // and index 2 now holds another number. The state goes back to 0 and null.
            selectedIndex = 0;
            customNo = null;
        }

        // 設定電號選單
        pickerButton = (LinearLayout) rootView.findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);


    }

    /**
     * Shows the sorted bound numbers in a dialog with search, add and edit. A tap on a verified
     * entry binds it as the current pick.
     */
    public void showNumberPicker() {
        // 初始變數
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.layout_enumber_dialog_v3);
        LinearLayout root = dialog.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root);

        TextView title = dialog.findViewById(R.id.title);
        LinearLayout closeButton = dialog.findViewById(R.id.close_btn);
        FrameLayout addBtn = dialog.findViewById(R.id.add_btn);
        TextView editButton = dialog.findViewById(R.id.edit_btn);

        // 設定標題
        title.setText("請選擇電號");

        // 新增按鈕事件
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add and edit open their own screens; on return, onResume reloads the list.
                startActivity(new Intent(getActivity(), ENubmerAddV3Activity.class));
                dialog.dismiss();
            }
        });

        // 編輯按鈕事件
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ENubmerListV3Activity.class));
                dialog.dismiss();
            }
        });

        // 關閉按鈕
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 設定視窗
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width, with the height wrapping the content.
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 設定清單
        ListView listView = (ListView) dialog.findViewById(R.id.number_listView);

        // 初始化資料
        ArrayList numbers = globalVariable.getSortedElectricList(getActivity());
        // numbers keeps the full sorted list for the search, and filteredList starts as a copy of
        // it.
        filteredList.clear();
        filteredList.addAll(numbers);

        // The adapter gets filteredList and the current selectedIndex.
        final MyENumberDialogAdapter mAdapter = new MyENumberDialogAdapter(getActivity(), filteredList,selectedIndex);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                Map selected = (Map) filteredList.get(position);

                // Entries with verifiedLevel -1 cannot be picked; a notice is shown and the
                // previous selection stays.
                if ("-1".equals(selected.get("verifiedLevel").toString())) {
                    new AlertDialog.Builder(getActivity()).setCancelable(false)
                            .setMessage("此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。")
                            .setPositiveButton(getResources().getString(R.string.button_confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).show();
                    return;
                }

                // The position indexes filteredList, so the number is searched again in
                // electricList to set selectedIndex.
                String selectedNumber = selected.get("electricNumber").toString();
                selectElectricNumber(PrepaidStartFragment.this, selectedNumber);
                showElectricInfo(PrepaidStartFragment.this, selected);
                // onInputEdited ignores empty text, so clearing the field keeps the pick just
                // made.
                customNoEditText.setText("");
            }
        });

        // 查詢按鈕事件
        final EditText searchEditText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout nodataZone = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        nodataZone.setVisibility(View.GONE);

        TextView searchBtn = (TextView) dialog.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = searchEditText.getText().toString();
                if (keyword.equals(""))  {// 如果輸入是空字串，回復為原陣列
                    filteredList.clear();
                    filteredList.addAll(numbers);
                } else { // 否則建立新的陣列
                    filteredList.clear();

                    for (int i = 0; i < numbers.size(); i++) {
                        Map tEnumber = (Map) numbers.get(i);
                        // Case-sensitive substring test on address, name, number and nickname; an
                        // entry matching any one is kept.
                        boolean bAddress = tEnumber.get("electricAddr").toString().contains(keyword);
                        boolean bName    = tEnumber.get("electricName").toString().contains(keyword);
                        boolean bCustNo  = tEnumber.get("electricNumber").toString().contains(keyword);
                        boolean bNickname = tEnumber.get("nickname").toString().contains(keyword);

                        if (bAddress || bName || bCustNo ||
                               bNickname) {
                            filteredList.add(tEnumber);
                        }
                    }
                }

                // 是否無資料
                int nodata = (filteredList.size() != 0) ? View.GONE : View.VISIBLE;
                // The no-data zone appears only when the filter leaves no rows.
                nodataZone.setVisibility(nodata);

                // 刷新
                mAdapter.notifyDataSetChanged();
                // The rows are refreshed from filteredList after the filter and the keyboard is
                // hidden.
                globalVariable.hideKeyboard(searchEditText);
            }
        });

        // 顯示
        dialog.show();
    }

    /* --------------------------------------------------------
     * 建構子
     * --------------------------------------------------------*/
    public PrepaidStartFragment() {}






    /* --------------------------------------------------------
     * 點擊事件
     * --------------------------------------------------------*/
    public void onClick(View view) {
        // Routes taps from the three buttons that use this fragment as listener.
        switch (view.getId()) {
            case R.id.send_btn: // 查詢
                onSendClicked();
                break;
            case R.id.scan_btn:
                showScanDialog("");
                break;
            case R.id.picker_btn:// 選取電號
                showNumberPicker();
                break;
            default:
                break;
        }
    }

    /**
     * Used by the picker's item listener to update selectedIndex and the info zone.
     */
    public static void selectElectricNumber(PrepaidStartFragment prepaidStartFragment, String selectedNumber) {
        prepaidStartFragment.findElectricIndex(selectedNumber);
    }

    public static void showElectricInfo(PrepaidStartFragment prepaidStartFragment, Map selected) {
        prepaidStartFragment.bindElectricInfo(selected);
    }

    public static int getPickImageRequestCode() {
        return REQUEST_PICK_IMAGE;
    }

    public static int getScanRequestCode() {
        return REQUEST_SCAN;
    }

    public static String getLogTag() {
        return TAG;
    }

    /* --------------------------------------------------------
     * 生命週期事件
     * --------------------------------------------------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is decoded for a QR code; a scanner result already holds the text. Both
        // feed queryCustomerByCode.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();

            if (uri != null) {
                Uri[] uris = new Uri[] {uri};
                // The content URI is resolved to a file, and the image is decoded at a 512 by 512
                // view size before QR decoding.
                File[] files = UriTool.getFilesFromUris(getActivity(), uris, true);
                Bitmap bitmap = ImageTool.getBitmapByViewSize(files[0].getPath(), 512, 512);
                int size = bitmap.getWidth();

                String value = InputValidator.decodeQrCode(bitmap);

                // A null result means no code was found in the image.
                if (value != null) {
                    queryCustomerByCode(value);
                } else {
                    globalVariable.showSimpleErrorDialog(this.getActivity(), "無法識別");
                }
            }
        } else if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The scanner returns its text in the rawResult extra, which goes through the same
            // length check as a decoded image.
            String value = bundle.getString("rawResult");
            queryCustomerByCode(value);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be set before initViews, which looks up every control in it.
        rootView = inflater.inflate(R.layout.fragment_payment_prepaid_start_v3, container, false);
        initViews();

        // Records a function-use event for the prepaid payment screen.
        globalVariable.logFunctionEvent(getActivity(), "Y", "繳費", "繳費-預繳");

        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the screen returns, for example after the add or edit screens
        // opened from the picker.
        loadElectricList();
    }



    /**
     * Passes the current customNo, the enableMask flag, inActionTime false, and the prepaid text,
     * which is empty when the server gave none.
     */
    public void openPayment(String prepaid){
        Bundle b = new Bundle();
        b.putString("customNo", customNo);
        b.putBoolean("enableMask", enableMask);
        b.putBoolean("inActionTime", false);
        b.putString("prepaid", prepaid);
        Intent in = new Intent(getActivity(), PaymentV3PrepaidActivity.class);
        in.putExtras(b);
        startActivity(in);
    }


}
