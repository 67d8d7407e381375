/*
 * Adds the translucent status-bar or navigation-bar flag to an activity's window; nothing here
 * clears them.
 */
package com.ixrotix.www.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 半透明状态栏与导航栏
 */
public class TranslucentUtil {

    public static void setTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void setNavigationBarTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
}
