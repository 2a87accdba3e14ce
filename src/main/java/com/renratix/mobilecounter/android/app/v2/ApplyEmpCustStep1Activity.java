/*
 * Runs the first step of an application form: it shows the customer number, name and address
 * passed in the launching intent's dataMap, with name and address masked. It also collects up to
 * four photos and checks a typed identifier against dataMap before moving on. Photo slots share
 * the imgIndex field: a slot tap sets it, the picker dialog launches the camera or gallery, and
 * onActivityResult later writes the downscaled image as Base64 plus its file extension into that
 * slot's fields. A close icon on a filled slot clears those fields again. Pressing send shows a
 * reminder whose OK button runs the verification, which stores the request as JSON in preferences,
 * puts the request map in ExtendedDataHolder under a timestamped key and starts
 * ApplyEmpCustStep2Activity with that key.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.CustUtil;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import unnamed.InputValidator;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.renratix.mobilecounter.android.app.tool.decode.ImageTool;
import com.renratix.mobilecounter.android.app.tool.decode.UriTool;

import org.json.JSONObject;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image state is held per slot in four parallel field sets numbered 1 to 4, and onCreate must load
 * dataMap before declare runs, because declare reads its entries.
 */
public class ApplyEmpCustStep1Activity extends BasicActivity implements View.OnClickListener {

    public GlobalVariable globalVariable;
    public Dialog progress_dialog;

    public LinearLayout root_layout;
    public LinearLayout photo1_btn, photo2_btn, photo3_btn, photo4_btn, ex_btn;

    /**
     * Slot (1 to 4) that the next camera or gallery result is written to; onClick sets it before
     * opening the picker, and onActivityResult and setPhotobg read it afterwards.
     */
    public int imgIndex = 1;
    public ImageView back_btn;
    public FrameLayout send_btn;
    public EditText invoice_editText;
    public TextInputLayout til_invoice;
    public TextView customNo_textView, custName_textView, custAddr_textView;
    public Bundle bundle;
    public HashMap<String, Object> dataMap;
    public Map<String, Object> memberData;
    public ExtendedDataHolder extras;

    /**
     * Request codes sent with the camera and the storage permission requests, kept apart from the
     * activity-result codes below.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_SD = 2;
    /**
     * Single file in the app's internal files directory that every camera shot is written to, so
     * each new shot replaces the previous one on disk.
     */
    private static final String IMG_FILE_NAME = "image_upload.jpg";
    private static final String TAG = ApplyEmpCustStep1Activity.class.getSimpleName();
    private String picFilePath = "";
    private String pivFileDesc = "";
    /**
     * Target width and height passed to ImageTool.getBitmapByViewSize when decoding a picked or
     * shot image.
     */
    private int ivWidth = 1000;
    private int ivHeight = 1000;
    /**
     * Upper limit in kilobytes, compared with InputValidator.getJpegSizeKb of the decoded bitmap;
     * a result of 1001 is rejected, 1000 is accepted.
     */
    private long imageMaxSize = 1000;
    /**
     * An empty string marks an empty slot; applyEmpCustVerify requires at least one of these four
     * to be non-empty.
     */
    private String imgBase64_1 = "", imgBase64_2 = "", imgBase64_3 = "", imgBase64_4 = "";
    /**
     * Activity-result codes for the camera and gallery intents; onActivityResult tells the two
     * sources apart only by comparing against these through the getters.
     */
    private static int REQ_SHOT = 100; //攝影機
    private static int REQ_SEL_PHOTO = 1000;
    private String imgExtension1 = "";
    private String imgExtension2 = "";
    private String imgExtension3 = "";
    private String imgExtension4 = "";

    public static int getShotRequestCode() {
        return REQ_SHOT;
    }

    public static int getSelectPhotoRequestCode() {
        return REQ_SEL_PHOTO;
    }

    /**
     * These static clear helpers reset one slot's Base64 or extension on the given instance; the
     * close icon wired in setPhotobg calls the pair for its slot.
     */
    public static void clearImage1Base64(ApplyEmpCustStep1Activity setParent) {
        setParent.imgBase64_1 = "";
    }

    public static void clearImage2Base64(ApplyEmpCustStep1Activity setParent) {
        setParent.imgBase64_2 = "";
    }

    public static void clearImage3Base64(ApplyEmpCustStep1Activity setParent) {
        setParent.imgBase64_3 = "";
    }

