/*
 * Fragment version of the same eight-entry circular menu. onCreateView inflates
 * fragment_main_menu, and declare() then builds the invisible anchor, the entries from
 * createSubActionView and the FloatingActionMenu, opening the menu after 100 ms. Entry taps show
 * the login dialog whenever the fragment has arguments, and otherwise start that entry's activity
 * while the fragment and its host stay in place. Unlike the activity, nothing here calls
 * sendEvent, and only the login dialog's OK button finishes the host.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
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

public class MainMenuFragment extends android.app.Fragment implements View.OnClickListener {
    /**
     * Root of fragment_main_menu, set in onCreateView before declare() runs. declare looks up
     * close_btn through it, so that order matters.
     */
    public View root_View;

    //View instances
    public TextView title_textView;
    public WebView webView;

    public LinearLayout payment_btn;

    // init instance
    private static final String TAG = MainMenuFragment.class.getSimpleName();
    public android.app.Fragment currentFragment;
    public Dialog progress_dialog;
    public GlobalVariable globalVariable;

    public FloatingActionButton darkButton;
    public FloatingActionMenu centerBottomMenu;
    private String[] menuTextAry = {"繳費","申辦","報修","搬家結算","掃描條碼","電子帳單","電號管理", "關於我們"};
    /**
     * Same order as menuTextAry. The eighth icon here is icon_menu_headset, so the 關於我們 entry
     * shows that drawable in this fragment.
     */
    private int[] menuIconAry = {
            R.drawable.icon_menu_coin,
            R.drawable.icon_menu_apply,
            R.drawable.icon_menu_tools,
            R.drawable.icon_menu_calculator,
            R.drawable.icon_menu_cqrcode,
            R.drawable.icon_menu_ebill,
            R.drawable.icon_menu_flashlist,
            R.drawable.icon_menu_headset

    };


    @Override
    public void onClick(View v) {
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        switch (v.getId()) {
            case R.id.close_btn:
                // While the menu is not opened, the close button only triggers the FloatingActionButton.
                // Once it is opened, the fragment pops itself off the back stack.
                if (!centerBottomMenu.isOpen()){
                    this.darkButton.performClick();
                    break;
                }

                // Pops the most recent entry from the host activity's back stack. popBackStack is
                // asynchronous, so the change is applied after this handler returns.
                getActivity().getFragmentManager().popBackStack();

            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false: container only supplies layout params, and the framework adds
        // root_View to it after onCreateView returns.
        root_View = inflater.inflate(R.layout.fragment_main_menu,container,false);

        // declare view components
        declare();
        return root_View;
    }

    public void declare(){
        // Runs from onCreateView, so getActivity() is attached at this point. The cast assumes the
        // Application subclass is GlobalVariable.
        globalVariable = (GlobalVariable)getActivity().getApplicationContext();

        //initial Buttons
        Button close_btn = (Button)root_View.findViewById(R.id.close_btn);
        close_btn.setOnClickListener(this);

        int size = getActivity().getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.action_button_margin);

        FloatingActionButton.LayoutParams darkButtonParams =  new FloatingActionButton.LayoutParams(size, size);
        darkButtonParams.setMargins(margin, margin, margin, margin);

        Drawable icon = getActivity().getResources().getDrawable(R.drawable.menu_close2_2x);


        // Anchor built from the host activity's context and kept hidden. The close button's
        // performClick targets it.
        darkButton = new FloatingActionButton(getActivity(), darkButtonParams, 0, icon, 3, null, null);
        darkButton.setVisibility(View.INVISIBLE);

        // / init menu
        int startAngle = 270;
        int endAngle = 90;
        // 60 percent of the screen width in integer pixels, multiplied first: 720 px gives
        // 720*60/100 = 432.
        int contentWidth =  globalVariable.getScreenWidthPixels(this.getActivity())*60/100;

        ArrayList<FloatingActionMenu.Item> menuItems = new ArrayList<FloatingActionMenu.Item>();

        getActivity().getResources().getDimensionPixelSize(R.dimen.action_menu_radius);

        DefaultAnimationHandler rootMenuSettings = new DefaultAnimationHandler();

        int index ;

        // As in the activity, each entry is inflated three times. Only the first view goes into
        // the menu, and the other two are used only for their measured width and height.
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

        centerBottomMenu = new FloatingActionMenu(darkButton, startAngle, endAngle,
                contentWidth, menuItems, rootMenuSettings, true, null);
        // / init menu

        // / timer for open slide menu
        final Handler handler = new Handler();
        // Opening is delayed by 100 ms, as in the activity. This calls FloatingActionMenu through
        // the fragment and does not check whether the fragment is still attached.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                centerBottomMenu.open(true);
            }
        }, 100);


    }


    public static final int defaultIndex = 0;
    /**
     * Inflates an entry for index 1 to 8 with the host activity's inflater. Indexes 1 and 8 use
     * layouts named with their own number, and every other index uses layout_custom_menu_item2. A
     * name with no matching layout yields id 0, which inflate rejects.
     */
    private View createSubActionView(int index) {

        String layoutPrefix = "layout_custom_menu_item";
        String layoutName = (index==1||index==8)? (layoutPrefix+index): layoutPrefix+2;

        int resLayout = getActivity().getResources().getIdentifier(layoutName, "layout", getActivity().getPackageName());


        final View subActionView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resLayout, null,false);

        Objects.toString(subActionView);
        TextView textView = (TextView) subActionView.findViewById(R.id.title_textView);
        Button button = (Button)subActionView.findViewById(R.id.btn1);
        button.setBackgroundResource(menuIconAry[index-1]);
        // Titles 2 to 7 get a trailing space, for example index 6 shows "電子帳單 ".
        textView.setText((index==1||index==8)?menuTextAry[index-1]:menuTextAry[index-1]+" ");

        Button btn1 = (Button)subActionView.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedIndex = defaultIndex;
                boolean opened = centerBottomMenu.isOpen();
                // Any non-null arguments Bundle puts all eight entries behind the login dialog,
                // including 關於我們. There is no exception for index 8 as there is in the activity.
                if (getArguments()!=null) {
                    requireLogin(MainMenuFragment.this);
                }else{
                    // Each case only starts an activity and nothing finishes the host afterwards,
                    // so the host activity stays in the back stack under the new screen.
                    switch (index-1){
                        case 0: //繳費
                            startActivity(new Intent(getActivity(),PaymentV2Activity.class));
                            break;
                        case 1://申辦
                            startActivity(new Intent(getActivity(),ApplyMenuV2Activity.class));
                            break;
                        case 2://報修
                            startActivity(new Intent(getActivity(),ApplyBlackoutTab1Activity.class));
                            break;
                        case 3://試算
                            startActivity(new Intent(getActivity(),PaymentTrialStep1Activity.class));
                            break;
                        case 4://掃描條碼
                            startActivity(new Intent(getActivity(), ScanMenuActivity.class));
                            break;
                        case 5://電子帳單
                            startActivity(new Intent(getActivity(), EbillActivity.class));
                            break;
                        case 6://電號管理
                            startActivity(new Intent(getActivity(), ENubmerListActivity.class));
                            break;
                        case 7://關於
                            startActivity(new Intent(getActivity(), AboutActivity.class));
                            break;
                        default:
                            // Reached only for an index outside 1 to 8. It shows the message
                            // through GlobalVariable and starts nothing.
                            globalVariable.showSimpleErrorDialog(getActivity(),"功能開發中");
                    }
                }
            }
        });
        // Measured with UNSPECIFIED specs, so declare() can read a natural size before layout.
        subActionView.measure(0, 0);

        return subActionView;
    }

    public static void requireLogin(MainMenuFragment fragment){
        fragment.toLogin();
    }

    private void toLogin(){
        // ScreenSnippets.createAndShow receives the themed builder and false. The AlertDialog it
        // returns is the one both buttons below dismiss.
        AlertDialog errorDialog = android.support.v4.media.ScreenSnippets.createAndShow(new AlertDialog.Builder(getActivity(), R.style.errorDialog_v2), false);

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_new_error_dialog, null);

        TextView msg_textView = (TextView) android.support.v4.media.ScreenSnippets.setDialogContentThenFind(errorDialog, contentView, R.id.msg_textView);
        msg_textView.setText("此功能需登入才能使用");

        LinearLayout ok_btn = (LinearLayout)contentView.findViewById(R.id.ok_btn);
        LinearLayout close_btn = (LinearLayout)contentView.findViewById(R.id.close_btn);


        TextView close_textView = (TextView)contentView.findViewById(R.id.close_textView);
        TextView ok_textView = (TextView)contentView.findViewById(R.id.ok_textView);

        ok_textView.setText(getResources().getString(R.string.dialog_btn_ok));
        close_textView.setText( getResources().getString(R.string.dialog_btn_cancel));

        // Cancel is made visible so the user can decline; its listener only dismisses the dialog.
        close_btn.setVisibility(View.VISIBLE);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                errorDialog.dismiss();

                // CLEAR_TOP with SINGLE_TOP brings a LoginV2Activity already in the task to the
                // front and clears the activities above it, instead of creating another. The whole
                // host activity is then finished, not just this fragment.
                Intent intent = new Intent(getActivity(), LoginV2Activity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                 startActivity(intent);
                getActivity().finish();
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });

    }

}
