package com.fensavan.iphoneringtone.iringtonex;

import android.content.Context;
import android.content.res.TypedArray;

final class ThemeUtils {
    /** The theme's primary colour. */
    static int getThemeColor(Context context) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        // -1 means the theme has no colorPrimary, but -1 is also opaque white, so the two cannot
        // be told apart.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The name the app shows, used when there is nothing better to share. */
    static String getSiteName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