    public static void clearImage4Base64(ApplyEmpCustStep1Activity setParent) {
        setParent.imgBase64_4 = "";
    }

    public static void clearImage1Extension(ApplyEmpCustStep1Activity setParent) {
        setParent.imgExtension1 = "";
    }

    public static void clearImage2Extension(ApplyEmpCustStep1Activity setParent) {
        setParent.imgExtension2 = "";
    }

    public static void clearImage3Extension(ApplyEmpCustStep1Activity setParent) {
        setParent.imgExtension3 = "";
    }

    public static void clearImage4Extension(ApplyEmpCustStep1Activity setParent) {
        setParent.imgExtension4 = "";
    }

    /**
     * Entry point used by the OK button of the send reminder dialog, so verification runs only
     * after that dialog is acknowledged.
     */
    public static void invokeApplyEmpCustVerify(ApplyEmpCustStep1Activity setParent) {
        setParent.applyEmpCustVerify();
    }


    /**
     * Binds the views, registers this activity as click listener for the back, send, four photo
     * and example buttons, and fills the customer fields from dataMap.
     */
    private void declare() {
        globalVariable = (GlobalVariable) getApplicationContext();
        progress_dialog = globalVariable.createProgressDialog(this, progress_dialog);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root_layout);

        globalVariable.attachTouchListenerRecursive(rootLayout);

        invoice_editText = (EditText) findViewById(R.id.invoice_editText);

        til_invoice = (TextInputLayout) findViewById(R.id.til_invoice);

        back_btn = (ImageView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        send_btn = (FrameLayout) findViewById(R.id.send_btn);
        send_btn.setOnClickListener(this);


        photo1_btn = (LinearLayout) findViewById(R.id.photo1_btn);
        photo1_btn.setOnClickListener(this);

        photo2_btn = (LinearLayout) findViewById(R.id.photo2_btn);
        photo2_btn.setOnClickListener(this);

        photo3_btn = (LinearLayout) findViewById(R.id.photo3_btn);
        photo3_btn.setOnClickListener(this);

        photo4_btn = (LinearLayout) findViewById(R.id.photo4_btn);
        photo4_btn.setOnClickListener(this);

        ex_btn = (LinearLayout) findViewById(R.id.ex_btn);
        ex_btn.setOnClickListener(this);


        customNo_textView = (TextView) findViewById(R.id.customNo_textView);
        custAddr_textView = (TextView) findViewById(R.id.custAddr_textView);
        custName_textView = (TextView) findViewById(R.id.custName_textView);
        // Each of these dataMap keys must be present and non-null, since toString is called
        // directly and a missing entry throws a NullPointerException during onCreate.
        customNo_textView.setText(dataMap.get("electricNumber").toString());
        custName_textView.setText(dataMap.get("electricName").toString());
        custAddr_textView.setText(dataMap.get("electricAddr").toString());
        //加入mask資訊

        globalVariable.maskMiddleTextView(custName_textView);
        // Masking runs after the text is set, so it works on the values just copied from dataMap;
        // the customer number is left unmasked.
        globalVariable.maskTextViewValue(custAddr_textView);

    }

