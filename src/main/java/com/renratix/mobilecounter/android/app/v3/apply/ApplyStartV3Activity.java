/*
 * Lets the user choose a bound electricity number or type a new number and name, checks it with
 * the server for the application type named by the caller's "class" extra, and then opens the
 * activity passed in "IntentClass". The send button either calls submitApplication directly or
 * first binds the number through addElectricNumber, which calls submitApplication on success.
 * submitApplication runs globalVariable.verifyIntegrity, then the check request, then
 * openNextPage. Shared state is electricList, loaded from the "electricList" entry of
 * ExtendedDataHolder, and selectedIndex, which points into that list; -1 means the typed fields
 * are used. QR codes from the scanner or from a picked image go through handleQrResult, which only
 * fills the input fields.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.ENubmerListV3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import unnamed.InputValidator;
import androidx.core.app.ActivityCompat;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import unnamed.SuccessCallback;

public class ApplyStartV3Activity extends BaseActivity implements View.OnClickListener, TextWatcher {

    // ── Fields ──────────────────────────────────────────────────────────────────

    public GlobalVariable globalVariable;
    /**
     * Created in initViews by globalVariable.createProgressDialog. It is shown before each network
     * call and dismissed in that call's callbacks.
     */
    public Dialog progressDialog;
    /**
     * Launch extras. "class" selects the application type code, the picker filter, the info note
     * and the post-check rules, and "IntentClass" holds the next activity's class.
     */
    public Bundle intentExtras;
    /**
     * Set only by showSelectedData when an entry is picked in the dialog. openNextPage forwards it
     * as "dataMap" for the two customer-step callers.
     */
    public HashMap selectedElectric;
    /**
     * Number currently being applied for. It is set from the launch extras, from typed text of
     * exactly 11 characters, or from a selected entry, and it is sent both in the request and to
     * the next page.
     */
    public String customNo;
    public String customName;
    /**
     * Filled only by submitApplication from a selected bound entry. For typed input it keeps its
     * previous value, which starts as "".
     */
    public String nickname = "";
    public EditText customNoEditText;
    public EditText nameEditText;
    public CheckBox selectIdCheckBox;
    public CheckBox selectEpaperCheckBox;
    /**
     * Index into electricList of the chosen bound number; -1 means the typed fields apply. It
     * starts at 0, which submitApplication treats as "nothing picked yet" when customNo is still
     * null.
     */
    public int selectedIndex = 0;

    /**
     * Bound numbers as maps with keys such as electricNumber, electricName, electricAddr, nickname
     * and verifiedLevel. It is reloaded from prefStore on every resume.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Backs the picker adapter. Filtering and search change this same instance in place, so
     * notifyDataSetChanged is enough to refresh the list.
     */
    public ArrayList pickerList = new ArrayList();

    public ExtendedDataHolder prefStore;

    /**
     * True while a preset number still has to be shown in the data zone. refreshSelection clears
     * it after filling the zone once, and onNewIntent sets it again.
     */
    public boolean pendingSelection = true;

    public TextView titleTextView;

    public LinearLayout pickerButton;

    public LinearLayout sendButton;

    /**
     * Shows the selected number's name, address, number and nickname. It is hidden as soon as the
     * user types a number.
     */
    public LinearLayout dataZone;

    public LinearLayout inputLayout;

    public ImageView backButton;
    public ImageView scanButton;
    public ImageView infoButton;
    public TextView custNoTextView;
    public TextView custAddrTextView;
    public TextView custNameTextView;
    public TextView nicknameTextView;
    public TextView addTextView;

    /**
     * Input layouts that receive validation errors through globalVariable.showInputErrorWithFocus.
     */
    public TextInputLayout customNoInputLayout;
    public TextInputLayout nameInputLayout;

    // ── Lifecycle ───────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_start_v3);
        // Extras are read before initViews because initViews and later handlers depend on them.
        intentExtras = getIntent().getExtras();
        initViews();
        // globalVariable is only assigned inside initViews, so this logging call has to come after
        // it.
        globalVariable.logFunctionEvent(this, "Y", "申辦", "申辦-首頁");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle;
        // The bundle is assigned inside the condition, so a null intent and an intent without
        // extras are both ignored.
        if (intent != null && (bundle = intent.getExtras()) != null) {
            if (bundle.containsKey("customNo")) {
                bundle.getString("customNo");
                String className = bundle.getString("class");
                // Only a return from the time-of-use trial page is handled; other callers' new
                // intents change nothing.
                if (bundle.containsKey("class") && "ApplyFun5V3Activity".equals(className)) {
                    // Resetting to -1 first matters because selectIndexByNumber only writes on a
                    // match. After the search, -1 therefore means the number is not bound.
                    this.selectedIndex = -1;
                    // Setting this again lets the refreshSelection in the following onResume show
                    // the matched entry.
                    this.pendingSelection = true;
                    selectIndexByNumber(bundle.getString("customNo"));
                    // The number is not bound, so it is placed in the input field. That setText
                    // also fires the watcher, which sets customNo when the text has 11 characters.
                    // The dialog then asks the user to enter the account name.
                    if (this.selectedIndex == -1) {
                        customNoEditText.setText(bundle.getString("customNo"));
                        Dialog dialog = new Dialog(this, R.style.errorDialog_v2);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.layout_new_error_dialog_v3);
                        TextView tv1 = dialog.findViewById(R.id.title_textView);
                        tv1.setText("簡易時間電價試算");
                        tv1.setVisibility(View.VISIBLE);
                        TextView tv2 = dialog.findViewById(R.id.msg_textView);
                        tv2.setText("輸入電號與原本試算電號不同，需用戶輸入戶名進行異動。");
                        LinearLayout ll = dialog.findViewById(R.id.ok_btn);
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Keeps accessibility services from reading the dialog's decor view.
                        dialog.getWindow().getDecorView()
                                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        dialog.show();
                    } else {
                        Dialog dialog = new Dialog(this, R.style.errorDialog_v2);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.layout_new_error_dialog_v3);
                        TextView tv1 = dialog.findViewById(R.id.title_textView);
                        tv1.setText("簡易時間電價試算");
                        tv1.setVisibility(View.VISIBLE);
                        TextView tv2 = dialog.findViewById(R.id.msg_textView);
                        tv2.setText("輸入電號與原本試算電號不同，需用戶進行電號異動。");
                        LinearLayout ll = dialog.findViewById(R.id.ok_btn);
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.getWindow().getDecorView()
                                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        dialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The activity is added to globalVariable's shared activity list on every resume, before
        // the selection is refreshed.
        globalVariable.finishableActivitiesV.add(this);
        super.onResume();
        // Reloads the stored list and shows a preset selection, if one is pending.
        refreshSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result of the image chooser started from the photo dialog.
        if (requestCode == getPickImageRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // Copies the picked content Uri into a local file so that it can be read from a
                    // path.
                    File[] uris = UriTool.getFilesFromUris(this, new Uri[]{uri}, true);
                    String photoPath = uris[0].getPath();
                    // The image is decoded scaled to 512 by 512 before QR decoding.
                    Bitmap bitmap = ImageTool.getBitmapByViewSize(photoPath, 512, 512);
                    int width = bitmap.getWidth();
                    // A null result means no QR code was found in the image, and an error dialog
                    // follows.
                    String decodeQrCode = InputValidator.decodeQrCode(bitmap);
                    if (decodeQrCode != null) {
                        handleQrResult(decodeQrCode);
                    } else {
                        globalVariable.showSimpleErrorDialog(this, "無法識別");
                    }
                }
            }
        } else if (requestCode == getScanRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                // ScanV3Activity returns the decoded text in the "rawResult" extra.
                Bundle extras = intent.getExtras();
                String rawResult = extras.getString("rawResult");
                handleQrResult(rawResult);
            }
        }
    }

    // ── Listener overrides ──────────────────────────────────────────────────────

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit to the number field goes through onCustomNoChanged, including programmatic
        // setText calls.
        onCustomNoChanged();
    }

    // ── Click dispatcher ────────────────────────────────────────────────────────

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                return;
            case R.id.info_btn:
                showApplyInfo();
                return;
            case R.id.picker_btn:
                ArrayList arrayList = this.electricList;
                // With no bound numbers the picker button does nothing.
                if (arrayList == null || arrayList.size() == 0) {
                    return;
                }
                showElectricPicker();
                return;
            case R.id.scan_btn:
                showPhotoDialog("");
                return;
            case R.id.send_btn:
                // When the checkbox is ticked the number is bound first, and addElectricNumber
                // continues with submitApplication after the server accepts it.
                if (this.selectIdCheckBox.isChecked()) {
                    addElectricNumber();
                } else {
                    submitApplication();
                }
                return;
            default:
                return;
        }
    }

    // ── init / request codes ────────────────────────────────────────────────────

    public static int REQUEST_PICK_IMAGE = 1001;
    public static int REQUEST_SCAN = 1002;
    public static final String TAG = "ApplyStartV3Activity";

    public static int getPickImageRequestCode() {
        return REQUEST_PICK_IMAGE;
    }

    public static int getScanRequestCode() {
        return REQUEST_SCAN;
    }

    public static String getLogTag() {
        return TAG;
    }

    private void initViews() {
        // prefStore and globalVariable must be assigned before anything below uses them, and
        // before the logging call in onCreate.
        prefStore = ExtendedDataHolder.getInstance(this);
        globalVariable = (GlobalVariable) getApplicationContext();
        progressDialog = globalVariable.createProgressDialog(this, progressDialog);
        titleTextView = (TextView) findViewById(R.id.title_textView);
        titleTextView.setText("輸入電號");

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root_layout);
        inputLayout = (LinearLayout) findViewById(R.id.input_layout);
        addTextView = (TextView) findViewById(R.id.add_textView);
        // setCompoundDrawables draws a drawable only within its bounds, so the icon is sized to
        // 30dp by 30dp first.
        Drawable drawable = getResources().getDrawable(R.drawable.icon_plus_green);
        drawable.setBounds(0, 0, globalVariable.dpToPx(this, 30.0F), globalVariable.dpToPx(this, 30.0F));
        addTextView.setCompoundDrawables(null, null, drawable, null);
        customNoInputLayout = (TextInputLayout) findViewById(R.id.til_customNo);
        nameInputLayout = (TextInputLayout) findViewById(R.id.til_name);
        custNameTextView = (TextView) findViewById(R.id.custName_textView);

        custAddrTextView = (TextView) findViewById(R.id.custAddr_textView);
        custNoTextView = (TextView) findViewById(R.id.custNo_textView);
        nicknameTextView = (TextView) findViewById(R.id.nickname_textView);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        infoButton = (ImageView) findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);
        scanButton = (ImageView) findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        sendButton = (LinearLayout) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        customNoEditText = (EditText) findViewById(R.id.customNo_editText);
        // Registers this activity as the watcher, so typing clears any picked selection.
        customNoEditText.addTextChangedListener(this);
        nameEditText = (EditText) findViewById(R.id.name_editText);
        selectIdCheckBox = (CheckBox) findViewById(R.id.select_id_checkbox);
        selectEpaperCheckBox = (CheckBox) findViewById(R.id.select_epaper_checkbox);
        pickerButton = (LinearLayout) findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);
        dataZone = (LinearLayout) findViewById(R.id.data_zone);
        if (intentExtras != null && intentExtras.containsKey("customNo")) {
            customNo = intentExtras.getString("customNo");
            // The passed number is shown only when it is one of the bound numbers.
            this.selectedIndex = -1;
            // The field starts empty, so the stored list has to be loaded before searching it. For
            // example, if the passed number is entry 2 of three, selectedIndex becomes 2.
            if (prefStore.hasExtra("electricList")) {
                electricList = (ArrayList) prefStore.getExtra("electricList", this);
            }
            selectIndexByNumber(customNo);
        }
        // Visibility 4 is View.INVISIBLE. For the two customer-step callers the manual input is
        // hidden, so only bound numbers from the picker can be used.
        if ("ApplyCustAStep1V3Activity".equals(intentExtras.getString("class")) || "ApplyCustCStep1V3Activity".equals(intentExtras.getString("class"))) {
            inputLayout.setVisibility(4);
        }
        // With both name and number supplied, the fields are filled and submitted at once. The
        // setText on the number fires the watcher and sets selectedIndex to -1, so
        // submitApplication uses the typed values.
        if ("ApplyFun4V3Activity".equals(intentExtras.getString("class"))) {
            if (intentExtras.containsKey("customName") && intentExtras.containsKey("customNo")) {
                customNoEditText.setText(intentExtras.getString("customNo"));
                nameEditText.setText(intentExtras.getString("customName"));
                submitApplication();
            }
        }
        if ("ApplyFun3V3Activity".equals(intentExtras.getString("class"))) {
        }
    }

    // ── Custom-number / refresh helpers ─────────────────────────────────────────

    private void onCustomNoChanged() {
        // Any non-empty text cancels a picked entry. Clearing the field, as the picker does after
        // a choice, leaves the selection in place.
        if (!customNoEditText.getText().toString().matches("")) {
            custNameTextView.setText("請選擇");
            dataZone.setVisibility(View.GONE);
            this.selectedIndex = -1;
            // Only a complete 11-character number replaces customNo. Partial input keeps the
            // previous value.
            if (customNoEditText.getText().toString().length() == 11) {
                customNo = customNoEditText.getText().toString();
            }
        }
    }

    private void refreshSelection() {
        // The stored list is re-read so that changes saved under "electricList" while the activity
        // was in the background are used.
        if (prefStore.hasExtra("electricList")) {
            electricList = (ArrayList) prefStore.getExtra("electricList", this);
        }
        electricList.size();
        // The picker button is looked up again and its listener re-attached on every resume.
        pickerButton = (LinearLayout) findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(ApplyStartV3Activity.this);
        // Runs only while a preset number is pending and was found in the list. For example, with
        // selectedIndex 1, entry 1's name, address, number and nickname are shown.
        if (pendingSelection && customNo != null && this.selectedIndex != -1) {
            dataZone.setVisibility(View.VISIBLE);
            Map map = (Map) electricList.get(this.selectedIndex);
            custNameTextView.setText(map.get("electricName").toString());
            // The masking helpers act on text that is already set, so they run after each setText.
            globalVariable.maskMiddleTextView(custNameTextView);
            custAddrTextView.setText(map.get("electricAddr").toString());
            globalVariable.maskTextView(custAddrTextView);
            // The visible text is the formatted barcode, while the tag keeps the raw number.
            custNoTextView.setText(InputValidator.formatBarcode(map.get("electricNumber").toString()));
            custNoTextView.setTag(map.get("electricNumber").toString());
            nicknameTextView.setText(String.valueOf(map.get("nickname")));
            customNo = map.get("electricNumber").toString();
            String ami = map.get("ami").toString();
            String verifiedLevel = map.get("verifiedLevel").toString();
            // Cleared so the preset is applied once and later resumes do not refill the zone.
            pendingSelection = false;
        }
    }

    private void selectIndexByNumber(String str) {
        // Linear scan with no early exit: when a number appears more than once the last index
        // wins. Without a match, selectedIndex keeps whatever value it had before.
        for (int i = 0; i < this.electricList.size(); i++) {
            if (((Map) this.electricList.get(i)).get("electricNumber").toString().equals(str)) {
                this.selectedIndex = i;
            }
        }
    }

    // ── Dialogs / pickers ───────────────────────────────────────────────────────

    public void showElectricPicker() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_enumber_dialog_v3);
        TextView tv1 = (TextView) dialog.findViewById(R.id.title);
        tv1.setText("請選擇電號");
        // Add and edit open the number-management pages and close the picker. onResume then
        // reloads the list.
        FrameLayout fl1 = (FrameLayout) dialog.findViewById(R.id.add_btn);
        fl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplyStartV3Activity.this.startActivity(new Intent(ApplyStartV3Activity.this, ENubmerAddV3Activity.class));
                dialog.dismiss();
            }
        });
        TextView tv2 = (TextView) dialog.findViewById(R.id.edit_btn);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplyStartV3Activity.this.startActivity(new Intent(ApplyStartV3Activity.this, ENubmerListV3Activity.class));
                dialog.dismiss();
            }
        });
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.close_btn);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the content.
        window.setLayout(-1, -2);
        ListView eNumberList = (ListView) dialog.findViewById(R.id.number_listView);
        // Holds the full candidate set for this dialog, so a search can filter pickerList and an
        // empty search can restore it.
        ArrayList arrayList = new ArrayList();
        this.pickerList.clear();
        // The CustA caller lists only entries with verifiedLevel "0" and an empty employerId.
        if ("ApplyCustAStep1V3Activity".equals(intentExtras.getString("class"))) {
            ArrayList sortedList = globalVariable.getSortedElectricList(this);
            for (int i = 0; i < sortedList.size(); i++) {
                Map map = (Map) sortedList.get(i);
                String verifiedLevel = map.get("verifiedLevel").toString();
                String employerId = map.get("employerId").toString();
                if ("0".equals(verifiedLevel) && employerId.equals("")) {
                    this.pickerList.add(map);
                }
            }
            arrayList.clear();
            arrayList.addAll(this.pickerList);
        } else if ("ApplyCustCStep1V3Activity".equals(intentExtras.getString("class"))) {
            ArrayList sortedList = globalVariable.getSortedElectricList(this);
            for (int i2 = 0; i2 < sortedList.size(); i2++) {
                Map map2 = (Map) sortedList.get(i2);
                if ("0".equals(map2.get("verifiedLevel").toString())) {
                    this.pickerList.add(map2);
                }
            }
            arrayList.clear();
            arrayList.addAll(this.pickerList);
        } else {
            // Any other caller lists the whole sorted list.
            arrayList.clear();
            arrayList.addAll(globalVariable.getSortedElectricList(this));
            this.pickerList.addAll(arrayList);
        }
        final MyENumberDialogAdapter eNumberAdapter = new MyENumberDialogAdapter(ApplyStartV3Activity.this, this.pickerList, this.selectedIndex);
        eNumberList.setAdapter(eNumberAdapter);
        eNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                dialog.dismiss();
                // The position indexes pickerList, which may be filtered or searched. The chosen
                // entry is therefore mapped back to its electricList index by its number.
                HashMap map3 = (HashMap) ApplyStartV3Activity.this.pickerList.get(i);
                String verifiedLevel2 = map3.get("verifiedLevel").toString();
                // Entries with verifiedLevel "-1" are refused with a message to delete and rebind
                // them under the new account name.
                if ("-1".equals(verifiedLevel2)) {
                    ApplyStartV3Activity activity = ApplyStartV3Activity.this;
                    activity.globalVariable.showSimpleErrorDialog(activity, "此電號已變更用電戶名，倘仍需使用請刪除後以新用電戶名再次綁定。");
                    return;
                }
                String obj = map3.get("electricNumber").toString();
                ApplyStartV3Activity.this.selectIndexByNumber(obj);
                ApplyStartV3Activity.this.showSelectedData(map3);
                // Clearing the inputs does not undo the selection, because onCustomNoChanged
                // ignores empty text.
                customNoEditText.setText("");
                nameEditText.setText("");
            }
        });
        final EditText searchText = (EditText) dialog.findViewById(R.id.search_editText);
        final LinearLayout linearLayout2 = (LinearLayout) dialog.findViewById(R.id.nodata_zone);
        linearLayout2.setVisibility(View.GONE);
        TextView tv3 = (TextView) dialog.findViewById(R.id.search_btn);
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is used as typed and matched as a substring of address, name, number or
                // nickname. For example, "123" keeps every entry whose number contains 123, and
                // empty text restores all candidates.
                String trim = searchText.getText().toString();
                if (trim.equals("")) {
                    ApplyStartV3Activity.this.pickerList.clear();
                    ApplyStartV3Activity.this.pickerList.addAll(arrayList);
                } else {
                    ApplyStartV3Activity.this.pickerList.clear();
                    for (int i = 0; i < arrayList.size(); i++) {
                        Map map = (Map) arrayList.get(i);
                        boolean contains = map.get("electricAddr").toString().contains(trim);
                        boolean contains2 = map.get("electricName").toString().contains(trim);
                        boolean contains3 = map.get("electricNumber").toString().contains(trim);
                        boolean contains4 = map.get("nickname").toString().contains(trim);
                        if (contains || contains2 || contains3 || contains4) {
                            ApplyStartV3Activity.this.pickerList.add(map);
                        }
                    }
                }
                // The no-data zone appears only when the search leaves nothing.
                if (ApplyStartV3Activity.this.pickerList.size() == 0) {
                    linearLayout2.setVisibility(View.VISIBLE);
                } else {
                    linearLayout2.setVisibility(View.GONE);
                }
                eNumberAdapter.notifyDataSetChanged();
                globalVariable.hideKeyboard(searchText);
            }
        });
        dialog.show();
    }

    private void showPhotoDialog(String text) {
        Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_photo_dialog_v3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        window.setAttributes(attributes);
        // The dialog width is the display width minus 40dp converted to pixels, which leaves a
        // margin beside the centred dialog.
        int i = GlobalVariable.getDisplayWidth(ApplyStartV3Activity.this) - globalVariable.dpToPx(ApplyStartV3Activity.this, 40.0F);
        window.setLayout(i, -2);
        FrameLayout fl1 = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
        FrameLayout fl2 = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
        FrameLayout fl3 = (FrameLayout) dialog.findViewById(R.id.cancel_button);
        TextView tv1 = (TextView) dialog.findViewById(R.id.photo1_text);
        tv1.setText("直接掃瞄");
        TextView tv2 = (TextView) dialog.findViewById(R.id.title3_textView);
        tv2.setText("QrCode識別");
        fl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // With camera permission the in-app scanner is started for a result ("type"
                // "return"). Otherwise permission is requested with code 1 and nothing else
                // happens on this tap.
                if (globalVariable.hasCameraPermission()) {
                    startActivityForResult(new Intent(ApplyStartV3Activity.this, ScanV3Activity.class).putExtra("type", "return"), getScanRequestCode());
                } else {
                    ActivityCompat.requestPermissions(ApplyStartV3Activity.this, new String[]{"android.permission.CAMERA"}, 1);
                }
            }
        });
        fl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Chooser for picking an image from the media store. It is launched only when at
                // least one activity can handle the pick intent.
                if (globalVariable.hasStoragePermission()) {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager = getPackageManager();
                    Intent intent = new Intent("android.intent.action.PICK", uri);
                    intent.setType("image/*");
                    List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 1);
                    if (queryIntentActivities.size() > 0) {
                        Intent intent2 = new Intent("android.intent.action.PICK", uri);
                        intent2.setType("image/*");
                        Intent createChooser = Intent.createChooser(intent2, "選取照片");
                        startActivityForResult(createChooser, getPickImageRequestCode());
                    }
                } else {
                    // API 33 and above use READ_MEDIA_IMAGES, earlier versions
                    // READ_EXTERNAL_STORAGE. The request uses code 2.
                    String[] permissions = Build.VERSION.SDK_INT >= 33
                            ? new String[]{"android.permission.READ_MEDIA_IMAGES"}
                            : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    ActivityCompat.requestPermissions(ApplyStartV3Activity.this, permissions, 2);
                }
            }
        });
        fl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The direct-scan option is hidden on devices without a camera. This runs after show, once
        // the dialog's views exist.
        if (!getPackageManager().hasSystemFeature("android.hardware.camera")) {
            fl1.setVisibility(View.GONE);
        }
    }

    // ── Apply / submit ──────────────────────────────────────────────────────────

    public final void submitApplication() {
        // With no bound numbers, only the typed fields can be used.
        if (this.electricList.size() == 0) {
            this.selectedIndex = -1;
        }
        // The checks run in order and stop at the first failure. For typed input, the number must
        // be 11 characters (an empty field gets its own message), the name must be non-empty, and
        // the name must pass InputValidator.isLetterOrChinese.
        if (this.selectedIndex == -1 && this.customNoEditText.getText().toString().length() != 11) {
            String errorMsg = this.customNoEditText.getText().toString().length() == 0 ? "電號不可為空" : "電號格式錯誤";
            globalVariable.showInputErrorWithFocus(customNoInputLayout, errorMsg);
            return;
        } else if (this.selectedIndex == -1 && this.nameEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "戶名不可為空");
            return;
        } else if (this.selectedIndex == -1 && !InputValidator.isLetterOrChinese(this.nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "戶名需為中英文字");
            return;
        } else if (this.electricList.size() != 0 && this.selectedIndex == 0 && this.customNo == null) {
            globalVariable.showSimpleErrorDialog(this, "請選擇電號");
            return;
        } else {
            // Typed fields are used when selectedIndex is -1. Otherwise the number, name and
            // nickname come from the selected entry.
            if (this.selectedIndex == -1) {
                this.customNo = this.customNoEditText.getText().toString();
                this.customName = this.nameEditText.getText().toString();
            } else {
                Map map = (Map) this.electricList.get(this.selectedIndex);
                this.customNo = map.get("electricNumber").toString();
                this.customName = map.get("electricName").toString();
                this.nickname = map.get("nickname") != null ? map.get("nickname").toString() : "";
            }
        }
        this.progressDialog.show();
        final HashMap hashMap = new HashMap();
        hashMap.put("customNo", this.customNo);
        hashMap.put("customName", this.customName);
        String string = intentExtras.getString("class");
        // Application type code for the requesting page
        switch (string) {
            // Both customer-step callers send K2. A class not listed here sends no applTp at all.
            case "ApplyFun1Step1V3Activity":
                hashMap.put("applTp", "J1");
                break;
            case "ApplyFun2V3Activity":
                hashMap.put("applTp", "02");
                break;
            case "ApplyFun3V3Activity":
                hashMap.put("applTp", "03");
                break;
            case "ApplyFun4V3Activity":
                hashMap.put("applTp", "01");
                break;
            case "ApplyFun5V3Activity":
                hashMap.put("applTp", "H2");
                break;
            case "ApplyFun6V3Activity":
                hashMap.put("applTp", "05");
                break;
            case "ApplyFun7V3Activity":
                hashMap.put("applTp", "F3");
                break;
            case "ApplyFun8V3Activity":
                hashMap.put("applTp", "04");
                break;
            case "ApplyFun9V3Activity":
                hashMap.put("applTp", "07");
                break;
            case "ApplyFun10V3Activity":
                hashMap.put("applTp", "X1");
                break;
            case "ApplyFun11V3Activity":
                hashMap.put("applTp", "06");
                break;
            case "ApplyCustCStep1V3Activity":
                hashMap.put("applTp", "K2");
                break;
            case "ApplyCustAStep1V3Activity":
                hashMap.put("applTp", "K2");
                break;
            default:
                break;
        }
        this.progressDialog.show();
        // The check request is sent only after globalVariable.verifyIntegrity reports success.
        globalVariable.verifyIntegrity(this, "", new SuccessCallback() {
            @Override
            public void onSuccess(Map map) {
                ApplyStartV3Activity.this.progressDialog.dismiss();
                // POST to applyCase/check/custNo/v2 with the stored access token, customNo,
                // customName and applTp.
                new RequestTask().execute("POST", "applyCase/check/custNo/v2", globalVariable.getStringPreference("access_token", ApplyStartV3Activity.this), hashMap, getApplicationContext(), new RequestTaskHandler() {
                    @Override
                    public void onPostExecute(Map map) {
                        ApplyStartV3Activity.this.progressDialog.dismiss();
                        try {
                            // Code 1 passes the whole response on to openNextPage. Any other code
                            // shows the server's message.
                            int intValue = (int) map.get("code");
                            if (intValue == 1) {
                                ApplyStartV3Activity.this.openNextPage(map);
                            } else {
                                ApplyStartV3Activity activity = ApplyStartV3Activity.this;
                                activity.globalVariable.showSimpleErrorDialog(activity, map.get("message").toString());
                            }
                        } catch (Exception e) {
                            // stack trace is computed but not logged
                            getLogTag();
                            Log.getStackTraceString(e);
                        }
                    }

                    @Override
                    public void loginTimeOut(Map map) {
                        ApplyStartV3Activity.this.progressDialog.dismiss();
                    }
                });
            }
        });
    }

    private void addElectricNumber() {
        // For the number-format check, an empty bound list counts the same as typed input. The
        // name checks apply only when selectedIndex is -1.
        if ((this.selectedIndex == -1 || this.electricList.size() == 0) && this.customNoEditText.getText().toString().length() != 11) {
            String errorMsg = this.customNoEditText.getText().toString().length() == 0 ? "電號不可為空" : "電號格式錯誤";
            globalVariable.showInputErrorWithFocus(customNoInputLayout, errorMsg);
            return;
        } else if (this.selectedIndex == -1 && this.nameEditText.getText().toString().length() == 0) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "戶名不可為空");
            return;
        } else if (this.selectedIndex == -1 && !InputValidator.isLetterOrChinese(this.nameEditText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(nameInputLayout, "戶名需為中英文字");
            return;
        }
        if (this.selectedIndex == -1) {
            this.customNo = this.customNoEditText.getText().toString();
            this.customName = this.nameEditText.getText().toString();
        } else {
            Map map = (Map) this.electricList.get(this.selectedIndex);
            this.customNo = map.get("electricNumber").toString();
            this.customName = map.get("electricName").toString();
        }
        // The member's idNumber comes from "memberData" in ExtendedDataHolder and is required by
        // the bind request.
        Map map2 = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);
        this.progressDialog.show();
        HashMap hashMap = new HashMap();
        hashMap.put("electricNumber", this.customNo);
        hashMap.put("electricName", this.customName);
        // A new binding has an empty nickname, printed bills on and the English bill off.
        hashMap.put("nickname", "");
        hashMap.put("idNumber", map2.get("idNumber").toString());
        hashMap.put("billPrint", "true");
        hashMap.put("engBill", "false");
        new RequestTask().execute("POST", "member/electric/v2/add", globalVariable.getStringPreference("access_token", this), hashMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    ExtendedDataHolder preferenceStore = ExtendedDataHolder.getInstance(ApplyStartV3Activity.this);
                    int intValue = (int) map.get("code");
                    // Code 1: the returned entry is appended to the stored list, if that list
                    // exists, and the application continues at once.
                    if (intValue == 1) {
                        HashMap hashMap3 = (HashMap) map.get("data");
                        if (preferenceStore.hasExtra("electricList")) {
                            ArrayList arrayList = (ArrayList) preferenceStore.getExtra("electricList", ApplyStartV3Activity.this);
                            arrayList.add(hashMap3);
                            preferenceStore.putExtra("electricList", arrayList, ApplyStartV3Activity.this);
                        }
                        submitApplication();
                        InputValidator.showNothing(ApplyStartV3Activity.this, "customerNo_bound");
                    } else if (intValue == 2) {
                        HashMap hashMap2 = (HashMap) map.get("data");
                        if (preferenceStore.hasExtra("electricList")) {
                            ArrayList arrayList2 = (ArrayList) preferenceStore.getExtra("electricList", ApplyStartV3Activity.this);
                            arrayList2.add(hashMap2);
                            preferenceStore.putExtra("electricList", arrayList2, ApplyStartV3Activity.this);
                        }
                        new AlertDialog.Builder(ApplyStartV3Activity.this).setCancelable(false).setMessage(map.get("message").toString()).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ApplyStartV3Activity.this.submitApplication();
                            }
                        }).show();
                        InputValidator.showNothing(ApplyStartV3Activity.this, "customerNo_bound");
                    } else {
                        ApplyStartV3Activity activity = ApplyStartV3Activity.this;
                        activity.globalVariable.showSimpleErrorDialog(activity, map.get("message").toString());
                    }
                } catch (Exception e) {
                    ApplyStartV3Activity activity = ApplyStartV3Activity.this;
                    activity.globalVariable.showSimpleErrorDialog(activity, ApplyStartV3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                // Dismissed after every branch, including the error path.
                ApplyStartV3Activity.this.progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                ApplyStartV3Activity.this.progressDialog.dismiss();
            }
        });
    }

    // ── Next page ───────────────────────────────────────────────────────────────

    public void openNextPage(Map map) {
        try {
            // The next activity's class comes from the "IntentClass" serializable extra.
            Intent intent = new Intent(this, (Class<?>) intentExtras.getSerializable("IntentClass"));
            if (map != null) {
                Map map2 = (Map) map.get("data");
                // The cancel-direct-debit application needs a non-blank bankNo in the check
                // result.
                if ("ApplyFun4V3Activity".equals(intentExtras.getString("class"))) {
                    String trim = map2.get("bankNo").toString().trim();
                    if ("".equals(trim)) {
                        globalVariable.showSimpleErrorDialog(this, "貴戶未申請電費代繳，故不符本項申請適用對象。");
                        return;
                    }
                } else if ("ApplyFun5V3Activity".equals(intentExtras.getString("class"))) {
                    // The time-of-use application accepts only ocontUsg values starting with 1, F
                    // or K. For example, "1..." passes and "2..." is refused.
                    String obj = map2.get("ocontUsg").toString();
                    if (!obj.startsWith("1") && !obj.startsWith("F") && !obj.startsWith("K")) {
                        globalVariable.showSimpleErrorDialog(this, "貴戶不符本項申請適用對象，可洽客服專線0000諮詢其他申辦方式");
                        return;
                    }
                } else if ("ApplyFun9V3Activity".equals(intentExtras.getString("class"))) {
                    // The meter-inspection application refuses accounts whose cardType is "F".
                    if ("F".equals(String.valueOf(map2.get("cardType")))) {
                        globalVariable.showSimpleErrorDialog(this, "貴戶屬包制用電，不符本項申請適用對象，敬請見諒。");
                        return;
                    }
                } else if ("ApplyCustAStep1V3Activity".equals(intentExtras.getString("class")) || "ApplyCustCStep1V3Activity".equals(intentExtras.getString("class"))) {
                    intent.putExtra("dataMap", selectedElectric);
                } else if ("ApplyFun3V3Activity".equals(intentExtras.getString("class"))) {
                }
                // Each response data entry is forwarded as a string extra, except workDayList,
                // which stays an ArrayList.
                Iterator it = map2.keySet().iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    if ("workDayList".equals(str)) {
                        intent.putExtra(str, (ArrayList) map2.get(str));
                    } else {
                        intent.putExtra(str, map2.get(str).toString());
                    }
                }
            }
            // These extras are added after the data loop, so they replace any response keys with
            // the same names.
            intent.putExtra("customNo", this.customNo);
            intent.putExtra("customName", this.customName);
            intent.putExtra("nickname", this.nickname);
            startActivity(intent);

        } catch (Exception e) {
            globalVariable.showSimpleErrorDialog(this, "toNextFragment error is " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    public final void showApplyInfo() {
        // Maps the caller's class to the same type codes submitApplication sends, with a title for
        // openApplyNote. The customer-step callers and unknown classes open no note.
        String string = intentExtras.getString("class");
        switch (string) {
            case "ApplyFun1Step1V3Activity":
                openApplyNote("J1", "變更用電戶名");
                break;
            case "ApplyFun2V3Activity":
                openApplyNote("02", "變更電費帳單地址");
                break;
            case "ApplyFun3V3Activity":
                openApplyNote("03", "申請繳費證明");
                break;
            case "ApplyFun4V3Activity":
                openApplyNote("01", "取消代繳帳號");
                break;
            case "ApplyFun5V3Activity":
                openApplyNote("H2", "表燈簡易型時間電價申請");
                break;
            case "ApplyFun6V3Activity":
                openApplyNote("05", "變更統一編號");
                break;
            case "ApplyFun7V3Activity":
                openApplyNote("F3", "線路遷移");
                break;
            case "ApplyFun8V3Activity":
                openApplyNote("04", "用途變更");
                break;
            case "ApplyFun9V3Activity":
                openApplyNote("07", "電表勘驗");
                break;
            case "ApplyFun10V3Activity":
                openApplyNote("X1", "自報抄表指數");
                break;
            case "ApplyFun11V3Activity":
                openApplyNote("06", "屋內線檢驗");
                break;
        }
    }

    public void handleQrResult(String str) {
        // The code is the text after the last '?', or the whole text if there is none. For
        // example, "a?b" gives "b".
        int lastIndexOf = str.lastIndexOf('?');
        int length = str.length();

        String substring = str.substring(lastIndexOf + 1, length);

        // Only 64-character or 11-character codes are sent. Anything else gets a format error and
        // no request.
        if (substring.length() != 64 && substring.length() != 11) {
            globalVariable.showSimpleErrorDialog(this, "格式錯誤");
            return;
        }
        this.progressDialog.show();
        HashMap hashMap = new HashMap();
        ArrayList arrayList = new ArrayList();
        arrayList.add(substring);
        // The lookup sends the decrypted "mmMyKey" preference, the Android ID and a one-element
        // customNoList.
        hashMap.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
        hashMap.put("deviceId", globalVariable.getAndroidId());
        hashMap.put("customNoList", arrayList);
        new RequestTask().execute("POST", "api/mybill/multi/cust/list", globalVariable.getStringPreference("access_token", this), hashMap, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    if (((Integer) map.get("code")).intValue() == 1) {
                        // A data value whose text is "null" is treated as no result.
                        if (!map.get("data").toString().equals("null")) {
                            ArrayList arrayList = (ArrayList) map.get("data");
                            // The fields are filled only when exactly one account comes back.
                            // Setting the number fires the watcher, which clears any picked
                            // selection.
                            if (arrayList.size() == 1) {
                                String obj = ((Map) arrayList.get(0)).get("customNo").toString();
                                String obj2 = ((Map) arrayList.get(0)).get("name").toString();
                                customNoEditText.setText(obj);
                                nameEditText.setText(obj2);
                            }
                        }
                    } else {
                        ApplyStartV3Activity activity = ApplyStartV3Activity.this;
                        activity.globalVariable.showSimpleErrorDialog(activity, map.get("message").toString());
                    }
                } catch (Exception e) {
                    // stack trace is computed but not logged
                    getLogTag();
                    Log.getStackTraceString(e);
                    ApplyStartV3Activity activity = ApplyStartV3Activity.this;
                    activity.globalVariable.showSimpleErrorDialog(activity, ApplyStartV3Activity.this.getResources().getString(R.string.system_alert_dialog_error_title));
                }
                ApplyStartV3Activity.this.progressDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                ApplyStartV3Activity.this.progressDialog.dismiss();
            }
        });
    }

    public final void showSelectedData(HashMap hashMap) {
        // Kept so that openNextPage can forward it as "dataMap". The masking calls run last, on
        // the text just set.
        selectedElectric = hashMap;
        dataZone.setVisibility(View.VISIBLE);
        custNameTextView.setText(hashMap.get("electricName").toString());
        custAddrTextView.setText(hashMap.get("electricAddr").toString());
        custNoTextView.setText(InputValidator.formatBarcode(hashMap.get("electricNumber").toString()));
        custNoTextView.setTag(hashMap.get("electricNumber").toString());
        nicknameTextView.setText(String.valueOf(hashMap.get("nickname")));
        customNo = hashMap.get("electricNumber").toString();
        globalVariable.maskMiddleTextView(custNameTextView);
        globalVariable.maskTextView(custAddrTextView);
    }
}
