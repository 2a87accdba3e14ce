/*
 * Lets the user report a power outage for one or more customer numbers, chosen from a bound list,
 * typed by hand or read from a QR code. The bound list comes from the shared data holder. Typing
 * exactly 11 characters, or a QR lookup that fills the field, triggers an info query whose result
 * fills the single-number zone, while the picker dialog marks entries in the list and turns each
 * checked one into a card. On send, the checked entries and any valid typed number become request
 * parameters, and a bill check runs before the confirm screen opens. Fields such as
 * selectedCustomInfos carry state from that parameter building to the confirm-screen bundle, so
 * the steps must run in that order.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.MyBlackoutENumberDialogAdapter;
import com.renratix.mobilecounter.android.app.v3.ENubmerAddV3Activity;
import com.renratix.mobilecounter.android.app.v3.ScanV3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutConfirmV3Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import androidx.core.app.ActivityCompat;

/**
 * Serves as click listener for its own buttons and as text watcher for the typed customer number,
 * so one instance handles both kinds of events.
 */
public class ApplyBlackoutFragment extends Fragment implements View.OnClickListener, TextWatcher {
    public static final String TAG = "l3";
    public GlobalVariable globalVariable;
    /**
     * Bound numbers as maps with electricNumber, electricName, nickname, electricAddr and
     * isChecked keys; the isChecked flag is the only record of which ones the user picked.
     */
    public ArrayList electricList = new ArrayList();
    /**
     * Working copy shown by the picker dialog's adapter; the search button refills it in place, so
     * the adapter must keep this same list object.
     */
    public ArrayList filteredList = new ArrayList();
    /**
     * Data holder that supplies the bound-number list when initViews runs.
     */
    public ExtendedDataHolder preferenceStore;
    public LinearLayout closeButton;
    public LinearLayout sendButton;
    public LinearLayout pickerButton;
    public ImageView scanButton;
    public LinearLayout enumberListLayout;
    public View rootView;
    /**
     * Shared progress dialog shown while any request runs and dismissed in each request callback.
     */
    public Dialog loadingDialog;
    /**
     * Created anew each time the picker dialog opens, and told to refresh after each search.
     */
    public MyBlackoutENumberDialogAdapter numberAdapter;
    public TextView noteTextView;
    /**
     * Zone for the typed number's result; hidden whenever the field isn't 11 characters or the
     * lookup finds nothing to show.
     */
    public View singleZoneView;
    public TextInputLayout customNoLayout;
    public EditText customNoEditText;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a scanner result.
     */
    public static int PICK_IMAGE_REQUEST = 1001;
    public static int SCAN_REQUEST = 1002;
    /**
     * Filled by confirmSubmitSelection and read later by the parameters and by goToConfirmPage, so
     * they must be rebuilt before each confirm page opens.
     */
    public List selectedCustomNos = new ArrayList();
    public ArrayList selectedCustomInfos = new ArrayList();
    /**
     * Default target of the note link; initViews replaces it with a link fetched from the global
     * helper.
     */
    public String noticeUrl = "https://www.power-utility.example/tc/page.aspx?mid=107&cid=4127";

    /**
     * Inflates the layout, wires the views through initViews, then logs the screen visit;
     * initViews must run first because it sets globalVariable, which the log call needs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_apply_blackout_cust_v3, container, false);
        initViews();
        globalVariable.logFunctionEvent(getActivity(), "Y", "報修", "報修-停電-電號報修");
        return rootView;
    }

    /**
     * Unused watcher callbacks; only afterTextChanged reacts to input.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Runs after every edit, including a setText from a QR lookup, so each change is checked
     * again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkPhoneInput();
    }

    /**
     * Hides the single zone for any length but 11; at exactly 11 it queries info for that one
     * number. For example, typing the 11th digit starts a lookup, and deleting one digit hides the
     * zone again. The check runs on every edit, so each edit that reaches 11 sends a new request.
     */
    public final void checkPhoneInput() {
        // matches("") is true only for an empty field, so this reduces to a length check against
        // 11.
        if (customNoEditText.getText().toString().matches("") || customNoEditText.getText().toString().length() != 11) {
            singleZoneView.setVisibility(View.GONE);
        } else {
            List nos = new ArrayList();
            nos.add(customNoEditText.getText().toString());
            queryCustomerInfo(nos, true);
        }
    }

