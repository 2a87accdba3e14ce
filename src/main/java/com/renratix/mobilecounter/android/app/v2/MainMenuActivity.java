/*
 * Builds a full-screen menu that fans eight entries around an invisible FloatingActionButton
 * anchor, and opens the menu 100 ms after onCreate. onCreate stores the launch extras in bundle
 * and wires the close and customer-service buttons to onClick. It then builds each entry through
 * createSubActionView. Each entry's listener either starts that entry's activity and finishes this
 * one, or hands off to toLogin. bundle decides which path is taken, and centerBottomMenu must
 * exist before any click handler or the delayed opener runs, because all of them call it.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratix.mobilecounter.android.app.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.animation.DefaultAnimationHandler;
import androidx.appcompat.app.AlertDialog;

/**
 * Full-screen activity that shows eight entries fanned around a FloatingActionButton in a FloatingActionMenu.
 * When the launching intent carries extras, every entry except "關於我們" asks the user to log in
 * instead of opening its screen.
 */
public class MainMenuActivity  extends BasicActivity implements View.OnClickListener{
    //View instances
    public ImageView back_btn;

    public TextView title_textView;
    public WebView webView;

    public LinearLayout payment_btn;
    public LinearLayout call1911_btn;

    // init instance
    private static final String TAG = MainMenuActivity.class.getSimpleName();
    public android.app.Fragment currentFragment;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public FloatingActionButton darkButton;
    public FloatingActionMenu centerBottomMenu;
    /**
     * Titles in menu order. menuIconAry must keep the same length and order, because
     * createSubActionView reads both arrays at index-1 for index 1 to 8.
     */
    private String[] menuTextAry = {"繳費","申辦","報修","搬家結算","掃描條碼","電子帳單","電號管理", "關於我們"};
    private int[] menuIconAry = {
            R.drawable.icon_menu_coin,
            R.drawable.icon_menu_apply,
            R.drawable.icon_menu_tools,
            R.drawable.icon_menu_calculator,
            R.drawable.icon_menu_cqrcode,
            R.drawable.icon_menu_ebill,
            R.drawable.icon_menu_flashlist,
            R.drawable.icon_menu_about

    };

    /**
     * Launch extras captured in onCreate. Any non-null value makes the entry listeners show the
     * login dialog for entries 1 to 7, and onClick copies its "type" string into the
     * customer-service intent.
     */
    public Bundle bundle;

    @Override
    public void onClick(View v) {
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        switch (v.getId()) {
            case R.id.close_btn:
                // While the menu is not marked opened, the close button only triggers the
                // FloatingActionButton, presumably so the menu animates open. Once it is opened, the same
                // button finishes the activity.
                if (!centerBottomMenu.isOpen()){
                    this.darkButton.performClick();
                    break;
                }
                finish();
                break;

            // Starts ServcieMainActivity, forwarding only the "type" string from the launch
            // extras, then finishes so this menu is removed from the back stack.
            case R.id.call1911_btn:
                sendEvent("客服");
                Intent intent = new Intent(this, ServcieMainActivity.class);
                Objects.toString(bundle);
                if (bundle!=null){
                    intent.putExtra("type",bundle.getString("type"));
                    bundle.getString("type");
                }
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }




    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //生命週期
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_menu);
        bundle=getIntent().getExtras();
        // The cast assumes the Application subclass is GlobalVariable; otherwise it throws
        // ClassCastException here. It supplies the screen sizes used below.
        globalVariable = (GlobalVariable)getApplicationContext();

        //initial Buttons
        Button close_btn = (Button)this.findViewById(R.id.close_btn);
        // close_btn and call1911_btn both go to this class's onClick, which switches on the view
        // id.
        close_btn.setOnClickListener(this);

        LinearLayout call1911_btn = (LinearLayout)this.findViewById(R.id.call1911_btn);
        call1911_btn.setOnClickListener(this);

        int size = this.getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int margin = this.getResources().getDimensionPixelSize(R.dimen.action_button_margin);

