/*
 * Reads colorPrimary from the context's theme through ThemeUtils, giving 0 when the theme does not
 * set it.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;

/**
 * The colour of the theme that a screen draws its bars in.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static int resolveColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }
}
