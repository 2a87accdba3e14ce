/*
 * Keeps an activity's content from being covered when the window's visible area shrinks, as when
 * the soft keyboard opens. The constructor registers a global layout listener on the first child
 * of the android.R.id.content frame. On each layout pass, when the usable height has changed, the
 * listener sets that child's height to the visible height if more than a quarter of the screen is
 * hidden, and otherwise back to the full screen height.
 */
package com.renratix.mobilecounter.android.app.tool.GlobalVariable;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * 隱藏鍵盤避免擋住輸入框
 */

public class AndroidBug5497Workaround {


    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.
    private  FrameLayout.LayoutParams frameLayoutParams;
    private Activity activity;
    private View mChildOfContent;
    private int usableHeightPrevious;
    private int screenHeight;

    private AndroidBug5497Workaround(Activity activity) {
        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static void assistActivity(Activity activity) {
        // The instance is not returned; it stays reachable through the listener registered on the
        // view tree.
        new AndroidBug5497Workaround(activity);
    }

    private int computeUsableHeight() {
        int statusBarHeight = getStatusBarHeight();
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // statusBarHeight is the top of the same visible frame, so this equals r.bottom, the
        // lowest visible pixel row.
        return (r.bottom - r.top + statusBarHeight);
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int heightDifference = screenHeight - usableHeightNow;
            // Example: on a 2000 px screen with the keyboard leaving a usable height of 1100, the
            // difference of 900 exceeds 500, so the height becomes 1100; once the keyboard closes,
            // a usable height of 2000 gives a difference of 0 and the height goes back to 2000.
            if (heightDifference > (screenHeight / 4)) {
                frameLayoutParams.height = screenHeight - heightDifference;
            } else {
                frameLayoutParams.height = screenHeight;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        return statusBarHeight;
    }
}
