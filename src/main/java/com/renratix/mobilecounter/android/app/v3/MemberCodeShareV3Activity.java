/*
 * Shows the member's invite count and personal invitation code, renders that code as a QR image
 * with a logo on top, and lets the user copy the code or share the image with a prepared message.
 * onCreate sets the layout and then calls initViews, which reads the stored member map and
 * preferences, wires the listeners, measures the screen and builds qrBitmap. onClick later reuses
 * shareCodeText and qrBitmap, so initViews must finish before any click can be handled.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;

public class MemberCodeShareV3Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public ImageView backButton;
    public ImageView copyButton;

    public TextView shareCountText;
    public TextView shareCodeText;
    public LinearLayout shareButton;
    /**
     * QR image with the logo overlaid, built once in initViews; the share action sends this same
     * bitmap, so the shared image matches the one on screen.
     */
    public Bitmap qrBitmap;

    // layout
    public LinearLayout rootLayout;
    public GlobalVariable globalVariable;
    /**
     * Filled from the default display in initViews; only the width is used, to size the QR code.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;

    public Dialog dialog;


    private void initViews(){
        globalVariable = (GlobalVariable) getApplicationContext();
        // The current field value, which is null on the first call, is handed to the factory and
        // replaced by what it returns.
        dialog = globalVariable.createProgressDialog(this, dialog);

        // The code expects this map to be present and to hold "inviteCount"; appending "" turns a
        // null count into the text "null" rather than throwing.
        Map memberData = (Map) ExtendedDataHolder.getInstance(this).getExtra("memberData", this);

        shareCountText = findViewById(R.id.shareCount_textView);
        shareCountText.setText(memberData.get("inviteCount") + "");

        shareCodeText = findViewById(R.id.shareCode_textView);
        // The code comes from preferences, not from memberData, and the QR step below reads it
        // back from this view, so the QR and the copied text always match what is displayed.
        shareCodeText.setText(globalVariable.getStringPreference("personal_invitation_code", this));

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        copyButton = findViewById(R.id.copy_btn);
        copyButton.setOnClickListener(this);
        shareButton = findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);

        rootLayout = findViewById(R.id.root_layout);
        rootLayout.setOnTouchListener(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        ImageView qrcode_image = findViewById(R.id.qrcode_image);
        // The QR content is the displayed invitation code, scaled from the screen width in pixels
        // and the physical screen size in inches.
        Bitmap qrCodeBitmap = globalVariable.createScaledQrCode(shareCodeText.getText().toString(), screenWidth, globalVariable.getScreenInches(this));
        Bitmap iconPic = BitmapFactory.decodeResource(getResources(),R.drawable.qrcode_logo);
        qrBitmap = globalVariable.overlayBitmap(iconPic, qrCodeBitmap);
        qrcode_image.setImageBitmap(qrBitmap);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_code_share_v3);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen returns to the foreground it registers itself as the current
        // context on the application-wide object.
        globalVariable.activityContext = this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.copy_btn:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the code as plain text under the label "key"; no confirmation is shown.
                ClipData clip = ClipData.newPlainText("key",shareCodeText.getText().toString());
                clipboard.setPrimaryClip(clip);
                break;

            case R.id.share_btn:
                // Each tap writes qrBitmap into the shared image store again and parses the
                // returned content URI string, so repeated shares add more copies.
                Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), qrBitmap, "QrCode", null));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The wildcard type lets targets that accept an image, text or both appear in the
                // chooser.
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "快來跟我一起使用「晴光APP」吧，電費查繳、用電申請輕鬆搞定，讓你e手掌握用電大小事，累積點數換好康！\n" +
                        "\n" +
                        "註冊時輸入我的推薦碼，完成註冊後，我們都能領取銀點的獎勵唷！\n" +
                        "\n" +
                        "我的推薦碼："+shareCodeText.getText().toString()+"\n" +
                        "下載連結： http://download.example/app");
                startActivity(Intent.createChooser(shareIntent, "好友推薦碼"));
                break;

        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.input_layout:
            case R.id.root_layout:
                globalVariable.hideKeyboard(view);
                break;

        }
        // Returning false leaves the touch unconsumed, so other handlers still receive it after
        // the keyboard is hidden.
        return false;
    }
}
