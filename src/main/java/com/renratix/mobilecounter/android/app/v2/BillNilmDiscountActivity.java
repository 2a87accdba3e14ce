/*
 * Shows a grid of discount entries that arrive in the launching Intent, and acts on each tap.
 * onCreate reads the extras and measures the display, then declare takes customNo and
 * dataResultMap from the extras and hands the "discountList" entry to setDiscountList. A tapped
 * entry either opens a QR-code dialog built by showQrcode or opens its link through an ACTION_VIEW
 * intent. showQrcode relies on width_pixel and globalVariable, which are both set during onCreate.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.tool.ListTool.v2.NilmDiscountGridAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillNilmDiscountActivity extends BasicActivity implements View.OnClickListener {
    private final static String TAG = BillNilmDiscountActivity.class.getSimpleName();

    public ArrayList data = new ArrayList();

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public ImageView
            back_btn;

    public HashMap<String, Object> dataResultMap;
    public String customNo;

    /**
     * Full display size in pixels, measured once in onCreate; only the width is used later, as the
     * size input for the QR bitmap.
     */
    public int       width_pixel  = 0;
    public int       height_pixel = 0;
    public Bundle bundle;
    public TextView  title_textView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bill_nilm_discount);
        // Must be read before declare runs, because declare takes customNo and dataResultMap from
        // these extras.
        bundle = this.getIntent().getExtras();
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        width_pixel = size.x;
        height_pixel = size.y;

        declare();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a centred dialog that the user cannot cancel, shows the store image loaded by Glide,
     * and draws the QR code generated from qrCode with the qrcode_logo drawable overlaid on it.
     */
    public void showQrcode(String qrCode, String imgUrl){
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog, so the close button's listener
        // is the only way to dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nilm_qrcode_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        //dialog大小設置
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);

        // Width is the screen width minus a 40dp margin; for example, 1080 px at density 3 gives
        // 1080 - 120 = 960 px, and the height wraps the content.
        window.setLayout(globalVariable.screenWidth - globalVariable.dpToPx(this, 40), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout closeBtn = dialog.findViewById(R.id.close_btn);

        ImageView storeImage = dialog.findViewById(R.id.store_image);

        RequestBuilder request = Glide.with(this).load(imgUrl);
        // 載入中顯示的預設圖
        request = (RequestBuilder) request.placeholder(R.drawable.mascot_baby_tip);
        // Glide loads the image asynchronously and shows the placeholder until the load finishes.
        request.into(storeImage);
        ImageView imageView = dialog.findViewById(R.id.qrcode_image);
        Bitmap qrcodeBitmap = globalVariable.createScaledQrCode(qrCode,width_pixel,globalVariable.getScreenInches(this));

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo);

        imageView.setImageBitmap(globalVariable.overlayBitmap(logo, qrcodeBitmap));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void declare() {
        globalVariable = (GlobalVariable) this.getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);

        back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        customNo = bundle.getString("customNo");

        dataResultMap = (HashMap<String, Object>)bundle.getSerializable("dataResultMap");
        ArrayList discountList = (ArrayList)dataResultMap.get("discountList");
        // dataResultMap must contain a "discountList" entry; a null or empty list simply hides the
        // grid.
        setDiscountList(discountList);

    }

    /**
     * When there are entries, a marker map with key "baby" is appended to the same list object, so
     * the adapter shows one extra trailing cell; for example, 3 discounts give 4 cells, and
     * position 3 is the marker.
     */
    private void setDiscountList(final ArrayList<Map<String,Object>> discountList){
        GridView discountGrid = (GridView) findViewById(R.id.discount_grid);
        if(discountList == null || discountList.size() == 0){
            discountGrid.setVisibility(View.GONE);
        }else {
            HashMap<String, Object> item = new HashMap();
            item.put("baby", "true");
            discountList.add(item);
            NilmDiscountGridAdapter adapter = new NilmDiscountGridAdapter(this,
                    discountList);
            discountGrid.setAdapter(adapter);

            discountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The position indexes discountList directly because the adapter was built on
                    // that same list, marker included.
                    HashMap item = (HashMap)discountList.get(position);
                    // Taps on the marker cell do nothing.
                    if(!item.containsKey("baby")) {
                        // Both "link" and "qrCode" are read before the branch, so every non-marker
                        // entry needs both keys.
                        String link = item.get("link").toString();
                        String qrCode = item.get("qrCode").toString();
                        // A non-empty qrCode takes priority and opens the dialog; an empty one
                        // hands the link to whatever app handles VIEW for that URI.
                        if (!qrCode.equals("")){
                            showQrcode(qrCode, item.get("image").toString());
                        }else{
                            Intent intent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(link));
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is routed here, and it closes the screen.
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
