/*
 * Each lookup reads one attribute from the given context's theme; resolveTheme wraps a context in
 * another theme so that the text colour getters read that theme instead.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 when the attribute is unset; the TypedArray is recycled in every case.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * 0 when the attribute names no theme.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so an attribute that points at a theme yields that theme's
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // The caller's fallback is returned when the theme has no secondary text colour.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