    /**
     * Validates the typed identifier and the photo slots, then builds the request map that step 2
     * receives; only the last branch navigates.
     */
    private void applyEmpCustVerify() {
        ExtendedDataHolder extras = ExtendedDataHolder.getInstance(this);
        String key;

        // The holder must already hold a "memberData" map with a "username" entry, because that
        // value is read with toString when the request is built.
        Map<String, Object> memberData = (Map<String, Object>) extras.getExtra("memberData", this);


        // Exact string comparison with dataMap's "employerId": "12345678" typed against "12345678"
        // passes, while a trailing space or a different digit shows the error on til_invoice and
        // stops here.
        if (!dataMap.get("employerId").toString().equals(invoice_editText.getText().toString())) {
            globalVariable.showInputErrorWithFocus(til_invoice, "統編與電號資料不符");
        } else if (imgBase64_1.length() == 0 && imgBase64_2.length() == 0 && imgBase64_3.length() == 0 && imgBase64_4.length() == 0) {
            globalVariable.showSimpleErrorDialog(this, "請至少新增一張圖片");
        } else {
            HashMap<String, Object> requestData = new HashMap<String, Object>();
            requestData.put("empId", invoice_editText.getText().toString());
            requestData.put("empName", "");
            requestData.put("empImage1", imgBase64_1);
            requestData.put("empImageExt1", imgExtension1);
            requestData.put("empImage2", imgBase64_2);
            requestData.put("empImageExt2", imgExtension2);
            requestData.put("empImage3", imgBase64_3);
            requestData.put("empImageExt3", imgExtension3);
            requestData.put("empImage4", imgBase64_4);
            requestData.put("empImageExt4", imgExtension4);
            // phoneNo, applyTel and applyPhone all take the same value, read from the encrypted
            // preference "mmMyKey".
            requestData.put("phoneNo", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            requestData.put("deviceId", globalVariable.getAndroidId());
            ApplyFormHelper.copyAsString(dataMap, "electricNumber", requestData, "customNo");
            ApplyFormHelper.copyAsString(dataMap, "electricName", requestData, "customName");
            ApplyFormHelper.copyAsString(dataMap, "electricAddr", requestData, "customAddr");
            requestData.put("applyUserType", "Y");
            requestData.put("applyName", memberData.get("username").toString());
            requestData.put("applyTel", globalVariable.getEncryptedPreference("mmMyKey", this, true));
            requestData.put("applyPhone", globalVariable.getEncryptedPreference("mmMyKey", this, true));

            // The old JSON copy is removed before the new one is saved; if conversion fails, the
            // copy stays removed, nothing is shown to the user and navigation to step 2 still
            // happens.
            try {
                globalVariable.removePreference("applyEmpCustVerify", this);
                JSONObject jsonObject = RequestTask.toJSONObject(requestData);
                String data = jsonObject.toString();
                globalVariable.savePreference("applyEmpCustVerify", data, this);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }

            // The timestamp suffix gives each submission a separate holder entry, for example
            // "applyEmpCustVerify" followed by the current milliseconds; step 2 finds the map
            // through the "key" extra.
            key = "applyEmpCustVerify" + System.currentTimeMillis();
            extras.remove(key);
            extras.putExtra(key, requestData);

            Intent intent = new Intent(this, ApplyEmpCustStep2Activity.class);
            intent.putExtra("key", key);
            intent.putExtra("customNo", dataMap.get("electricNumber").toString());
            startActivity(intent);
        }
    }

    /**
     * Switches the slot named by imgIndex to its filled look and wires its close icon to restore
     * the empty look and clear that slot's stored image.
     */
    private void setPhotobg() {
        int photoId;
        int ivPhotoId;
        int closeId;
        int tvId;

        // View ids are looked up by name, so the layout must contain photoN_btn, photoN_image,
        // photoN_text and closeN_image for every N that imgIndex can hold; an id that is not found
        // resolves to 0 and the later view calls fail.
        photoId = getResources().getIdentifier("photo" + imgIndex + "_btn", "id", getPackageName());
        ivPhotoId = getResources().getIdentifier("photo" + imgIndex + "_image", "id", getPackageName());
        tvId = getResources().getIdentifier("photo" + imgIndex + "_text", "id", getPackageName());
        closeId = getResources().getIdentifier("close" + imgIndex + "_image", "id", getPackageName());
        LinearLayout obj = (LinearLayout) findViewById(photoId);

        final ImageView photo_image = (ImageView) findViewById(ivPhotoId);
        final ImageView close_image = (ImageView) findViewById(closeId);

        final TextView photo_text = (TextView) findViewById(tvId);
        // The camera icon and caption become INVISIBLE so the slot keeps its size while the picked
        // image shows as its background.
        photo_image.setVisibility(View.INVISIBLE);
        photo_text.setVisibility(View.INVISIBLE);
        close_image.setVisibility(View.VISIBLE);
        final LinearLayout photo_btn = obj;

        // Setting a listener replaces any earlier one, so filling a slot repeatedly leaves one
        // close handler on its icon.
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo_image.setVisibility(View.VISIBLE);
                photo_text.setVisibility(View.VISIBLE);
                close_image.setVisibility(View.GONE);
                photo_btn.setBackgroundResource(R.drawable.icon_apply_camera_bg);
                // The slot is chosen from the captured button's id rather than imgIndex, because
                // imgIndex may have moved to another slot by the time the close icon is tapped.
                switch (photo_btn.getId()) {
                    case R.id.photo1_btn:
                        clearImage1Base64(ApplyEmpCustStep1Activity.this);
                        clearImage1Extension(ApplyEmpCustStep1Activity.this);
                        break;
                    case R.id.photo2_btn:
                        clearImage2Base64(ApplyEmpCustStep1Activity.this);
                        clearImage2Extension(ApplyEmpCustStep1Activity.this);
                        break;
                    case R.id.photo3_btn:
                        clearImage3Base64(ApplyEmpCustStep1Activity.this);
                        clearImage3Extension(ApplyEmpCustStep1Activity.this);
                        break;
                    case R.id.photo4_btn:
                        clearImage4Base64(ApplyEmpCustStep1Activity.this);
                        clearImage4Extension(ApplyEmpCustStep1Activity.this);
                        break;
                }
            }
        });


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.photo1_btn:
                // imgIndex must be set before the dialog opens, since the result that comes back
                // later is stored in whatever slot imgIndex names then.
                imgIndex = 1;
                initPhotoDialog();
                break;
            case R.id.photo2_btn:
                imgIndex = 2;
                initPhotoDialog();
                break;
            case R.id.photo3_btn:
                imgIndex = 3;
                initPhotoDialog();
                break;
            case R.id.photo4_btn:
                imgIndex = 4;
                initPhotoDialog();
                break;
            case R.id.ex_btn:
                // The example button also sets imgIndex to 4 but only shows the sample picture; it
                // does not start a picker.
                imgIndex = 4;
                showBarCodePicDialog(R.drawable.employee_pic);
                break;
            case R.id.send_btn:
                // The reminder cannot be dismissed with the back key, so the only way out is its
                // OK button, which also starts the verification.
                final AlertDialog errorDialog = new AlertDialog.Builder(ApplyEmpCustStep1Activity.this, R.style.errorDialog_v2).create();
                errorDialog.setCancelable(false);
                errorDialog.show();


                LayoutInflater layoutInflater = getLayoutInflater();
                View errorDialogView = layoutInflater.inflate(R.layout.layout_new_error_dialog, null);

                errorDialog.getWindow().setContentView(errorDialogView);

                TextView msg_textView = (TextView) errorDialogView.findViewById(R.id.msg_textView);
                msg_textView.setText("提醒您：相關佐證文件須與用電戶名相符。申辦後經審核如不符者，將取消案件。");

                LinearLayout ok_btn = (LinearLayout) errorDialogView.findViewById(R.id.ok_btn);
                TextView ok_textView = (TextView) errorDialogView.findViewById(R.id.ok_textView);
                ok_textView.setText("我知道了");
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.dismiss();
                        // The dialog is dismissed first, and verification may then show its own
                        // error dialog or start step 2.
                        invokeApplyEmpCustVerify(ApplyEmpCustStep1Activity.this);
                    }
                });

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap smallbitmap = null;
        Bitmap rotatedBitmap = null;
        // Camera branch: the capture intent wrote to IMG_FILE_NAME, so the result is read from
        // that fixed path and not from the returned intent.
        if (requestCode == getShotRequestCode() && resultCode == RESULT_OK) {
            picFilePath = getFilesDir().getAbsolutePath() + "/" + IMG_FILE_NAME;
            File imgFile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
            long i = new File(picFilePath).length() / 1024;
            // The image is decoded downscaled toward ivWidth by ivHeight before the size check, so
            // the limit applies to the re-encoded bitmap and not to the file on disk.
            smallbitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
            long quality = InputValidator.getJpegSizeKb(smallbitmap);
            // An image over the limit only produces a toast; the slot's earlier image and fields
            // stay as they were.
            if (InputValidator.getJpegSizeKb(smallbitmap) > imageMaxSize) {
                Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                rotatedBitmap = smallbitmap;
                try {
                    // Orientation is read from the original file's EXIF data because the decoded
                    // bitmap carries none; on ROTATE_90 the bitmap is turned by 90 degrees, and
                    // unknown values keep it as is.
                    ExifInterface exif = new ExifInterface(imgFile.getPath());
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotatedBitmap = ImageTool.rotateImage(smallbitmap, 270);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotatedBitmap = ImageTool.rotateImage(smallbitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotatedBitmap = ImageTool.rotateImage(smallbitmap, 90);
                            break;

                        case ExifInterface.ORIENTATION_NORMAL:
                        default:
                            rotatedBitmap = smallbitmap;
                    }

                    // The extension is the text after the last dot of the path, so the fixed
                    // camera file name gives "jpg"; any exception here is only printed, and the
                    // image below is still stored.
                    String fileExtension = picFilePath.substring(picFilePath.lastIndexOf("."));
                    if (imgIndex == 1) {
                        imgExtension1 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    } else if (imgIndex == 2) {
                        imgExtension2 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    } else if (imgIndex == 3) {
                        imgExtension3 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    } else if (imgIndex == 4) {
                        imgExtension4 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stores the possibly rotated bitmap both as the Base64 sent in the request and as
                // the slot's background.
                if (imgIndex == 1) {
                    imgBase64_1 = ImageTool.encodeTobase64(rotatedBitmap);
                    photo1_btn.setBackground(new BitmapDrawable(rotatedBitmap));
                } else if (imgIndex == 2) {
                    imgBase64_2 = ImageTool.encodeTobase64(rotatedBitmap);
                    photo2_btn.setBackground(new BitmapDrawable(rotatedBitmap));
                } else if (imgIndex == 3) {
                    imgBase64_3 = ImageTool.encodeTobase64(rotatedBitmap);
                    photo3_btn.setBackground(new BitmapDrawable(rotatedBitmap));
                } else if (imgIndex == 4) {
                    imgBase64_4 = ImageTool.encodeTobase64(rotatedBitmap);
                    photo4_btn.setBackground(new BitmapDrawable(rotatedBitmap));
                }

                // Must run after the slot is filled, since it reads the same imgIndex to find the
                // views to switch.
                setPhotobg();

                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }


        } else if (requestCode == getSelectPhotoRequestCode() && resultCode == RESULT_OK) {
            // Gallery branch: a null data URI is treated as a cancelled selection and leaves all
            // slots untouched.
            Uri uri = intent.getData();

            if (uri == null) {
                return;//Select cancel
            }

            // The picked URI is turned into a file through UriTool, and only the first returned
            // file is used.
            File[] files = UriTool.getFilesFromUris(this, new Uri[]{uri}, true);
            picFilePath = files[0].getPath();
            long i = new File(picFilePath).length() / 1024;
            smallbitmap = ImageTool.getBitmapByViewSize(picFilePath, ivWidth, ivHeight);
            long quality = InputValidator.getJpegSizeKb(smallbitmap);
            // A size of 0 KB is treated as a failed decode, for example a non-image file, and gets
            // its own message before the size limit is checked.
            if (InputValidator.getJpegSizeKb(smallbitmap) == 0) {
                Toast toast = Toast.makeText(this, "圖檔處理失敗，限傳圖檔，請重新選取。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (InputValidator.getJpegSizeKb(smallbitmap) > imageMaxSize) {
                Toast toast = Toast.makeText(this, "圖片大小超過上傳限制", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {

                try {
                    // If the copied file's name has no dot, lastIndexOf returns -1 and substring
                    // throws here; the catch prints it, the slot keeps its previous extension, and
                    // the image is still stored.
                    String fileExtension = picFilePath.substring(picFilePath.lastIndexOf("."));

                    if (imgIndex == 1) {
                        imgExtension1 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    } else if (imgIndex == 2) {
                        imgExtension2 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    } else if (imgIndex == 3) {
                        imgExtension3 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    } else if (imgIndex == 4) {
                        imgExtension4 = picFilePath.substring(picFilePath.lastIndexOf(".") + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Unlike the camera branch, no EXIF rotation is applied here, so the downscaled
                // bitmap is stored and shown as decoded.
                if (imgIndex == 1) {
                    imgBase64_1 = ImageTool.encodeTobase64(smallbitmap);
                    photo1_btn.setBackground(new BitmapDrawable(smallbitmap));
                } else if (imgIndex == 2) {
                    imgBase64_2 = ImageTool.encodeTobase64(smallbitmap);
                    photo2_btn.setBackground(new BitmapDrawable(smallbitmap));
                } else if (imgIndex == 3) {
                    imgBase64_3 = ImageTool.encodeTobase64(smallbitmap);
                    photo3_btn.setBackground(new BitmapDrawable(smallbitmap));
                } else if (imgIndex == 4) {
                    imgBase64_4 = ImageTool.encodeTobase64(smallbitmap);
                    photo4_btn.setBackground(new BitmapDrawable(smallbitmap));
                }
                setPhotobg();

                Toast toast = Toast.makeText(this, "圖片處理完成", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }


        }
    }

    @SuppressLint("NewApi")
    private void initPhotoDialog() {
        PackageManager pm = getPackageManager();
        // Without a camera feature, the dialog is still shown, offering only the gallery option.

        // On a device with a camera, camera permission gates the whole dialog. Without it,
        // permission is requested and the dialog is not shown, so the user must tap the slot again
        // after granting it.
        boolean hasCameraAuth = !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || globalVariable.hasCameraPermission();
        if (hasCameraAuth) {
            final Dialog dialog = new Dialog(this, R.style.selectorDialog_v3);

            //去除标题栏
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //设置返回键不可取消
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_photo_dialog);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            // The dialog is as wide as the value from CustUtil.getWitdth less 40dp converted to
            // pixels, and tall enough for its content.
            dialogWindow.setLayout(CustUtil.getWitdth(this) - globalVariable.dpToPx(this, 40.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout shotbtn = (FrameLayout) dialog.findViewById(R.id.photo_btn1);
            FrameLayout selectbtn = (FrameLayout) dialog.findViewById(R.id.photo_btn2);
            FrameLayout cancelbtn = (FrameLayout) dialog.findViewById(R.id.cancel_button);
            shotbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // An existing capture file is deleted and recreated empty, so a result is
                    // never read from a stale earlier shot.
                    File pictureFile = new File(getFilesDir().getAbsolutePath(), IMG_FILE_NAME);
                    try {
                        if (pictureFile.exists()) {
                            pictureFile.delete();
                            pictureFile.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The file is shared through a FileProvider whose authority is the package
                    // name plus ".fileprovider", which must match the provider declared for this
                    // app.
                    Uri imgUri =
                            FileProvider.getUriForFile(ApplyEmpCustStep1Activity.this, getPackageName() + ".fileprovider", pictureFile);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                    // Read and write access to the URI is granted to each activity that can handle
                    // the capture intent, so whichever camera app the user picks can write the
                    // photo.
                    List<ResolveInfo> resInfoList =
                            getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, ApplyEmpCustStep1Activity.getShotRequestCode());
                }
            });


            selectbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // With storage access the gallery chooser opens only when
                    // ApplyFormHelper.countActivities reports at least one match; with zero
                    // matches the tap silently does nothing.
                    boolean hasReadExteralStorageAuth = globalVariable.hasStoragePermission();
                    if (hasReadExteralStorageAuth) {
                        Intent intent = null;
                        Uri uriType = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        int count = ApplyFormHelper.countActivities(Intent.ACTION_PICK, uriType, "image/*", getPackageManager(), 1);
                        if (count > 0) {
                            intent = ApplyFormHelper.createChooser(Intent.ACTION_PICK, uriType, "image/*", "選取照片");
                            startActivityForResult(intent, ApplyEmpCustStep1Activity.getSelectPhotoRequestCode());
                        }
                        return;
                    }

                    // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES, earlier versions
                    // READ_EXTERNAL_STORAGE; the picker is not opened in this call, so the user
                    // must choose the gallery again after granting.
                    String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            Manifest.permission.READ_MEDIA_IMAGES :
                            Manifest.permission.READ_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(
                            ApplyEmpCustStep1Activity.this, new String[]{permission}, REQUEST_SD);
                }
            });


            cancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The dialog is shown before the camera button is hidden, so on devices without a
            // camera only the gallery and cancel buttons remain.
            dialog.show();

            //相机不可用删除“拍照”按钮
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                shotbtn.setVisibility(View.GONE);
            }
        } else {
            // REQUEST_CAMERA tags this request; the photo dialog is not opened from this path.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This activity is added to the shared finishableActivitiesV on every resume, so the list can
        // hold it more than once.
        globalVariable.finishableActivitiesV.add(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_apply_emp_cust_step1);
        bundle = this.getIntent().getExtras();
        // dataMap must be a serializable HashMap under "dataMap" in the launching intent's extras;
        // a missing bundle or map makes declare fail right after.
        dataMap = (HashMap<String, Object>) bundle.getSerializable("dataMap");
        declare();
    }

    /**
     * Shows the given drawable as the background of a bare ImageView in an untitled dialog, which
     * can be dismissed by the usual cancel gestures.
     */
    public void showBarCodePicDialog(int pic) {

        Dialog dialog = new Dialog(this);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(pic);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        dialog.show();

    }

}
