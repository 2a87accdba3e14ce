/*
 * An Android screen that shows fourteen application tiles and routes each tap to the matching
 * application flow. While it builds its views, it fires two POST requests that share one progress
 * dialog: an announcement request and an "applyCase/note" request. Any announcement text is shown
 * in a dialog, and the note response is cached as a JSON string in preferences. onCreate must run
 * setContentView, then initViews, then adjustContentMargin, because each step uses views or fields
 * set by the step before it. The ScrollView's top margin is set once from the starting orientation
 * and again whenever onConfigurationChanged delivers a new one.
 */
package com.renratix.mobilecounter.android.app.v3.apply;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;
import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import unnamed.DisplayUtil;

public class ApplyMenuV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ApplyMenuV3Activity.class.getSimpleName();
    public static String getTag(){return TAG;}

    public GlobalVariable globalVariable;
    public Bundle extras;

    public ImageView backButton;
    public TextView titleTextView;
    public ScrollView scrollView;

    public Dialog dialog;


    /**
     * Sets up the fields that later methods use: globalVariable, the progress dialog and
     * scrollView. It wires click listeners, sizes the header, shrinks the tile labels and then
     * starts both network requests, so it must run after setContentView.
     */
    private void initViews() {

        // GlobalVariable
        globalVariable = (GlobalVariable) getApplicationContext();

        // Dialog
        dialog = globalVariable.createProgressDialog(this, dialog);

        // back
        backButton = (ImageView)findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        // Title
        titleTextView = (TextView)findViewById(R.id.title_textView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // header
        //custom image height
        final ImageView headerImage = (ImageView)findViewById(R.id.header_image);
        // Posting defers the sizing until the view is attached and has layout parameters; the cast
        // assumes the header's parent is a RelativeLayout.
        headerImage.post(new Runnable(){
            public void run(){
                int width = globalVariable.getScreenWidthPixels(ApplyMenuV3Activity.this);
                int height = globalVariable.getScreenHeight(ApplyMenuV3Activity.this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
                // The height follows the shorter screen side at a 208:360 ratio. For example, a
                // 1080x1920 portrait screen gives 1080*208/360 = 624 px, and the same screen in
                // landscape also uses 1080 and gets 624.
                if(width>height) //horizontal
                    params.height = height*208/360;
                else //vertical
                    params.height = width*208/360;
                headerImage.setLayoutParams(params);
            }
        });

        // These ids must match the cases in onClick. Registering this activity as the listener is
        // the only thing that makes the tiles respond.
        int[] btnArray = {
                R.id.btn1,
                R.id.btn2,
                R.id.btn3,
                R.id.btn4,
                R.id.btn5,
                R.id.btn6,
                R.id.btn7,
                R.id.btn8,
                R.id.btn9,
                R.id.btn10,
                R.id.btn11,
                R.id.btn12,
                R.id.btn13,
                R.id.btn14,
        };

        // Each id must exist in activity_apply_menu_v3; a missing view returns null and throws
        // here before any request starts.
        for (int i = 0; i < btnArray.length; i++) {
            View view = findViewById(btnArray[i]);
            view.setOnClickListener(this);
        }

        int[] textIdArray = {
                R.id.icon1_text,
                R.id.icon2_text,
                R.id.icon3_text,
                R.id.icon4_text,
                R.id.icon5_text,
                R.id.icon6_text,
                R.id.icon7_text,
                R.id.icon8_text,
                R.id.icon9_text,
                R.id.icon10_text,
                R.id.icon11_text,
                R.id.icon12_text,
                R.id.icon13_text,
                R.id.icon14_text,
        };

        // set text
        for (int i = 0; i < textIdArray.length; i++) {
            TextView textView = (TextView) findViewById(textIdArray[i]);
            // The 14 value goes through DisplayUtil.scaleTextSize before it reaches setTextSize, so every
            // label ends up with the same converted size.
            textView.setTextSize(DisplayUtil.scaleTextSize(this, 14.0F));
        }

        // The note request runs first and the announcement request second. Both show the shared
        // dialog, so whichever response arrives first dismisses it.
        loadApplyNote();

        loadAnnouncement();
    }


    /**
     * Posts an empty body to "announcement/apply" with the stored access token. On code 1, a
     * non-empty "data" value is shown to the user in a simple dialog; other codes show nothing.
     */
    private void loadAnnouncement () {
        dialog.show();

        Map<String, String> data2 = new HashMap<>();

        RequestTask apiRequest2 = new RequestTask();
        apiRequest2.execute("POST", "announcement/apply", globalVariable.getStringPreference("access_token", this), data2, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {

            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    // If "code" is missing or not an Integer, the cast throws, the catch block
                    // absorbs it and the dialog is still dismissed.
                    int apiCode = (int) map.get("code");
                    if(apiCode == 1) {
                        // An empty string means there is no announcement, so no dialog is opened.
                        String data = map.get("data").toString();
                        if(!data.equals("")) {
                            globalVariable.showSimpleErrorDialog(ApplyMenuV3Activity.this, data);
                        }

                    }
                    else {
                        String message = map.get("message").toString();
                    }
                }
                catch (Exception e){
                    Log.getStackTraceString(e);
                }
                // This runs after the try/catch, so the dialog closes for success, failure codes
                // and parse errors alike.
                dialog.dismiss();

            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn1: {
                // Class is Serializable, so the Class object itself can travel as an extra next to
                // its name string.
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun1Step1V3Activity")
                        .putExtra("IntentClass", ApplyFun1Step1V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn2: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun2V3Activity")
                        .putExtra("IntentClass", ApplyFun2V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn3: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun3V3Activity")
                        .putExtra("IntentClass", ApplyFun3V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn4: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun4V3Activity")
                        .putExtra("IntentClass", ApplyFun4V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn5: {
                // Only tile 5 calls the inherited onMessage with its label before navigating.
                onMessage("表燈簡易型時間電價申請");

                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun5V3Activity")
                        .putExtra("IntentClass", ApplyFun5V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn6: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun6V3Activity")
                        .putExtra("IntentClass", ApplyFun6V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn7: {
                // Tile 7 opens its flow directly and sends only the "class" extra, without
                // "IntentClass".
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyFun7V3Activity.class)
                        .putExtra("class","ApplyFun7V3Activity")
                        ;
                startActivity(intent);
                break;
            }
            case R.id.btn8: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun8V3Activity")
                        .putExtra("IntentClass", ApplyFun8V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn9: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun9V3Activity")
                        .putExtra("IntentClass", ApplyFun9V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn10: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun10V3Activity")
                        .putExtra("IntentClass", ApplyFun10V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn11: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyFun11V3Activity")
                        .putExtra("IntentClass", ApplyFun11V3Activity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn12: {
                // The link screen gets no extras at all.
                startActivity(new Intent(ApplyMenuV3Activity.this, ApplyLinkV3Activity.class));

                break;
            }
            case R.id.btn13: {

                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyCustAStep1V3Activity")
                        .putExtra("IntentClass", ApplyCustAStep1V3Activity.class);
                startActivity(intent);

                break;
            }
            case R.id.btn14: {
                Intent intent = new Intent(ApplyMenuV3Activity.this, ApplyStartV3Activity.class)
                        .putExtra("class","ApplyCustCStep1V3Activity")
                        .putExtra("IntentClass", ApplyCustCStep1V3Activity.class);
                startActivity(intent);
                break;
            }

            case R.id.back_btn: {
                // The back and home buttons both just close this screen and return to the previous
                // activity on the stack.
                finish();
                break;
            }
            case R.id.home_btn: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the system delivers the configuration change to this activity instead of recreating
        // it, the margin is recomputed for the new orientation.
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        // 根據螢幕方向動態調整 ScrollView 的上邊距
        adjustContentMargin(orientation);

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view by id.
        setContentView(R.layout.activity_apply_menu_v3);

        // Intent
        extras = getIntent().getExtras();

        // Invoke initViews
        initViews();

        // 初始調整（應用初始方向）
        adjustContentMargin(getResources().getConfiguration().orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the shared global context at this activity whenever it comes to the foreground.
        globalVariable.activityContext = this;
    }

    /**
     * Posts an empty body to "applyCase/note" and caches a successful response in preferences for
     * other screens. Code 9101 is ignored silently, any other code shows the server message, and a
     * parse failure shows the generic error title. The dialog is dismissed on every path,
     * including login timeout.
     */
    public final void loadApplyNote() {
        dialog.show();

        Map<String, String> data2 = new HashMap<>();

        RequestTask apiRequest2 = new RequestTask();
        apiRequest2.execute("POST", "applyCase/note", globalVariable.getStringPreference("access_token", this), data2, getApplicationContext(), new RequestTaskHandler() {
            @Override
            public void loginTimeOut(Map<String, Object> map) {
                dialog.dismiss();
            }

            @Override
            public void onPostExecute(Map<String, Object> map) {
                try {
                    int apiCode = (int) map.get("code");
                    if(apiCode == 1) {
                        // A JSON null in "data" shows up as the string "null", so such responses
                        // are not cached.
                        if(!map.get("data").toString().equals("null")){
                            // The whole response map, not just "data", is turned into JSON and
                            // stored under the key "applyCase/note", replacing any earlier value.
                            globalVariable.savePreference("applyCase/note", RequestTask.toJSONObject(map).toString(), ApplyMenuV3Activity.this);
                        }

                    }
                    else if(apiCode == 9101){
                        String message = map.get("message").toString();
                    }
                    else {
                        String message = map.get("message").toString();
                        globalVariable.showSimpleErrorDialog(ApplyMenuV3Activity.this, message);
                    }
                }
                catch (Exception e){
                    // This also catches a missing "data" or "message" entry, which would throw
                    // when toString is called on it.
                    globalVariable.showSimpleErrorDialog(ApplyMenuV3Activity.this, getResources().getString(R.string.system_alert_dialog_error_title));
                }
                dialog.dismiss();
            }
        });
    }


    /**
     * 根據屏幕方向調整 ScrollView 的上邊距
     * @param orientation 當前屏幕方向
     */
    public void adjustContentMargin(int orientation) {
        // Portrait pulls the ScrollView up by 50 dp and landscape by 100 dp, so the content
        // overlaps the header. Any other orientation value leaves the margin unchanged. The cast
        // requires the ScrollView's parent to be a LinearLayout.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 直向屏幕
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            scrollParams.topMargin = globalVariable.dpToPx(this, -50);
            scrollView.setLayoutParams(scrollParams);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            scrollParams.topMargin = globalVariable.dpToPx(this, -100);
            scrollView.setLayoutParams(scrollParams);
        }
    }
}
