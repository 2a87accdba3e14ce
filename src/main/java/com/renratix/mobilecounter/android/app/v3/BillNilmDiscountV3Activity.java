/*
 * Shows a grid of discount entries passed in through the intent extras, and lets the user act on
 * each entry. onCreate records the display size and then calls initViews, which reads customNo and
 * the serialized dataResultMap from the extras. initViews hands the map's "discountList" to
 * showDiscounts. Each entry is a HashMap holding "link", "qrCode" and "image" strings. Tapping an
 * entry opens a QR-code dialog when its qrCode is non-empty, and otherwise opens its link with an
 * ACTION_VIEW intent.
 */
package com.renratix.mobilecounter.android.app.v3;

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

import com.bumptech.glide.Glide;
import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import unnamed.DiscountGridAdapter;
import com.bumptech.glide.RequestBuilder;

public class BillNilmDiscountV3Activity extends BaseActivity implements View.OnClickListener {
    public GlobalVariable globalVariable8;
    public Dialog dialog;
    //參數
    public Bundle extras;
    public String customNo;
    /**
     * Serialized map from the extras under "dataResultMap"; only its "discountList" entry is read
     * here.
     */
    public HashMap dataResultMap;
    public ArrayList discountList = new ArrayList();
    public ImageView backBtn;

    //螢幕寬高
    public int screenWidth = 0 ;
    public int screenHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_nilm_discount_v3);
        extras = getIntent().getExtras();
        //取得螢幕解析度
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Display size in pixels from getSize; screenWidth is later passed as the size argument
        // when the QR bitmap is generated.
        screenWidth = point.x;
        screenHeight  = point.y;

        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        globalVariable8 = (GlobalVariable)this.getApplicationContext();
        //動畫
        dialog = globalVariable8.createProgressDialog(this, dialog);
        backBtn = (ImageView)findViewById(R.id.back_btn);backBtn.setOnClickListener(this);
        //設定顯示數值
        customNo =  extras.getString("customNo");
        // Requires the launching intent to carry extras holding "dataResultMap"; without it, the
        // get on the next line has no map to read from.
        dataResultMap = (HashMap)extras.getSerializable("dataResultMap");
        ArrayList list = (ArrayList) dataResultMap.get("discountList");
        showDiscounts(list);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    //顯示涵蓋產業與消費折抵資訊
    public final void showDiscounts(final ArrayList discountList){
        final GridView discountGrid = findViewById(R.id.discount_grid);
        Objects.toString(discountList);
        if(discountList!=null && discountList.size()!= 0){
            //在最後加入標記為baby的空資料
            HashMap babyMap = new HashMap();
            babyMap.put("baby","true");
            discountList.add(babyMap);
            //建立資料
            DiscountGridAdapter gridAdapter = new DiscountGridAdapter(this,discountList);
            //設定Adapter
            discountGrid.setAdapter(gridAdapter);
            //Click Event
            discountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes the same list given to the adapter, so the marker entry is
                    // included.
                    HashMap couconMap = (HashMap)discountList.get(position);
                    if(!couconMap.containsKey("baby")){
                        // Both "link" and "qrCode" are read before choosing a branch, so every
                        // real entry needs both keys even when only one is used.
                        String linkString = couconMap.get("link").toString();
                        String qrCode = couconMap.get("qrCode").toString();

                        // A non-empty qrCode wins: the dialog shows the QR and the image, and the
                        // link is ignored.
                        if (!qrCode.equals("")) {
                            showQrCodeDialog(qrCode,couconMap.get("image").toString());
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(linkString));
                            startActivity(intent);
                        }
                    }
                }
            });
        }else{//隱藏涵蓋產業與消費折抵清單
            discountGrid.setVisibility(View.GONE);
        }
    }
    /**
     * 顯示QrCode視窗
     * @param qrcode
     * @param image
     */
    public void showQrCodeDialog(final String qrcode, String image){
        final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling off, the back key and outside touches leave the dialog open, so the
        // close button's listener is the only dismiss path here.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nilm_qrcode_dialog);

        // 設定Dialog置中與寬度
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
        window.setAttributes(wl);
        // The width is the screenWidth field minus 40dp, which leaves a 20dp margin on each
        // side if that field holds a screen width.
        window.setLayout(globalVariable8.screenWidth - globalVariable8.dpToPx(this,40f),  ViewGroup.LayoutParams.WRAP_CONTENT);

        //Init
        LinearLayout closeBtn = (LinearLayout)dialog.findViewById(R.id.close_btn);
        // The placeholder drawable is shown until Glide finishes loading the image string.
        ImageView storeImage = dialog.findViewById(R.id.store_image);
        ((RequestBuilder) Glide.with(this)
                .load(image)
                .placeholder(R.drawable.mascot_baby_tip))
                .into(storeImage);
        ImageView qrCodeImg = dialog.findViewById(R.id.qrcode_image);
        //產生圖片
        Bitmap code = globalVariable8.createScaledQrCode(qrcode, screenWidth ,globalVariable8.getScreenInches(BillNilmDiscountV3Activity.this));
        Bitmap qrLogo = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode_logo);
        //疊圖
        Bitmap bitmap = globalVariable8.overlayBitmap( qrLogo,code);
        //加入圖片
        qrCodeImg.setImageBitmap(bitmap);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //Show Dialog
        dialog.show();

    }
}