    /**
     * Pulls the shared application object, builds the loading dialog and finds every view before
     * anything else uses them. It also loads the bound list, and sets up the clickable note that
     * onResult-driven methods later show or hide.
     */
    public final void initViews() {
        // Casts the application context, so the app's Application class must be GlobalVariable or
        // this throws.
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        // Passes the current, still-null field in, and stores whatever dialog the helper returns.
        loadingDialog = globalVariable.createProgressDialog(getActivity(), loadingDialog);
        LinearLayout root = rootView.findViewById(R.id.root_layout);
        globalVariable.attachTouchListenerRecursive(root);
        preferenceStore = ExtendedDataHolder.getInstance(getActivity());
        singleZoneView = rootView.findViewById(R.id.single_zone);
        // Hides the name row inside the single zone, which is laid out for typed numbers with no
        // name.
        View nameLayout = singleZoneView.findViewById(R.id.name_layout);
        nameLayout.setVisibility(View.GONE);
        closeButton = rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        sendButton = rootView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        pickerButton = rootView.findViewById(R.id.picker_btn);
        pickerButton.setOnClickListener(this);
        scanButton = rootView.findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        enumberListLayout = rootView.findViewById(R.id.enumber_ListView);
        customNoEditText = rootView.findViewById(R.id.customNo_editText);
        customNoEditText.addTextChangedListener(this);
        customNoLayout = rootView.findViewById(R.id.til_customNo);

        // The bound list is loaded only when the holder has one; otherwise electricList stays
        // empty and the picker button shows the no-binding dialog instead.
        if (preferenceStore.hasExtra("electricList")) {
            electricList = (ArrayList) preferenceStore.getExtra("electricList", getActivity());
            // Clears every check mark on load, which also makes sure each entry has an isChecked
            // value before later code casts it to boolean.
            putToAllElectrics("isChecked", false);
        }

        noteTextView = rootView.findViewById(R.id.note_textView);
        SpannableString ss = new SpannableString("註：工作停電詳細資訊可於官網各區營業處工作停電公告查詢頁面查詢");
        // The span reads noticeUrl when clicked, not when created, so the link assigned at the end
        // of this method is the one that opens.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(noticeUrl));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colours the link text; the rest of the note keeps the TextView's own colour.
                ds.setColor(getResources().getColor(R.color.text_greenBlue));
            }
        };
        // Only the part naming the official notice page is clickable
        ss.setSpan(cs, 12, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        noteTextView.setText(ss);
        // Starts hidden; the info-rendering methods show it only when an entry has a work-outage
        // list.
        noteTextView.setVisibility(View.GONE);
        // String concatenation turns a null result into the text "null" rather than leaving the
        // field null.
        noticeUrl = "" + globalVariable.getWebLink(getActivity(), "117");
    }

    /**
     * Builds one card for a checked bound number from the shared info list and appends it to the
     * card container. When the entry for that number has a work list, each item gets a row with
     * its work id, description and start and end times. Otherwise the card falls back to the
     * omsInfo map, if present, for a single event row. A delete icon removes the card and clears
     * the entry's check mark.
     */
    public final void addElectricView(HashMap electric, ArrayList infoList) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_apply_blackout_cust_item_view_v2, null);
        View lineLayout = view.findViewById(R.id.line_layout);
        LinearLayout layout = view.findViewById(R.id.info_layout);
        // Kept as a plain View because only its visibility is changed.
        View topLayout = (LinearLayout) view.findViewById(R.id.info_top_layout);
        layout.removeAllViews();
        ArrayList selectedList = new ArrayList();
        // The card is matched to server data by comparing this number with each entry's customNo.
        String electricNo = electric.get("electricNumber").toString();
        // If several entries match, the last one with a non-empty infoList wins; an infoList equal
        // to "" stands for no work list and leaves selectedList empty.
        for (int j = 0; j < infoList.size(); j++) {
            Map item = (Map) infoList.get(j);
            if (electricNo.equals(item.get("customNo").toString())) {
                if (!item.get("infoList").equals("")) {
                    selectedList = (ArrayList) item.get("infoList");
                }
            }
        }
        // One inflated row per work item; the start and end text are stacked on two lines in one
        // TextView.
        for (int i = 0; i < selectedList.size(); i++) {
            Map m = (Map) selectedList.get(i);
            Objects.toString(filteredList);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
            TextView content1TextView = v.findViewById(R.id.content1_textView);
            TextView content11TextView = v.findViewById(R.id.content11_textView);
            TextView content2TextView = v.findViewById(R.id.content2_textView);
            String datetimeText = m.get("startDatetimeText").toString() + "\n" + m.get("endDatetimeText").toString();
            content1TextView.setText(m.get("workId").toString());
            content11TextView.setText(m.get("workDesc").toString());
            content2TextView.setText(datetimeText);
            layout.addView(v);
        }
        // With no work list the card shows only the divider line unless omsInfo supplies an event.
        // Each card sets noteTextView, so the last card built decides whether the shared note is
        // visible.
        if (selectedList.size() == 0) {

            topLayout.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            lineLayout.setVisibility(View.VISIBLE);
            noteTextView.setVisibility(View.GONE);
            // Takes omsInfo from the last entry whose customNo matches, and stays null if none
            // matches.
            HashMap omsMap = null;
            for (int j = 0; j < infoList.size(); j++) {
                Map item = (Map) infoList.get(j);
                if (electricNo.equals(item.get("customNo").toString())) {
                    omsMap = (HashMap) item.get("omsInfo");
                }
            }
            // A missing map counts as no event; a present map must hold a Boolean under result, or
            // the cast throws and the caller's catch shows the error dialog.
            if (omsMap == null ? false : (boolean) omsMap.get("result")) {
                String type = omsMap.get("type").toString();
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item, null);
                LinearLayout content11Zone = v.findViewById(R.id.content11_zone);
                content11Zone.setVisibility(View.GONE);
                TextView title1 = v.findViewById(R.id.title1_textView);
                TextView title2 = v.findViewById(R.id.title2_textView);
                TextView content1 = v.findViewById(R.id.content1_textView);
                TextView content2 = v.findViewById(R.id.content2_textView);
                TextView labelTextView = view.findViewById(R.id.info_textView);
                labelTextView.setText(omsMap.get("typeName").toString());
                // Type E shows a reported time and a status name; any other type shows a start and
                // an end time, all read as strings from the map.
                if (type.equals("E")) {
                    title1.setText("接獲通報時間");
                    title2.setText("處理情形");
                    content1.setText(omsMap.get("startDatetime").toString());
                    content2.setText(omsMap.get("statusName").toString());
                } else {
                    title1.setText("開始時間");
                    title2.setText("結束時間");
                    content1.setText(omsMap.get("startDatetime").toString());
                    content2.setText(omsMap.get("endDatetime").toString());
                }
                layout.addView(v);
                topLayout.setVisibility(View.VISIBLE);
                lineLayout.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                noteTextView.setVisibility(View.GONE);
                ImageView arrowImage = view.findViewById(R.id.info_index_image2);
                // The arrow always starts pointing up because the layout was just made visible;
                // each tap then flips both the layout and the arrow together.
                arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                        ? R.drawable.icon_tiny_arrow_up_black
                        : R.drawable.icon_tiny_arrow_down_black);
                arrowImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                                ? R.drawable.icon_tiny_arrow_up_black
                                : R.drawable.icon_tiny_arrow_down_black);

                    }
                });
            }
        } else {
            // A work list exists, so the card starts expanded and the note is shown.
            lineLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            noteTextView.setVisibility(View.VISIBLE);
            ImageView arrowImage = view.findViewById(R.id.info_index_image2);
            arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                    ? R.drawable.icon_tiny_arrow_up_black
                    : R.drawable.icon_tiny_arrow_down_black);
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                            ? R.drawable.icon_tiny_arrow_up_black
                            : R.drawable.icon_tiny_arrow_down_black);

                }
            });
        }

        // electricName must be present, or toString throws before the card is added.
        TextView nameTextView = view.findViewById(R.id.name_textView);
        nameTextView.setText(electric.get("electricName").toString());
        ImageView delBtn = view.findViewById(R.id.del_btn);
        // Deleting only removes the card and unchecks the entry; the next send reads isChecked, so
        // a deleted card's number is no longer submitted.
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                enumberListLayout.removeView(view);
                electric.put("isChecked", false);
            }
        });
        // Cards are appended in the order queryCustomerInfo walks electricList, not the server's
        // order.
        enumberListLayout.addView(view);
    }

    /**
     * Renders the info for the typed number into the single zone. It works like addElectricView
     * but keys on the first entry's customNo and uses the v3 row layout. An empty list hides the
     * zone outright.
     */
    public final void showSelectedInfo(ArrayList infoList) {
        if (infoList.size() == 0) {
            singleZoneView.setVisibility(View.GONE);
        } else {
            LinearLayout layout = singleZoneView.findViewById(R.id.info_layout);
            layout.removeAllViews();
            ArrayList selectedList = new ArrayList();
            // The first entry's customNo sets the key, so only entries that share it are
            // considered; the last such entry with a non-empty infoList is used.
            String electricNo = ((Map) infoList.get(0)).get("customNo").toString();
            for (int j = 0; j < infoList.size(); j++) {
                Map item = (Map) infoList.get(j);
                if (electricNo.equals(item.get("customNo").toString())) {
                    if (!item.get("infoList").equals("")) {
                        selectedList = (ArrayList) item.get("infoList");
                    }
                }
            }
            for (int i = 0; i < selectedList.size(); i++) {
                Map m = (Map) selectedList.get(i);
                Objects.toString(filteredList);
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item_v3, null);
                TextView content1TextView = v.findViewById(R.id.content1_textView);
                TextView content11TextView = v.findViewById(R.id.content11_textView);
                TextView content2TextView = v.findViewById(R.id.content2_textView);
                String datetimeText = m.get("startDatetimeText").toString() + "\n" + m.get("endDatetimeText").toString();
                content1TextView.setText(m.get("workId").toString());
                content11TextView.setText(m.get("workDesc").toString());
                content2TextView.setText(datetimeText);
                layout.addView(v);
            }
            // Without work items the zone stays hidden unless the first entry's omsInfo reports an
            // event.
            if (selectedList.size() == 0) {
                singleZoneView.setVisibility(View.GONE);
                noteTextView.setVisibility(View.GONE);
                // Reads omsInfo straight from the first entry; if it is absent, the cast below
                // throws and the caller's catch shows the error dialog.
                HashMap omsMap = (HashMap) ((Map) infoList.get(0)).get("omsInfo");
                // The zone becomes visible again only when result is true.
                if ((boolean) omsMap.get("result")) {
                    String type = omsMap.get("type").toString();
                    singleZoneView.setVisibility(View.VISIBLE);
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_apply_blackout_info_item_v3, null);
                    LinearLayout content11Zone = v.findViewById(R.id.content11_zone);
                    content11Zone.setVisibility(View.GONE);
                    TextView title1 = v.findViewById(R.id.title1_textView);
                    TextView title2 = v.findViewById(R.id.title2_textView);
                    TextView content1 = v.findViewById(R.id.content1_textView);
                    TextView content2 = v.findViewById(R.id.content2_textView);
                    TextView labelTextView = singleZoneView.findViewById(R.id.info_textView);
                    labelTextView.setText(omsMap.get("typeName").toString());
                    if (type.equals("E")) {
                        title1.setText("接獲通報時間");
                        title2.setText("處理情形");
                        content1.setText(omsMap.get("startDatetime").toString());
                        content2.setText(omsMap.get("statusName").toString());
                    } else {
                        title1.setText("開始時間");
                        title2.setText("結束時間");
                        content1.setText(omsMap.get("startDatetime").toString());
                        content2.setText(omsMap.get("endDatetime").toString());
                    }
                    layout.addView(v);
                    layout.setVisibility(View.VISIBLE);
                    ImageView arrowImage = singleZoneView.findViewById(R.id.info_index_image2);
                    arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                            ? R.drawable.icon_tiny_arrow_up_black
                            : R.drawable.icon_tiny_arrow_down_black);
                    arrowImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                                    ? R.drawable.icon_tiny_arrow_up_black
                                    : R.drawable.icon_tiny_arrow_down_black);

                        }
                    });
                }
            } else {
                // A work list exists, so the zone, its list and the note are all shown expanded.
                singleZoneView.setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
                noteTextView.setVisibility(View.VISIBLE);
                ImageView arrowImage = singleZoneView.findViewById(R.id.info_index_image2);
                arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                        ? R.drawable.icon_tiny_arrow_up_black
                        : R.drawable.icon_tiny_arrow_down_black);
                arrowImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        arrowImage.setImageResource(layout.getVisibility() == View.VISIBLE
                                ? R.drawable.icon_tiny_arrow_up_black
                                : R.drawable.icon_tiny_arrow_down_black);

                    }
                });
            }
        }
    }

    /**
     * Collects the numbers of checked entries and requests their info in list mode, which then
     * builds one card per checked entry.
     */
    public final void queryCheckedNumbers() {
        ArrayList targetList = new ArrayList();
        for (Object o : electricList) {
            HashMap electric = (HashMap) o;
            String number = (String) electric.get("electricNumber");
            // Unboxing requires every entry to hold a Boolean isChecked, which initViews and the
            // delete buttons keep true.
            boolean isCheck = (boolean) electric.get("isChecked");
            if (isCheck) {
                targetList.add(number);
            }
        }
        queryCustomerInfo(targetList, false);
    }

    /**
     * Offers two ways to read a QR code: the live scanner or a gallery image. Each path checks its
     * permission first and only requests it when missing, so after granting the user must tap
     * again. The reason argument is not read.
     */
    public final void showScanDialog(String reason) {
        Dialog photoDialog = new Dialog(getActivity(), R.style.selectorDialog_v3);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through one of its three buttons.
        photoDialog.setCancelable(false);
        photoDialog.setContentView(R.layout.layout_photo_dialog_v3);
        Window dialogWindow = photoDialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(layoutParams);
        // Dialog width is the display width less 40 dp converted to pixels; height wraps the
        // content.
        dialogWindow.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40F), LinearLayout.LayoutParams.WRAP_CONTENT);

        FrameLayout photoBtn1 = photoDialog.findViewById(R.id.photo_btn1);
        FrameLayout photoBtn2 = photoDialog.findViewById(R.id.photo_btn2);
        FrameLayout cancelBtn = photoDialog.findViewById(R.id.cancel_button);
        TextView btn1Title = photoDialog.findViewById(R.id.photo1_text);
        TextView dialogTitle = photoDialog.findViewById(R.id.title3_textView);
        btn1Title.setText("直接掃瞄");
        dialogTitle.setText("QrCode識別");
        photoBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDialog.dismiss();
                // The scanner is started for a result with type "return"; the raw text comes back
                // in onActivityResult under SCAN_REQUEST.
                if (globalVariable.hasCameraPermission()) {
                    Intent intent = new Intent(getActivity(), ScanV3Activity.class);
                    startActivityForResult(intent.putExtra("type", "return"), SCAN_REQUEST);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        });
        photoBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDialog.dismiss();
                // The picker targets external image content and filters to image MIME types.
                if (globalVariable.hasStoragePermission()) {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    PackageManager packageManager = getActivity().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_PICK, uri);
                    intent.setType("image/*");
                    // The chooser opens only if some activity can handle the pick intent;
                    // otherwise the tap does nothing.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 1);
                    if (list.size() > 0) {
                        Intent uriIntent = new Intent(Intent.ACTION_PICK, uri);
                        uriIntent.setType("image/*");
                        Intent destIntent = Intent.createChooser(uriIntent, "選取照片");
                        startActivityForResult(destIntent, PICK_IMAGE_REQUEST);
                    }
                } else {
                    // From API 33 the image read permission is READ_MEDIA_IMAGES; older versions
                    // use READ_EXTERNAL_STORAGE.
                    String storagePermission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{storagePermission}, 1);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoDialog.dismiss();
            }
        });
        photoDialog.show();
        // Checked after show, so on devices without a camera the scan option is hidden at once and
        // only the gallery option is left.
        boolean isSupport = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!isSupport) {
            photoBtn1.setVisibility(View.GONE);
        }
    }

    /**
     * Routes returning activity results: a gallery image is turned into a bitmap and decoded, and
     * scanner text is used directly. Both paths end in handleQrResult. A cancelled pick or scan
     * does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A null data URI is skipped silently; a non-null one is resolved to a file before
                // decoding.
                Uri photoUri = data.getData();
                if (photoUri != null) {
                    File[] fileList = UriTool.getFilesFromUris(getActivity(), new Uri[]{photoUri}, true);
                    // The image is loaded with 512 by 512 as the size arguments, not at full
                    // resolution, before QR decoding.
                    Bitmap mBitmap = ImageTool.getBitmapByViewSize(fileList[0].getPath(), 512, 512);
                    mBitmap.getWidth();
                    // A null result means no QR code was found, and the user sees an error dialog
                    // instead.
                    String qrCodeText = InputValidator.decodeQrCode(mBitmap);
                    if (qrCodeText != null) {
                        handleQrResult(qrCodeText);
                    } else {
                        globalVariable.showSimpleErrorDialog(getActivity(), "無法識別");
                    }
                }
            }
        } else if (requestCode == SCAN_REQUEST && resultCode == Activity.RESULT_OK) {
            // The scanner returns its text under the rawResult extra.
            String read = data.getExtras().getString("rawResult");
            handleQrResult(read);
        }
    }

    /**
     * Pulls a customer number from scanned text and looks it up on the bill endpoint. When the
     * server returns exactly one match, that number is written into the input field. That edit
     * fires afterTextChanged, which runs the single-number info query.
     */
    public void handleQrResult(String read) {
        // The customer number is whatever follows the last '?' of the scanned text
        int i = read.lastIndexOf('?');
        // If there is no '?', lastIndexOf gives -1 and the whole text is used. For example,
        // "x?12345678901" gives i = 1 and the 11-character number.
        String customNo = read.substring(i + 1, read.length());
        // Only 11 or 64 character values are sent; anything else gets a format-error dialog and no
        // request.
        if (customNo.length() == 64 || customNo.length() == 11) {
            loadingDialog.show();
            // The request carries the stored encrypted phone preference and the Android id along
            // with the single-item number list.
            String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true);
            String deviceId = globalVariable.getAndroidId();
            List list = new ArrayList();
            list.add(customNo);
            HashMap params = new HashMap();
            params.put("phoneNo", phoneNo);
            params.put("deviceId", deviceId);
            params.put("customNoList", list);
            String token = globalVariable.getStringPreference("access_token", getActivity());
            // RequestTask reports back through onPostExecute, or loginTimeOut when the token has
            // expired; both dismiss the loading dialog.
            new RequestTask().execute("POST", "api/mybill/multi/cust/list", token, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
                @Override
                public void onPostExecute(Map map) {
                    try {
                        int code = (int) map.get("code");
                        // A data value whose text is "null" means no result and is ignored
                        // quietly; only a non-1 code shows the server's message.
                        if (code == 1 && !map.get("data").toString().equals("null")) {
                            ArrayList dataList = (ArrayList) map.get("data");
                            // With zero or several matches the field is left unchanged.
                            if (dataList.size() == 1) {
                                String customNo = ((Map) dataList.get(0)).get("customNo").toString();
                                customNoEditText.setText(customNo);
                            }
                        } else if (code != 1) {
                            globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());
                        }
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                        // getResources throws once the fragment is detached, so the error dialog
                        // is shown only while it is still added.
                        if (isAdded()) {
                            globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                        }
                    }
                    // Placed after the try block so the spinner closes whether or not parsing
                    // failed.
                    loadingDialog.dismiss();
                }

                @Override
                public void loginTimeOut(Map map) {
                    loadingDialog.dismiss();
                }
            });
        } else {
            globalVariable.showSimpleErrorDialog(getActivity(), "格式錯誤");
        }
    }

    /**
     * Writes the same key and value into every bound entry; initViews uses it to reset all check
     * marks.
     */
    public void putToAllElectrics(String key, Object value) {
        for (Object o : electricList) {
            HashMap electric = (HashMap) o;
            electric.put(key, value);
        }
    }

    /**
     * Opens the picker over the bound list. The search button filters filteredList in place by
     * name, nickname, address or number. Confirm rebuilds the cards from whichever entries are
     * checked.
     */
    public void showSelectDialog() {
        // The list is refilled from electricList on every open, so an earlier search doesn't carry
        // over.
        filteredList.clear();
        filteredList.addAll(electricList);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_blackout_enumber_dialog_v3);
        TextView addTextView = dialog.findViewById(R.id.add_textview);
        addTextView.setText("確認送出");
        TextView imageTextView = dialog.findViewById(R.id.image_textview);
        imageTextView.setVisibility(View.INVISIBLE);
        TextInputLayout searchLayout = dialog.findViewById(R.id.til_search);
        EditText searchEditText = dialog.findViewById(R.id.search_editText);
        TextView searchBtn = dialog.findViewById(R.id.search_btn);
        // Substring match over four fields; an empty key matches every entry, which restores the
        // full list.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filteredList.clear();
                for (Object o : electricList) {
                    HashMap m = (HashMap) o;
                    // Each field is read with toString, so every entry must carry all four keys.
                    String key = searchEditText.getText().toString();
                    boolean inName = m.get("electricName").toString().contains(key);
                    boolean inNickname = m.get("nickname").toString().contains(key);
                    boolean inAddr = m.get("electricAddr").toString().contains(key);
                    boolean inNumber = m.get("electricNumber").toString().contains(key);
                    if (inName || inNickname || inAddr || inNumber || key.length() == 0) {
                        filteredList.add((HashMap) m);
                    }
                }
                // The adapter holds the same filteredList object, so a refresh is enough to show
                // the new contents.
                numberAdapter.notifyDataSetChanged();
            }
        });
        FrameLayout addBtn = dialog.findViewById(R.id.add_btn);
        // Clears old cards before querying so the new cards replace them rather than being added
        // after them.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enumberListLayout.removeAllViews();
                queryCheckedNumbers();
                dialog.dismiss();
            }
        });
        LinearLayout closeBtn = dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        dialogWindow.setLayout(-1, -2);
        ListView listView = dialog.findViewById(R.id.number_listView);
        // The adapter is bound to filteredList and stored in the field so the search button can
        // refresh it.
        numberAdapter = new MyBlackoutENumberDialogAdapter(getActivity(), filteredList);
        listView.setAdapter(numberAdapter);
        dialog.show();
    }

    /**
     * Dispatches clicks from the four buttons wired in initViews by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                // Closing reuses the hosting activity's back button, so that activity must have a
                // back_btn view.
                ImageView backButton = getActivity().findViewById(R.id.back_btn);
                backButton.performClick();
                break;
            case R.id.send_btn:
                submitSelection();
                break;
            case R.id.picker_btn:
                // With no bound numbers the picker would be empty, so the user is offered the
                // binding screen instead.
                if (electricList.size() == 0) {
                    showNoBindDialog();
                } else {
                    showSelectDialog();
                }
                break;
            case R.id.scan_btn:
                showScanDialog("");
                break;
        }
    }

    /**
     * Tells the user no numbers are bound, and offers the number-management screen or dismissal.
     */
    public final void showNoBindDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        // The custom view is set on the window after show, which replaces the dialog's default
        // content.
        alertDialog.show();
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);
        alertDialog.getWindow().setContentView(view);
        TextView msgTextView = view.findViewById(R.id.msg_textView);
        msgTextView.setText("貴用戶尚未綁定電號，建議您可至電號管理設定綁定電號後，可提供更多服務。");
        LinearLayout okLayout = view.findViewById(R.id.ok_btn);
        LinearLayout closeLayout = view.findViewById(R.id.close_btn);
        TextView closeTextView = view.findViewById(R.id.close_textView);
        TextView okTextView = view.findViewById(R.id.ok_textView);
        okTextView.setText("綁定電號");
        closeTextView.setText("下次再說");
        closeLayout.setVisibility(View.VISIBLE);

        Window alertDialogWindow = alertDialog.getWindow();
        WindowManager.LayoutParams layoutParams = alertDialogWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        alertDialogWindow.setAttributes(layoutParams);
        alertDialogWindow.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40F), LinearLayout.LayoutParams.WRAP_CONTENT);

        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                Intent intent = new Intent(getActivity(), ENubmerAddV3Activity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the add-number screen
                // in the task instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Checks the selection before sending. With nothing checked, the typed field must hold exactly
     * 11 characters. With items checked, the field may be empty or 11 characters. Any other length
     * shows an input-error dialog and stops.
     */
    public final void submitSelection() {
        ArrayList checkedList = new ArrayList();
        for (Object o : electricList) {
            HashMap electric = (HashMap) o;
            if ((boolean) electric.get("isChecked")) {
                checkedList.add(electric);
            }
        }
        // Nothing checked: an empty field asks for at least one number, a wrong length reports an
        // input error, and 11 characters goes ahead with only the typed number.
        if (checkedList.size() == 0) {
            if (customNoEditText.getText().toString().length() == 0) {
                globalVariable.showSimpleErrorDialog(getActivity(), "請至少選取一筆電號或自行輸入電號");
            } else if (customNoEditText.getText().toString().length() != 11) {
                globalVariable.showSimpleErrorDialog(getActivity(), "電號輸入錯誤");
            } else {
                confirmSubmitSelection(checkedList);
            }
        } else {
            // Items checked: an empty field sends them alone; a typed value must also be 11
            // characters, or the whole send is blocked.
            if (customNoEditText.getText().toString().length() != 0) {
                if (customNoEditText.getText().toString().length() != 11) {
                    globalVariable.showSimpleErrorDialog(getActivity(), "電號輸入錯誤");
                } else {
                    confirmSubmitSelection(checkedList);
                }
            } else {
                confirmSubmitSelection(checkedList);
            }
        }
    }

    /**
     * Turns the checked entries and any valid typed number into request parameters, then starts
     * the bill check. selectedCustomNos and selectedCustomInfos are rebuilt here, and
     * goToConfirmPage reads them later.
     */
    private void confirmSubmitSelection(ArrayList targetList) {
        targetList.size();
        HashMap params = new HashMap();
        String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true);
        String deviceId = globalVariable.getAndroidId();
        JSONArray customNos = new JSONArray();
        // Both shared lists are cleared first so earlier submissions don't leak into this one.
        selectedCustomNos.clear();
        selectedCustomInfos.clear();
        for (Object o : targetList) {
            HashMap electric = (HashMap) o;
            customNos.put(electric.get("electricNumber").toString());
            selectedCustomNos.add(electric.get("electricNumber").toString());
            HashMap data = new HashMap();
            data.put("customNo", electric.get("electricNumber").toString());
            data.put("customAddr", electric.get("electricAddr").toString());
            selectedCustomInfos.add(data);
        }
        // The typed number is added only at exactly 11 characters, and is kept apart as
        // tempCustomNo rather than in customNoList.
        if (customNoEditText.getText().toString().length() == 11) {
            customNos.put(customNoEditText.getText().toString());
            params.put("tempCustomNo", customNoEditText.getText().toString());
        }

        params.put("phoneNo", phoneNo);
        params.put("deviceId", deviceId);
        // notifyType is fixed at E, and the parameter map holds the shared list objects
        // themselves.
        params.put("customNoList", selectedCustomNos);
        params.put("customAddrList", selectedCustomInfos);
        params.put("notifyType", "E");
        checkBillsAndNotify(selectedCustomNos, params);
        params.toString();
    }

    /**
     * Fetches bill data for every number being reported, with the typed number first. Numbers with
     * two or more bills under return code 0 or -1 trigger a warning. Otherwise the confirm page
     * opens directly. The original params map is passed on unchanged for the confirm page.
     */
    public void checkBillsAndNotify(List customNoList, HashMap params) {
        // For example, typed "A" with checked "B" and "C" gives the request list [A, B, C].
        List customNos = new ArrayList();
        if (params.containsKey("tempCustomNo"))
            customNos.add(params.get("tempCustomNo").toString());
        customNos.addAll(customNoList);
        loadingDialog.show();
        HashMap fetchParams = new HashMap();
        String phoneNo = globalVariable.getEncryptedPreference("mmMyKey", getActivity(), true);
        String deviceId = globalVariable.getAndroidId();
        fetchParams.put("phoneNo", phoneNo);
        fetchParams.put("deviceId", deviceId);
        fetchParams.put("customNoList", customNos);
        String token = globalVariable.getStringPreference("access_token", getActivity());
        // Reuses the bill-list endpoint from the QR lookup, here with the whole number list.
        new RequestTask().execute("POST", "api/mybill/multi/cust/list", token, fetchParams, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    int code = (int) map.get("code");
                    if (code == 1) {
                        ArrayList badCustomNos = new ArrayList();
                        // A null data value yields an empty list of flagged numbers, so the flow
                        // goes straight to the confirm page.
                        if (!map.get("data").toString().equals("null")) {
                            ArrayList dataList = (ArrayList) map.get("data");
                            for (Object o : dataList) {
                                Map data = (Map) o;
                                // String.valueOf accepts numeric or text return codes alike.
                                String rtnCode = String.valueOf(data.get("rtnCode"));
                                // Two or more unpaid bills suggest the outage is due to arrears
                                if (rtnCode.equals("0") || rtnCode.equals("-1")) {
                                    ArrayList bills = (ArrayList) data.get("bills");
                                    if (bills.size() >= 2)
                                        badCustomNos.add(data.get("customNo").toString());
                                }
                            }
                        }
                        // For example, if only B returns three bills, B alone is listed in the
                        // warning dialog.
                        if (badCustomNos.size() > 0) {
                            showUnpaidWarning(params, "applyCase/blackout/notifiy", "停電通報", badCustomNos);
                        } else {
                            goToConfirmPage(params, "applyCase/blackout/notifiy", "停電通報");
                        }
                    } else {
                        // A non-1 code stops the flow with the server's message, and the confirm
                        // page never opens.
                        globalVariable.showSimpleErrorDialog(getActivity(), map.get("message").toString());
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Lists the flagged numbers and offers to continue the report, call customer service or just
     * close. Continuing goes on to the confirm page with the same params.
     */
    public void showUnpaidWarning(HashMap params, String apiName, String itemName, List customNos) {
        StringBuffer warningMsg = new StringBuffer();
        warningMsg.append("經查電號：");
        for (int i = 0; i < customNos.size(); i++) {
            String customNo = (String) customNos.get(i);
            warningMsg.append(customNo);
            // A full-width comma goes between numbers but not after the last; [B, C] produces
            // "B，C".
            if (i != customNos.size() - 1)
                warningMsg.append("，");
        }
        warningMsg.append("有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認");

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2).create();
        alertDialog.setCancelable(false);
        // Shown before its content view is set, as in showNoBindDialog, so the custom layout
        // replaces the default one.
        alertDialog.show();

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_blackout_error_dialog, null);
        alertDialog.getWindow().setContentView(view);
        TextView msgTextView = view.findViewById(R.id.msg_textView);
        msgTextView.setText(warningMsg.toString());
        LinearLayout okBtn = view.findViewById(R.id.ok_btn);
        LinearLayout closeLayout = view.findViewById(R.id.close_btn);
        TextView closeTextView = view.findViewById(R.id.close_textView);
        TextView okTextView = view.findViewById(R.id.ok_textView);
        okTextView.setText("繼續報修");
        closeTextView.setText("撥打客服");
        closeLayout.setVisibility(View.VISIBLE);
        ImageButton closeButton = view.findViewById(R.id.btn_close);
        // The corner close button only dismisses, leaving the user on this screen with nothing
        // sent.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        Window alertDialogWindow = alertDialog.getWindow();
        WindowManager.LayoutParams layoutParams = alertDialogWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        alertDialogWindow.setAttributes(layoutParams);
        alertDialogWindow.setLayout(GlobalVariable.getDisplayWidth(getActivity()) - globalVariable.dpToPx(getActivity(), 40F), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Continuing passes the same params on, so the report goes ahead despite the warning.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                goToConfirmPage(params, "applyCase/blackout/notifiy", "停電通報");
            }
        });

        // This button dismisses and starts a phone dial through the InputValidator helper.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                InputValidator.dialPhone(getActivity(), "5550100");
            }
        });
    }

    /**
     * Posts the numbers to the outage info endpoint. In single mode it renders into the single
     * zone; otherwise it builds a card for every checked entry. Any non-1 code or null data leaves
     * the screen unchanged, with no message.
     */
    public void queryCustomerInfo(List targetList, boolean isSingle) {
        // Copies the caller's list so later changes to it don't alter the request.
        List customNos = new ArrayList();
        customNos.addAll(targetList);
        loadingDialog.show();
        HashMap params = new HashMap();
        params.put("customNoList", customNos);
        String token = globalVariable.getStringPreference("access_token", getActivity());
        // Unlike the bill requests, this one sends only the number list and token, with no phone
        // or device id.
        new RequestTask().execute("POST", "applyCase/blackout/info", token, params, getActivity().getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void onPostExecute(Map map) {
                try {
                    int code = (int) map.get("code");
                    if (code == 1) {
                        if (!map.get("data").toString().equals("null")) {
                            ArrayList infoList = (ArrayList) map.get("data");
                            if (isSingle) {
                                showSelectedInfo(infoList);
                            } else {
                                // Each checked entry gets its own card built from the full info
                                // list; entries with no match get an empty card.
                                for (Object o : electricList) {
                                    HashMap electric = (HashMap) o;
                                    if ((boolean) electric.get("isChecked"))
                                        addElectricView(electric, infoList);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    if (isAdded()) {
                        globalVariable.showSimpleErrorDialog(getActivity(), getResources().getString(R.string.system_alert_dialog_error_title));
                    }
                }
                // Dismissed on every normal reply, including errors caught above.
                loadingDialog.dismiss();
            }

            @Override
            public void loginTimeOut(Map map) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Packs the parameters and one summary block per number into a bundle and opens the confirm
     * screen. Blocks are keyed by title, value, title2, value2, title3 and value3 with a running
     * count appended.
     */
    public void goToConfirmPage(HashMap params, String apiName, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "cust");
        bundle.putSerializable("params", params);
        bundle.putString("apiName", apiName);
        bundle.putString("itemName", itemName);
        // Counting starts at 1, so the first block uses keys title1, value1, title21, value21,
        // title31 and value31.
        int count = 1;
        for (Object o : selectedCustomInfos) {
            HashMap info = (HashMap) o;
            bundle.putString("title" + count, "申請項目");
            bundle.putString("value" + count, "停電報修");
            // Second-level keys join "title2" with the count, so count 1 gives "title21".
            bundle.putString("title2" + count, "電號");
            bundle.putString("value2" + count, info.get("customNo").toString());
            bundle.putString("title3" + count, "用電地址");
            bundle.putString("value3" + count, info.get("customAddr").toString());
            count += 1;
        }
        // The typed number gets a block with no address keys, since no address is known for it.
        if (params.containsKey("tempCustomNo")) {
            bundle.putString("title" + count, "申請項目");
            bundle.putString("value" + count, "停電報修");
            bundle.putString("title2" + count, "電號");
            bundle.putString("value2" + count, params.get("tempCustomNo").toString());
            count += 1;
        }
        // Each block adds one after use, so confirmCount ends one above the number of blocks; two
        // checked numbers plus a typed one gives 4.
        bundle.putInt("confirmCount", count);
        Intent intent = new Intent(getActivity(), ApplyBlackoutConfirmV3Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Lifecycle override that only calls the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Calls the superclass only; nothing here cancels running requests when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
