/*
 * Shows the main feature menu: eight features, plus customer service, ehab and close buttons. In
 * portrait, setupViews builds a circular floating menu from eight item views, then two delayed
 * tasks open it and lay the btnF1 to btnF8 views of the activity layout over the items so they
 * carry the titles and the focus order. In landscape, bindClickListeners routes the btn1 to btn8
 * views to onClick instead. Selections reach requestAnnouncement through onMenuItemSelected or
 * onClick, and its AnnouncementCallback later calls openMenuPage, which starts the feature
 * activity and finishes this one. menuTitles, menuIcons and menuButtonIds are parallel arrays
 * indexed by menu number minus one.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.BaseActivity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyBlackoutTab1V3Activity;
import com.renratix.mobilecounter.android.app.v3.apply.ApplyMenuV3Activity;

import java.util.HashMap;
import java.util.Objects;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTask;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

public class MainMenuV3Activity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "MainMenuV3Activity";

    public Fragment currentFragment;

    public LinearLayout call1911Button;
    public RelativeLayout rootLayout;

    public FloatingActionButton closeMenuButton;
    public FloatingActionMenu circularMenu;

    /**
     * The launching intent's extras, or null. A non-null bundle alone makes onMenuItemSelected
     * show the login prompt for menu numbers 1 to 7, and its "type" entry is forwarded to the
     * customer service screen.
     */
    public Bundle extras;

    /**
     * The application object cast to GlobalVariable, which supplies screen size and the simple
     * error dialog. The cast throws if the application class is another type.
     */
    public GlobalVariable globalVariable26;

    // 建立一個陣列來儲存選單標題，這樣可以在程式碼的任何地方重用這些標題
    public String[] menuTitles = {"繳費", "申辦", "報修", "搬家結算", "掃描條碼", "電子帳單", "電號管理", "關於我們"};

    // 選單圖示資源 ID
    public int[] menuIcons = {
            R.drawable.icon_menu_coin_v3,
            R.drawable.icon_menu_apply_v3,
            R.drawable.icon_menu_tools_v3,
            R.drawable.icon_menu_calculator_v3,
            R.drawable.icon_menu_qrcode_v3,
            R.drawable.icon_menu_ebill_v3,
            R.drawable.icon_menu_flashlist_v3,
            R.drawable.icon_menu_about_v3

    };


    /**
     * Order matters: entry i is placed over circular item i, gets menuTitles[i] as its
     * description, is chained to entry i+1 for focus, and its click selects menu number i+1.
     */
    public int[] menuButtonIds = {
            R.id.btnF1,
            R.id.btnF2,
            R.id.btnF3,
            R.id.btnF4,
            R.id.btnF5,
            R.id.btnF6,
            R.id.btnF7,
            R.id.btnF8
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_v3);


        extras = getIntent().getExtras();
        globalVariable26 = (GlobalVariable) getApplicationContext();
        setTitle("台灣電力功能選單");

        // 這裡會根據當前的螢幕方向來設置佈局
        int currentOrientation = getResources().getConfiguration().orientation; // 能夠取得當前佈局的方向
        setupLayoutForOrientation(currentOrientation);
    }

    // 設置 view 並建立圓形選單
    private void setupViews() {
        rootLayout = findViewById(R.id.root_layout); //取得「指定的 RelativeLayout ID」

        final Button closeButton = findViewById(R.id.close_btn);
        // The close button goes through onClick, which either finishes the activity or toggles the
        // circular menu.
        closeButton.setOnClickListener(this);


        LinearLayout ehabButton = findViewById(R.id.ehab_btn);
        ehabButton.setOnClickListener(this);
        ehabButton.setVisibility(View.VISIBLE);

        // 客服 1911 按鈕
        call1911Button = findViewById(R.id.call1911_btn);
        call1911Button.setOnClickListener(this);

        // Centre button the circular menu attaches to; it is hidden at once, and the close button
        // toggles the menu by calling performClick on it.
        closeMenuButton = new FloatingActionButton.Builder(this)
                .setBackgroundDrawable(R.drawable.menu_close2_2x) //主按鈕icon
                .setPosition(3)
                .build();
        closeMenuButton.setVisibility(View.INVISIBLE);

        globalVariable26.getScreenHeight(this);
        // 動態計算外部圓圈寬度，為螢幕寬度的 60%
        int outerCircleWidth = globalVariable26.getScreenWidthPixels(this) * 60 / 100;
        // The radius is 60% of the screen width in integer pixels, multiplied before dividing so
        // it stays exact; for a 1080 px wide screen it is 1080 * 60 / 100 = 648. Each
        // addSubActionView call inflates three views: the first is added to the menu and the other
        // two only supply its width and height. These match because createMenuItemView measures
        // every view the same way. Items are added for numbers 1 to 8 in order, so
        // getSubActionItems().get(i) holds menu number i + 1.
        circularMenu = new FloatingActionMenu.Builder(this)
                .setRadius(outerCircleWidth) // 外部圆圈宽度
                .setStartAngle(270)
                .setEndAngle(90)
                .addSubActionView(createMenuItemView(1), createMenuItemView(1).getMeasuredWidth(), createMenuItemView(1).getMeasuredHeight())
                .addSubActionView(createMenuItemView(2), createMenuItemView(2).getMeasuredWidth(), createMenuItemView(2).getMeasuredHeight())
                .addSubActionView(createMenuItemView(3), createMenuItemView(3).getMeasuredWidth(), createMenuItemView(3).getMeasuredHeight())
                .addSubActionView(createMenuItemView(4), createMenuItemView(4).getMeasuredWidth(), createMenuItemView(4).getMeasuredHeight())
                .addSubActionView(createMenuItemView(5), createMenuItemView(5).getMeasuredWidth(), createMenuItemView(5).getMeasuredHeight())
                .addSubActionView(createMenuItemView(6), createMenuItemView(6).getMeasuredWidth(), createMenuItemView(6).getMeasuredHeight())
                .addSubActionView(createMenuItemView(7), createMenuItemView(7).getMeasuredWidth(), createMenuItemView(7).getMeasuredHeight())
                .addSubActionView(createMenuItemView(8), createMenuItemView(8).getMeasuredWidth(), createMenuItemView(8).getMeasuredHeight())
                .attachTo(closeMenuButton)
                .build();

        // Delayed by one second so the menu has opened and its item views are attached before
        // their layout params are changed; getSubActionItems() must hold at least eight items here or get(7)
        // throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                circularMenu.open(true);
                circularMenu.getSubActionItems().get(0).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(0).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(1).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(1).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(2).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(2).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(3).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(3).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(4).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(4).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(5).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(5).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(6).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(6).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(7).view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                circularMenu.getSubActionItems().get(7).view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            }
        }, 1000);
        // Runs a second after the first task, once the menu has been opened and its items set to
        // wrap content, so the rectangles read below come from the open menu.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Rect bounds = new Rect();
                rootLayout.getLocalVisibleRect(bounds);
                // getGlobalVisibleRect overwrites what getLocalVisibleRect wrote, so bounds ends
                // in screen coordinates, the same space as the item rectangles read below.
                rootLayout.getGlobalVisibleRect(bounds);

                // 遍歷每个menuButtonId
                for (int nextIndex = 0; nextIndex < menuButtonIds.length; nextIndex++) {
                    int menuButtonId = menuButtonIds[nextIndex];
                    // 獲取對應 circularMenuItem 的可見區域
                    Rect circularMenuItemBounds = new Rect();

                    // 可以從0-7，然後給menuButtonIds對應的值
                    circularMenu.getSubActionItems().get(nextIndex).view.findViewById(R.id.btn1).getLocalVisibleRect(circularMenuItemBounds);
                    // As with bounds, only the screen-coordinate rectangle of the item's icon is
                    // kept.
                    circularMenu.getSubActionItems().get(nextIndex).view.findViewById(R.id.btn1).getGlobalVisibleRect(circularMenuItemBounds);
                    circularMenu.getSubActionItems().get(nextIndex).view.findViewById(R.id.btn1).requestLayout();

                    // 根據該結果設置對應menuButtonId中的view的margin屬性
                    final View viewToAdjust = findViewById(menuButtonId);
                    viewToAdjust.setContentDescription(menuTitles[nextIndex]);
                    // The cast needs each btnF view to sit directly in a RelativeLayout. With root
                    // bounds top 200, right 1080 and icon bounds top 500, right 900, topMargin
                    // becomes 500 - 200 = 300 and rightMargin 1080 - 900 = 180. Both are offsets
                    // measured from the root's top and right edges.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewToAdjust.getLayoutParams();

                    // 動態調整 margin，使 viewToAdjust 的上邊和右邊與 circularMenuItemBounds 對應
                    layoutParams.topMargin = circularMenuItemBounds.top - bounds.top;
                    layoutParams.rightMargin = bounds.right - circularMenuItemBounds.right;

                    viewToAdjust.setLayoutParams(layoutParams);

                    // Skipped for the last index, so the chain runs from btnF1 down to btnF8 and
                    // btnF8 gets no next link here.
                    if (nextIndex < menuButtonIds.length - 1) {
                        viewToAdjust.setNextFocusDownId(menuButtonIds[nextIndex + 1]);
                        viewToAdjust.setAccessibilityTraversalBefore(menuButtonIds[nextIndex + 1]);
                    }

                    // 設置 onClick
                    final int finalNextIndex = nextIndex + 1;
                    // finalNextIndex is the 1-based menu number: index 0 gives 1, which
                    // onMenuItemSelected sends as "PAY".
                    viewToAdjust.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Objects.toString(viewToAdjust.getContentDescription());
                            onMenuItemSelected(finalNextIndex);
                        }
                    });
                }
                // Links focus and screen-reader order from the customer service button to the ehab
                // button and on to btnF1. The close button is then placed after btnF8.
                call1911Button.setNextFocusDownId(R.id.ehab_btn);
                call1911Button.setAccessibilityTraversalBefore(R.id.ehab_btn);
                //道頂部
                LinearLayout ehabButton = findViewById(R.id.ehab_btn);
                ehabButton.setNextFocusDownId(R.id.btnF1);
                ehabButton.setAccessibilityTraversalBefore(R.id.btnF1);

                //重置焦點
                closeButton.setAccessibilityTraversalAfter(R.id.btnF8);
            }
        }, 2000);
    }

    public void setupLayoutForOrientation(int orientation) {
        // Both branches inflate the same layout, but only portrait builds the circular menu;
        // landscape binds the btn1 to btn8 views to onClick. Any other orientation value, such as
        // ORIENTATION_UNDEFINED, leaves the views without click listeners.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 根據佈局和功能來進行特定的初始化
            setContentView(R.layout.activity_main_menu_v3); // 豎屏佈局
            // Each switch back to portrait calls this again, building a new circular menu and
            // posting a new pair of delayed tasks against the new views.
            setupViews();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_main_menu_v3); // 橫屏佈局 (暫時跟豎版一樣)
            bindClickListeners();
        }
    }

    /**
     * menuNumber must be 1 to 8. Item layouts are looked up by name, so 5 maps to
     * "layout_custom_menu_item2_v3", and getIdentifier returns 0 for a name not found, which makes
     * inflate throw. A number outside the range uses the shared layout and then throws
     * ArrayIndexOutOfBoundsException at the menuTitles lookup.
     */
    public final View createMenuItemView(final int menuNumber) {

        final String layoutName;
        // 检查menuNumber是否为1或8
        if (menuNumber == 1 || menuNumber == 8) {
            // 如果是，那么使用layout_custom_menu_item1_v3 或 layout_custom_menu_item8_v3
            layoutName = "layout_custom_menu_item" + menuNumber + "_v3";
        } else {
            // 否则，使用layout_custom_menu_item2_v3
            layoutName = "layout_custom_menu_item2_v3";
        }

        final int itemLayoutId = getResources().getIdentifier(layoutName, "layout", getPackageName());

        // 获取系统级别的 LayoutInflater 服务。LayoutInflater 负责将 XML 布局转换为视图对象
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 使用 LayoutInflater 载入指定的布局资源为一个 View 对象
        // itemLayoutId 是布局的资源 ID，表示要载入的布局文件
        // null 表示不指定父视图组
        // false 表示我们不希望立即将视图添加到其父视图组中。视图只是被生成但未与视图树关联
        View itemView = inflater.inflate(itemLayoutId, null, false);

        // The tag carries the plain title, without the trailing space added below.
        itemView.setTag(menuTitles[menuNumber - 1]);
        TextView title = itemView.findViewById(R.id.title_textView);
        ImageView btn = itemView.findViewById(R.id.btn1);
        btn.setBackgroundResource(menuIcons[menuNumber - 1]); // 设置按钮的背景图像资源
        // 檢查選單號碼是否為1或8
        if (menuNumber == 1 || menuNumber == 8) {
            // 設置無空格的選單標題
            title.setText(menuTitles[menuNumber - 1]);
        } else {
            // 設置帶有空格的選單標題
            title.setText(menuTitles[menuNumber - 1] + " ");
        }
        // The title, icon and item are kept out of accessibility; the btnF views placed over them
        // in setupViews carry the titles and focus order instead.
        title.setContentDescription(null);
        title.setFocusable(false);
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Set the content description for the button_logo
        btn.setContentDescription(menuTitles[menuNumber - 1]);
        btn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 无障碍模式
        itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Tapping the icon selects the item through the same login check and announcement request
        // as the btnF views.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String menuTitle = menuTitles[menuNumber - 1];
                onMenuItemSelected(menuNumber);
            }
        });

        // measure(0, 0) passes UNSPECIFIED specs for both dimensions, giving the view's natural
        // size, which setupViews reads through getMeasuredWidth and getMeasuredHeight.
        itemView.measure(0, 0);

        return itemView;
    }

    /**
     * Landscape counterpart of setupViews: every button is routed to onClick. The btn1 to btn8
     * views must exist in the layout as LinearLayouts or the cast fails.
     */
    public final void bindClickListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);

        // 客服 1911 按鈕
        call1911Button = findViewById(R.id.call1911_btn);
        call1911Button.setOnClickListener(this);

        LinearLayout btn1 = findViewById(R.id.btn1);
        LinearLayout btn2 = findViewById(R.id.btn2);
        LinearLayout btn3 = findViewById(R.id.btn3);
        LinearLayout btn4 = findViewById(R.id.btn4);
        LinearLayout btn5 = findViewById(R.id.btn5);
        LinearLayout btn6 = findViewById(R.id.btn6);
        LinearLayout btn7 = findViewById(R.id.btn7);
        LinearLayout btn8 = findViewById(R.id.btn8);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);

        LinearLayout ehabButton = findViewById(R.id.ehab_btn);
        ehabButton.setOnClickListener(this);
    }

    /**
     * Takes a 1-based menu number. When extras is non-null, any number except 8 shows the login
     * prompt and stops; only the presence of the bundle is checked, not its contents. Otherwise
     * the number picks the announcement type: for example, 3 gives index 2 and "BLACKOUT". With
     * extras null, numbers outside 1 to 8 show the simple error dialog.
     */
    public final void onMenuItemSelected(final int menuNumber) {
        // 處理選單按鈕點擊
        if (extras != null && menuNumber - 1 != 7) {
            // 跳出登入提示框
            // 建立自訂對話框
            showLoginRequiredDialog();
            return;
        }

        int menuIndex = menuNumber - 1;

        if (menuIndex == 0) {
            requestAnnouncement("PAY", menuNumber);
        } else if (menuIndex == 1) {
            requestAnnouncement("APPLY", menuNumber);
        } else if (menuIndex == 2) {
            requestAnnouncement("BLACKOUT", menuNumber);
        } else if (menuIndex == 3) {
            requestAnnouncement("TRIAL", menuNumber);
        } else if (menuIndex == 4) {
            requestAnnouncement("SCAN", menuNumber);
        } else if (menuIndex == 5) {
            requestAnnouncement("EBPPS", menuNumber);
        } else if (menuIndex == 6) {
            requestAnnouncement("ELEC", menuNumber);
        } else if (menuIndex == 7) {
            requestAnnouncement("ABOUT", menuNumber);
        } else {
            // 處理其他不需要活動跳轉的選單項目
            globalVariable26.showSimpleErrorDialog(this, "功能開發中");
        }
    }

    /**
     * Uses the same dialog layout as the announcement dialogs. Confirming starts the login screen
     * with CLEAR_TOP and SINGLE_TOP, so an existing instance in the task is brought forward with
     * the activities above it removed, and then finishes this one. Cancelling only dismisses.
     */
    public final void showLoginRequiredDialog() {
        final AlertDialog dialog =
                new AlertDialog.Builder(this, R.style.errorDialog_v2).create();
        dialog.setCancelable(false); //設置false 點背景不會消失
        dialog.show();

        final View view = getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
        dialog.getWindow().setContentView(view);

        TextView msg_textView = view.findViewById(R.id.msg_textView);
        msg_textView.setText("此功能需登入才能使用");

        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);
        LinearLayout close_btn = view.findViewById(R.id.close_btn);

        TextView close_textView = view.findViewById(R.id.close_textView);
        TextView ok_textView = view.findViewById(R.id.ok_textView);
        ok_textView.setText(getResources().getString(R.string.dialog_btn_ok));
        close_textView.setText(getResources().getString(R.string.dialog_btn_cancel));

        close_btn.setVisibility(View.VISIBLE);

        ok_btn.setOnClickListener((View.OnClickListener) v -> {
            dialog.dismiss();
            Intent intent = new Intent(this, LoginV3Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });

        close_btn.setOnClickListener((View.OnClickListener) v -> dialog.dismiss());

        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * @description: 根據 menuIndex 採用不同的 intent
     */
    public final void openMenuPage(int menuIndex) {
        // Despite its name, menuIndex is the 1-based menu number, so 1 opens the payment screen
        // and 8 the about screen. Each branch finishes this activity after starting the next one,
        // so going back does not return to this menu.
        if (menuIndex - 1 == 0) {
            Intent intent = new Intent(MainMenuV3Activity.this, PaymentV3Activity.class);
            startActivity(intent);
            onMessage("繳費");
            finish();
        } else if (menuIndex - 1 == 1) {
            Intent intent = new Intent(MainMenuV3Activity.this, ApplyMenuV3Activity.class);
            startActivity(intent);
            onMessage("申辦");
            finish();
        } else if (menuIndex - 1 == 2) {
            Intent intent = new Intent(MainMenuV3Activity.this, ApplyBlackoutTab1V3Activity.class);
            startActivity(intent);
            onMessage("報修");
            finish();
        } else if (menuIndex - 1 == 3) {
            Intent intent = new Intent(MainMenuV3Activity.this, PaymentTrialStep1V3Activity.class);
            startActivity(intent);
            finish();
        } else if (menuIndex - 1 == 4) {
            onMessage("掃描條碼");
            Intent intent = new Intent(MainMenuV3Activity.this, ScanMenuV3Activity.class);
            startActivity(intent);
            finish();
        } else if (menuIndex - 1 == 5) {
            onMessage("電子帳單");
            Intent intent = new Intent(MainMenuV3Activity.this, EbillV3Activity.class);
            startActivity(intent);
            finish();
        } else if (menuIndex - 1 == 6) {
            onMessage("電號管理");
            Intent intent = new Intent(MainMenuV3Activity.this, ENubmerListV3Activity.class);
            startActivity(intent);
            finish();
        } else if (menuIndex - 1 == 7) {
            onMessage("關於我們");
            Intent intent = new Intent(MainMenuV3Activity.this, AboutV3Activity.class);
            startActivity(intent);
            finish();
        } else {
            // 處理其他不需要活動跳轉的選單項目
            globalVariable26.showSimpleErrorDialog(this, "功能開發中");
        }
    }

    // 查詢該功能的維護公告，結果交給 AnnouncementCallback 處理
    public final void requestAnnouncement(String type, int menuIndex) {
        // The type ends the request path: for example, "PAY" gives
        // "homeAnnouncement/cdn/maintain/PAY". The body and the header map are empty, and the
        // response is handled by a new AnnouncementCallback holding this activity and the menu
        // number.
        RequestTask api = new RequestTask();

        HashMap<String, String> headers = new HashMap<>();
        api.execute("GET", "homeAnnouncement/cdn/maintain/" + type,
                "",
                headers,
                getApplicationContext(),
                new AnnouncementCallback(this, menuIndex));
    }

    @Override
    public void onClick(View v) {
        // May be null when no fragment sits in that container.
        currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // btn1 to btn8 send the same types and numbers as onMenuItemSelected. The circular items'
        // icons also use the id btn1, but they get their own listener in createMenuItemView and
        // never reach this switch.
        switch (v.getId()) {
            case R.id.btn1:
                requestAnnouncement("PAY", 1);
                break;
            case R.id.btn2:
                requestAnnouncement("APPLY", 2);
                break;
            case R.id.btn3:
                requestAnnouncement("BLACKOUT", 3);
                break;
            case R.id.btn4:
                requestAnnouncement("TRIAL", 4);
                break;
            case R.id.btn5:
                requestAnnouncement("SCAN", 5);
                break;
            case R.id.btn6:
                requestAnnouncement("EBPPS", 6);
                break;
            case R.id.btn7:
                requestAnnouncement("ELEC", 7);
                break;
            case R.id.btn8:
                requestAnnouncement("ABOUT", 8);
                break;
            case R.id.ehab_btn:
                Intent intent = new Intent(MainMenuV3Activity.this, EhabV3Activity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.call1911_btn:
                onMessage("客服");
                intent = new Intent(MainMenuV3Activity.this, ServcieMainV3Activity.class);

                Objects.toString(extras);
                // getString returns null when "type" is absent, and that null is then stored as
                // the extra on the service intent.
                if (extras != null) {
                    intent.putExtra("type", extras.getString("type"));
                    extras.getString("type");
                }
                startActivity(intent);
                finish();
                break;
            case R.id.close_btn:
                // If no menu was built or it reports itself open, the activity finishes; otherwise
                // the hidden centre button is clicked to toggle the menu.
                if (circularMenu == null || circularMenu.isOpen()) {
                    finish();
                } else {
                    closeMenuButton.performClick();
                }
                break;
        }
    }

    /**
     * @description: 依新的螢幕方向重新設置佈局
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when this activity handles the change itself instead of being recreated, so
        // onCreate does not run again here.
        super.onConfigurationChanged(newConfig);

        // 偵測方向變化
        int newOrientation = newConfig.orientation;
        setupLayoutForOrientation(newOrientation);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