        // Square anchor sized from action_button_size, with action_button_margin on every side.
        FloatingActionButton.LayoutParams darkButtonParams =  new FloatingActionButton.LayoutParams(size, size);
        darkButtonParams.setMargins(margin, margin, margin, margin);

        Drawable icon = this.getResources().getDrawable(R.drawable.menu_close2_2x);


        // Kept invisible because it serves only as the menu's anchor and as the target of
        // performClick from the close button.
        darkButton = new FloatingActionButton(this, darkButtonParams, 0, icon, 3, null, null);
        darkButton.setVisibility(View.INVISIBLE);

        // / init menu
        int startAngle = 270;
        int endAngle = 90;
        // Computed but never passed on. FloatingActionMenu only receives contentWidth.
        int radius = globalVariable.getScreenHeight(this)/3;
        // Multiplies before dividing so integer division loses less. A 1080 px wide screen gives
        // 1080*60/100 = 648, and 1081 px gives 64860/100 = 648, where 1081/100*60 would give only
        // 600.
        int contentWidth =  globalVariable.getScreenWidthPixels(this)*60/100;

        ArrayList<FloatingActionMenu.Item> menuItems = new ArrayList<FloatingActionMenu.Item>();

        this.getResources().getDimensionPixelSize(R.dimen.action_menu_radius);

        DefaultAnimationHandler rootMenuSettings = new DefaultAnimationHandler();

        int index ;

        // Each entry calls createSubActionView three times. The first view becomes the menu item,
        // and the other two, inflated and measured separately, only supply its width and height.
        // So every entry builds three views and three click listeners, and only the first is
        // handed to the menu.
        index = 1;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 2;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 3;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 4;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 5;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 6;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 7;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        index = 8;
        menuItems.add(new FloatingActionMenu.Item(createSubActionView(index),
                createSubActionView(index).getMeasuredWidth(),
                createSubActionView(index).getMeasuredHeight()));

        // The angles run from 270 to 90, with the FloatingActionButton as the anchor. The final true flag is
        // passed through unchanged.
        centerBottomMenu = new FloatingActionMenu(darkButton, startAngle, endAngle,
                contentWidth, menuItems, rootMenuSettings, true, null);
        // / init menu

