/*
 * Rescales the app's display density so the screen width comes out as a chosen number of
 * density-independent pixels. The public methods turn the current width in dp (width pixels
 * divided by density) into a multiplier and multiply the current densityDpi by it. The result can
 * be snapped to a standard bucket. scale then writes the new metrics and configuration into the
 * context's resources, the application resources and the system resources, so later resource
 * lookups through any of them see the new density.
 */
package com.renratix.mobilecounter.android.app.tool.Scale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Scale {
    private final static String TAG = "Scale";

    /**
     * 計算螢幕寬是幾個DIP
     * @param context
     * @return 螢幕寬度的DIP(px)
     */
    private static float computeDIP(Context context){
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(resources.getDisplayMetrics());

        // Width pixels stay fixed while density varies, so 1080 px at density 3 gives 360 dp.
        float dp = displayMetrics.widthPixels/displayMetrics.density;
        return dp;
    }

    /**
     * 計算要調整為幾倍(以寬為主)
     * @param need  多少DIP
     * @return 要調整為幾倍
     */
    private static float computeMultiple(Context context, float need){
        // A multiple below 1 lowers the dpi and widens the dp width: 360 dp against 400 gives 0.9.
        float multiple = computeDIP(context)/need;
        return multiple;
    }

    /**
     * 根據現有的DPI找到符合的標準dpi(由高到低比對)
     * @param densityDpi    現有的dpi
     * @return 符合標準dpi
     */
    private static float computeStandardDensityDpi(float densityDpi){
        // Snaps down to the highest bucket not above the value, so 300 becomes 240. Values below
        // 120 fall through every branch and are returned unchanged.
        if(densityDpi >= 480){
            densityDpi = 480;
        }else if(densityDpi >= 320){
            densityDpi = 320;
        }else if(densityDpi >= 240){
            densityDpi = 240;
        }else if(densityDpi >= 213){
            densityDpi = 213;
        }else if(densityDpi >= 160){
            densityDpi = 160;
        } else if(densityDpi >= 120){
            densityDpi = 120;
        }

        return densityDpi;
    }

    /**
     * 改dpi參數(降dpi就可提高比例與解析度)
     * @param context
     * @param densityDpi    要到達的dpi倍數(較原本的)
     * @param matchStandard 是否要符合標準DPI
     *
     *                      android中的標準DPI為 640*480下的螢幕
     *                      dpi      density     螢幕尺寸
     *                      ldpi     0.75        240*320
     *                      mdpi     1           320*480
     *                      hdpi     1.5         480*800
     *                      xhdpi    2           720*1280
     *                      xxhdpi   3           1080*1920
     *
     *                      density與dpi的換算為 :    density = dpi/160
     *                      dpi與寬(px)換算為     :    重直 寬(px) = density*320
     *                                                 水平 寬(px) = density*480
     *                      dp與寬(px)換算為      :    寬(px) = dp*density
     */
    private static void scale(Context context, float densityDpi, boolean matchStandard){
        if(matchStandard)
            densityDpi = computeStandardDensityDpi(densityDpi);

        Resources resources = context.getResources();
        Resources res = context.getApplicationContext().getResources();
        Resources res_sys = Resources.getSystem();

        // This copy keeps the original densityDpi for the ratio, while the second copy receives
        // the new values.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(resources.getDisplayMetrics());

        DisplayMetrics displayMetrics2 = new DisplayMetrics();
        displayMetrics2.setTo(resources.getDisplayMetrics());

        String scale_before =displayMetrics.toString();
        String scale = displayMetrics2.toString();

        // Going from 480 to a target of 432 gives a ratio of 0.9, so a density of 3 becomes 2.7.
        float densityDpiDifferenceRatio = densityDpi / displayMetrics.densityDpi;
        // The cast truncates any fractional dpi, while density and scaledDensity keep the exact
        // ratio.
        displayMetrics2.densityDpi = (int)densityDpi;
        displayMetrics2.density *= densityDpiDifferenceRatio;
        displayMetrics2.scaledDensity *= densityDpiDifferenceRatio;
        displayMetrics2.xdpi = (int)densityDpi;
        displayMetrics2.ydpi = (int)densityDpi;

        Configuration configuration = resources.getConfiguration();
        // Pixel sizes are unchanged, so each dp size is divided by the ratio: 360 dp / 0.9 = 400
        // dp. Integer casts truncate the results.
        configuration.screenHeightDp = (int)(configuration.screenHeightDp/densityDpiDifferenceRatio);
        configuration.screenWidthDp = (int)(configuration.screenWidthDp/densityDpiDifferenceRatio);
        configuration.smallestScreenWidthDp = (int)(configuration.smallestScreenWidthDp/densityDpiDifferenceRatio);

        try {
            //部分版本可能不支援此欄位
            configuration.densityDpi = displayMetrics2.densityDpi;
        }catch (Throwable ignore){};

        // All three resource objects get the same metrics and configuration, so lookups through
        // the activity, the application and the system agree.
        resources.getDisplayMetrics().setTo(displayMetrics2);
        resources.updateConfiguration(configuration,displayMetrics2);

        res.getDisplayMetrics().setTo(displayMetrics2);
        res.updateConfiguration(configuration,displayMetrics2);

        res_sys.getDisplayMetrics().setTo(displayMetrics2);
        res_sys.updateConfiguration(configuration,displayMetrics2);
    }

    /* 對外方法類 */
    /**
     * 調整dpi使螢幕寬為400個DIP
     * @param context
     * @param need  未使用,固定以400 DIP計算
     * @param matchStandard    是否要符合標準DPI
     */
    public static void scaleByDIP(Context context, float need, boolean matchStandard){
        scaleByMultiple(context, computeMultiple(context,400), matchStandard);
    }

    public static void scaleByMultiple(Context context, float multiple, boolean matchStandard){
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(resources.getDisplayMetrics());

        // A 480 dpi screen with a multiple of 0.9 gives 432. With matchStandard set, 432 snaps
        // down to 320.
        float finalNeedDensityDpi = displayMetrics.densityDpi * multiple;
        scale(context, finalNeedDensityDpi, matchStandard);
    }

    public static void scalePhone(Context context){
        final int needDPI = 400;

        float phoneDPI  = computeDIP(context);
        // Only screens at least 540 dp wide (400 × 1.35) are rescaled. A 600 dp screen gets a
        // multiple of 1.5, which raises the dpi until the width reads 400 dp.
        if(phoneDPI>=(needDPI*1.35f)){
            scaleByDIP(context,needDPI,false);
        }
    }

    public static void scaleTablet11(Context context){
        float DPI_w = computeDIP(context);
    }
}
