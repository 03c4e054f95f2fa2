package com.sylarel.evillaughsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours and resources read from the activity's theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives attr, following a colour resource; 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource (a style, for toolbar_theme) that the theme names for attr; 0 when none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The toolbar style's android:background colour. A style without one leaves the toolbar in
     * the theme's colorPrimary, so that is returned instead.
     */
    static int getToolbarColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.background });
        int color;
        try {
            color = a.getColor(0, resolveColor(context, R.attr.colorPrimary));
        } finally {
            a.recycle();
        }
        return color;
    }

    /**
     * Black or white, whichever contrasts more with color. The two contrasts are equal at a
     * relative luminance of about 0.179 ((L + 0.05)^2 = 1.05 * 0.05), so darker colours get white.
     */
    static int getForegroundColor(int color) {
        double luminance = ColorUtils.calculateLuminance(color);
        return (luminance + 0.05) * (luminance + 0.05) <= 1.05 * 0.05 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The active colour moved halfway toward the toolbar colour: dimmer than "on", yet different
     * from the background, so an off indicator still shows.
     */
    static int getInactiveColor(int toolbarColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, toolbarColor, 0.5f);
    }
}