        // / timer for open slide menu
        final Handler handler = new Handler();
        // Opening is delayed by 100 ms instead of done inside onCreate, presumably so the window
        // can lay out first. onClick reads centerBottomMenu.isOpen(), so the close button behaves
        // differently during this short window.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, because the no-argument Handler is bound to the Looper
                // of the thread that created it during onCreate.
                centerBottomMenu.open(true);
            }
        }, 100);


    }


    public static final int defaultIndex = 0;
    /**
     * Inflates one entry for index 1 to 8, sets its icon and title from the parallel arrays,
     * attaches its click behaviour and measures it. Indexes 1 and 8 use layout_custom_menu_item1
     * and layout_custom_menu_item8, and every other index, for example 5, shares
     * layout_custom_menu_item2.
     */
    private View createSubActionView(int index) {

        String layoutPrefix = "layout_custom_menu_item";
        String layoutName = (index==1||index==8)? (layoutPrefix+index): layoutPrefix+2;

        // The layout is looked up by name at runtime. getIdentifier returns 0 when no layout has
        // that name, and inflating id 0 throws Resources.NotFoundException.
        int resLayout = this.getResources().getIdentifier(layoutName, "layout", this.getPackageName());


        // Inflated with no parent and attachToRoot false, so the menu can add the view later.
        final View subActionView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resLayout, null,false);

        Objects.toString(subActionView);
        TextView textView = (TextView) subActionView.findViewById(R.id.title_textView);
        Button button = (Button)subActionView.findViewById(R.id.btn1);
        button.setBackgroundResource(menuIconAry[index-1]);
        // Entries 2 to 7 get a trailing space appended, for example index 4 shows "搬家結算 ". The
        // first and last titles are used as they stand.
        textView.setText((index==1||index==8)?menuTextAry[index-1]:menuTextAry[index-1]+" ");

        Button btn1 = (Button)subActionView.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedIndex = defaultIndex;
                boolean opened = centerBottomMenu.isOpen();
                // With launch extras present, every entry except index 8 (index-1 == 7) opens the
                // login dialog and returns before finish(), so the menu stays behind the dialog.
                if (bundle!=null&&index-1!=7) {
                    requireLogin(MainMenuActivity.this);
                    return;
                }else{
                    // Each case starts one activity, and every case except case 3 also calls
                    // sendEvent with the title. Every case that breaks reaches finish() below, so
                    // the menu closes after it navigates.
                    switch (index-1){
                        case 0: //繳費
                            startActivity(new Intent(MainMenuActivity.this,PaymentV2Activity.class));
                            sendEvent("繳費");
                            break;
                        case 1://申辦
                            startActivity(new Intent(MainMenuActivity.this,ApplyMenuV2Activity.class));
                            sendEvent("申辦");
                            break;
                        case 2://報修
                            startActivity(new Intent(MainMenuActivity.this,ApplyBlackoutTab1Activity.class));
                            sendEvent("報修");
                            break;
                        case 3://試算
                            startActivity(new Intent(MainMenuActivity.this,PaymentTrialStep1Activity.class));
                            break;
                        case 4://掃描條碼
                            sendEvent("掃描條碼");
                            startActivity(new Intent(MainMenuActivity.this, ScanMenuActivity.class));
                            break;
                        case 5://電子帳單
                            sendEvent("電子帳單");
                            startActivity(new Intent(MainMenuActivity.this, EbillActivity.class));
                            break;
                        case 6://電號管理
                            sendEvent("電號管理");
                            startActivity(new Intent(MainMenuActivity.this, ENubmerListActivity.class));
                            break;
                        case 7://關於
                            sendEvent("關於我們");
                            startActivity(new Intent(MainMenuActivity.this, AboutActivity.class));
                            break;
                        default:
                            // Returns rather than breaks, so finish() is skipped and the menu
                            // stays under the message.
                            globalVariable.showSimpleErrorDialog(MainMenuActivity.this,"功能開發中");
                            return;
                    }
                }
                finish();
            }
        });
        // A MeasureSpec value of 0 is UNSPECIFIED with size 0, so the view measures to its natural
        // content size. onCreate reads getMeasuredWidth and getMeasuredHeight before the view is
        // ever laid out.
        subActionView.measure(0, 0);

        return subActionView;
    }

    /**
     * Static entry used by the entry listeners; it only forwards to the instance's toLogin.
     */
    public static void requireLogin(MainMenuActivity activity){
        activity.toLogin();
    }

    private void toLogin(){
        AlertDialog errorDialog = new AlertDialog.Builder(this, R.style.errorDialog_v2).create();

        // Not cancelable, so back presses and outside touches do not dismiss it; only the two
        // buttons below close it.
        errorDialog.setCancelable(false);

        errorDialog.show();

        View contentView = this.getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

        // The shown dialog, the inflated layout and R.id.msg_textView are passed to
        // ScreenSnippets.setDialogContentThenFind, and its result is cast to TextView. The other
        // lookups go through contentView directly.
        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, contentView, R.id.msg_textView);
         msg_textView.setText("此功能需登入才能使用");

        LinearLayout ok_btn = (LinearLayout)contentView.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout)contentView.findViewById(R.id.close_btn);


        TextView close_textView = (TextView)contentView.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView)contentView.findViewById(R.id.ok_textView);

        ok_textView.setText(this.getResources().getString(R.string.dialog_btn_ok));
        close_textView.setText( this.getResources().getString(R.string.dialog_btn_cancel));

        // The cancel button is made visible here, so the dialog offers both OK and cancel.
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                errorDialog.dismiss();

                // CLEAR_TOP with SINGLE_TOP reuses a LoginV2Activity already in the task:
                // activities above it are cleared, and it receives the intent through onNewIntent
                // instead of being created again. This menu is then finished, so it does not
                // remain behind the login screen.
                Intent intent = new Intent(MainMenuActivity.this, LoginV2Activity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenuActivity.this.startActivity(intent);
                MainMenuActivity.this.finish();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog, and the menu stays as it was.
                errorDialog.dismiss();
            }
        });


    }

}
