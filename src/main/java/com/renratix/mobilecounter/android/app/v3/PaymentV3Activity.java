/*
 * Hosts a payment screen with three tabs that share one fragment container. onCreate stores the
 * intent extras, wires the views in initViews, and then lets handleIntent pick the first page, but
 * only on first creation. Each tab click records selectedType, turns the chosen title green and
 * the others gray, swaps the underline drawables and replaces the container's fragment with a new
 * instance. The info button opens a note dialog whose text depends on selectedType. openBillDetail
 * opens the bill detail activity when a result map has rtnCode 0 or -1, and onNewIntent restarts
 * the activity with a reduced set of extras.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.view.OrderSpan;
import unnamed.PaymentBillFragment;
import unnamed.PaymentCaseListFragment;
import unnamed.PrepaidStartFragment;

public class PaymentV3Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extras captured in onCreate; may be null, so every read below checks for null first.
     */
    public Bundle extras;
    public Dialog dialog;
    public FragmentTransaction fragmentTransaction;
    public Fragment currentFragment;
    public FragmentManager fragmentManager;
    public GlobalVariable globalVariable;
    /**
     * 0 = bill tab, 1 = prepaid tab, 2 = case list tab. It starts at 0 to match the bill fragment
     * that showBillFragment shows without touching this field.
     */
    public int selectedType = 0;

    public RelativeLayout typeBtn1;
    public RelativeLayout typeBtn2;
    public RelativeLayout typeBtn3;

    public TextView title1TextView;
    public TextView title2TextView;
    public TextView title3TextView;

    public View underline1;
    public View underline2;
    public View underline3;

    public ImageView backBtn;
    public ImageView infoBtn;

    /**
     * Must run after setContentView because it looks views up by id. handleIntent depends on the
     * tab listeners set here, since it drives tabs through performClick.
     */
    private void initViews() {
        this.globalVariable = (GlobalVariable) getApplicationContext();
        this.dialog = this.globalVariable.createProgressDialog(this, this.dialog);

        this.backBtn = (ImageView) findViewById(R.id.back_btn);
        this.backBtn.setOnClickListener(this);
        this.infoBtn = (ImageView) findViewById(R.id.info_btn);
        this.infoBtn.setOnClickListener(this);

        this.typeBtn1 = (RelativeLayout) findViewById(R.id.type_btn1);
        this.typeBtn1.setOnClickListener(this);
        this.typeBtn2 = (RelativeLayout) findViewById(R.id.type_btn2);
        this.typeBtn2.setOnClickListener(this);
        this.typeBtn3 = (RelativeLayout) findViewById(R.id.type_btn3);
        this.typeBtn3.setOnClickListener(this);

        this.title1TextView = (TextView) findViewById(R.id.title1_textView);
        this.title2TextView = (TextView) findViewById(R.id.title2_textView);
        this.title3TextView = (TextView) findViewById(R.id.title3_textView);

        this.underline1 = (View) findViewById(R.id.underline_view1);
        this.underline2 = (View) findViewById(R.id.underline_view2);
        this.underline3 = (View) findViewById(R.id.underline_view3);

        // Read from getFragmentManager() directly, because the fragmentManager field is only
        // assigned on the next line.
        this.currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        this.fragmentManager = getFragmentManager();

        Objects.toString(this.currentFragment);
    }

    @Override
    /**
     * interface, 處理view event,
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_btn:
                // The case list tab (selectedType 2) falls through to the default notes; only the
                // prepaid tab switches arrays.
                String[] noteList = getResources().getStringArray(R.array.payment_note);

                if (selectedType == 1) {
                    noteList = getResources().getStringArray(R.array.payment_prepaid_note);
                }

                AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.errorDialog_v2);
            // Not cancelable, so only ok_btn closes it. The custom layout is set on the window
            // after show() because AlertDialog installs its own content when first shown, and that
            // would replace a view set earlier.
            final AlertDialog dialog2 = builder2.create();
            dialog2.setCancelable(false);
            dialog2.show();
            LayoutInflater inflater2 = getLayoutInflater();
            View mView2 = inflater2.inflate(R.layout.layout_ami_note_dialog_v3, null);
            dialog2.getWindow().setContentView(mView2);
            TextView note1TextView = (TextView) mView2.findViewById(R.id.note1_textView);
            TextView note2TextView = (TextView) mView2.findViewById(R.id.note2_textView);
            TextView note3TextView = (TextView) mView2.findViewById(R.id.note3_textView);
                // Only the first two array entries are used, so each note array needs at least two
                // items or the indexing below throws.
                note3TextView.setVisibility(View.GONE);

                SpannableStringBuilder n1 = new SpannableStringBuilder();
                String t1 = noteList[0];
                n1.append(t1);
                // The span covers the whole note and is given order 1 and 10dp converted to
                // pixels; the second note gets order 2.
                n1.setSpan(new OrderSpan(1, ImageTool.dip2px(PaymentV3Activity.this, 10)), 0, t1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                SpannableString s1= new SpannableString(n1);

                note1TextView.setText(s1);

                String t2 = noteList[1];
                SpannableStringBuilder n2 = new SpannableStringBuilder();
                n2.append(t2);
                n2.setSpan(new OrderSpan(2, ImageTool.dip2px(PaymentV3Activity.this, 10)), 0, t2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                SpannableString s2= new SpannableString(n2);

                note2TextView.setText(s2);

                if (selectedType == 0) {
                    note2TextView.setTypeface(null, Typeface.BOLD);
                }


            LinearLayout okBtn = (LinearLayout) mView2.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                }
            });
            break;
            case R.id.type_btn1:
                // Each tab case runs in the same order: selectedType, title colors, underlines,
                // then a new fragment. Re-clicking the current tab therefore discards that
                // fragment's state. With no back stack entry, pressing back leaves the activity
                // instead of returning to the previous tab.
                selectedType = 0;
                this.title1TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.default_green));
                this.title2TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.text_666666));
                this.title3TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.text_666666));

                this.underline1.setBackgroundResource(R.drawable.pager_selected_v03);
                this.underline2.setBackgroundResource(R.drawable.pager_unselected_v03);
                this.underline3.setBackgroundResource(R.drawable.pager_unselected_v03);

                this.fragmentTransaction = fragmentManager.beginTransaction();
                // Unlike showBillFragment, this bill fragment gets no customNo, type or enableMask
                // arguments.
                PaymentBillFragment fragment1 = new PaymentBillFragment();
                fragmentTransaction.replace(R.id.fragment_container, fragment1, "paymentV3BillFragment");
                fragmentTransaction.commit();
                break;
            case R.id.type_btn2:
                selectedType = 1;
                this.title2TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.default_green));
                this.title1TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.text_666666));
                this.title3TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.text_666666));

                this.underline2.setBackgroundResource(R.drawable.pager_selected_v03);
                this.underline1.setBackgroundResource(R.drawable.pager_unselected_v03);
                this.underline3.setBackgroundResource(R.drawable.pager_unselected_v03);

                this.fragmentTransaction = fragmentManager.beginTransaction();
                PrepaidStartFragment fragment2 = new PrepaidStartFragment();
                fragmentTransaction.replace(R.id.fragment_container, fragment2, "paymentV3PrePaidStartFragment");
                fragmentTransaction.commit();
                break;
            case R.id.type_btn3:
                selectedType = 2;
                this.title3TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.default_green));
                this.title2TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.text_666666));
                this.title1TextView.setTextColor(PaymentV3Activity.this.getResources().getColor(R.color.text_666666));

                this.underline3.setBackgroundResource(R.drawable.pager_selected_v03);
                this.underline2.setBackgroundResource(R.drawable.pager_unselected_v03);
                this.underline1.setBackgroundResource(R.drawable.pager_unselected_v03);

                this.fragmentTransaction = fragmentManager.beginTransaction();
                Fragment fragment3 = new PaymentCaseListFragment();
                Bundle bundle = new Bundle();
                // applyNo is forwarded only when present; otherwise the fragment still receives an
                // empty arguments bundle.
                if (this.extras != null && this.extras.getString("applyNo") != null) {
                    bundle.putString("applyNo", this.extras.getString("applyNo"));
                }
                fragment3.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_container, fragment3, "paymentV3CasesListFragment");
                fragmentTransaction.commit();
                break;
            case R.id.back_btn:
            // home_btn ends the activity the same way back_btn does.
            case R.id.home_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_v3);
        // Must be assigned before handleIntent, because showBillFragment and the case list tab
        // read this field.
        this.extras = getIntent().getExtras();
        initViews();
        handleIntent(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Does not update this screen. It starts a new instance carrying only customNo, type and
        // enableMask, then finishes this one, so keys such as toCase, toPrepaid or applyNo are
        // dropped.
        Objects.toString(intent);
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Intent mIntent = new Intent(this, PaymentV3Activity.class);
            if (extras != null && extras.containsKey("customNo")) {
                mIntent.putExtra("customNo", extras.getString("customNo"));
            }
            if (extras != null && extras.containsKey("type")) {
                mIntent.putExtra("type", extras.getString("type"));
            }
            if (extras != null && extras.containsKey("enableMask")) {
                mIntent.putExtra("enableMask", extras.getBoolean("enableMask"));
            }
            startActivity(mIntent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first and then adding leaves this activity as the only entry; the bill detail
        // activity does the same in its own onResume.
        this.globalVariable.dialogActivities.clear();
        this.globalVariable.dialogActivities.add(this);
    }

    /**
     * 根據傳入的 savedInstanceState 與 intent 內容決定要開啟哪一個頁面
     */
    public final void handleIntent(Bundle savedInstanceState) {
        // On recreation the FragmentManager restores the existing fragment, so nothing is replaced
        // here.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            //如果要跳至案件列表
            if (extras != null && extras.containsKey("toCase")) {
                extras.remove("toCase");
                // performClick goes through onClick, which applies the same tab styling and
                // fragment swap as a user tap.
                this.typeBtn3.performClick();
            } else if (extras != null && extras.containsKey("toPrepaid")) {
                //如果要跳至繳預付
                extras.remove("toPrepaid");
                this.typeBtn2.performClick();
            } else if (extras != null && extras.containsKey("toTrial")) {
            } else { //顯示繳電費頁面
                showBillFragment();
            }
        }
    }

    public void openBillDetail(HashMap dataMap) {
        // The map must hold a non-null hintMsg, or toString throws a NullPointerException before
        // rtnCode is checked.
        String hintMsg = dataMap.get("hintMsg").toString();
        // String.valueOf lets both an Integer 0 and the string "0" match. A missing key becomes
        // "null", and any code other than 0 or -1 opens nothing and reports nothing.
        String rtnCode = String.valueOf(dataMap.get("rtnCode"));
        if ("0".equals(rtnCode) || "-1".equals(rtnCode)) {
            Bundle bundle = new Bundle();
            // The whole map is passed under "dataMap". The detail activity expects it to contain
            // customNo, name, address and bills.
            bundle.putSerializable("dataMap", dataMap);
            Intent myIntent = new Intent(this, PaymentV3BillDetailActivity.class);
            myIntent.putExtras(bundle);
            startActivity(myIntent);
        }
    }

    /**
     *顯示繳電費頁面
     */
    public void showBillFragment() {
        Fragment fragment = new PaymentBillFragment();
        // Arguments are built only when customNo is present; otherwise the fragment gets no
        // arguments at all. For example, extras {customNo: X} give {customNo: X, type: "ori"}, and
        // enableMask is copied only if its key exists.
        if (this.extras != null && this.extras.getString("customNo") != null) {
            Bundle bundle = new Bundle();
            String customNo = this.extras.getString("customNo");
            bundle.putString("customNo", this.extras.getString("customNo"));
            if (this.extras.getString("type") != null) {
                bundle.putString("type", this.extras.getString("type"));
            } else {
                bundle.putString("type", "ori");
            }
            if (this.extras.containsKey("enableMask")) {
                bundle.putBoolean("enableMask", this.extras.getBoolean("enableMask"));
            }
            fragment.setArguments(bundle);
        }
        // Reassigned from the same source as initViews, so the method also works if called before
        // that field is set.
        this.fragmentManager = getFragmentManager();
        this.fragmentTransaction = this.fragmentManager.beginTransaction();
        this.fragmentTransaction.replace(R.id.fragment_container, fragment, "paymentV3BillFragment");
        this.fragmentTransaction.commit();
    }
}
