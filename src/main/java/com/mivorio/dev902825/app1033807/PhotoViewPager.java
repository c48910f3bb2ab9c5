/*
 * ViewPager that reapplies the requested page on every layout until something clears pendingItem.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that remembers the page last asked for until it is selected: pendingItem is set by
 * setCurrentItem and cleared by the page-change listener. A request made before the pager was
 * laid out is applied at layout.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * Boxed so that null can mean no request is pending.
     */
    Integer pendingItem;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        pendingItem = item;
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layout runs first so the pager has its size before the jump.
        super.onLayout(changed, l, t, r, b);
        // Compared as ints after unboxing. The jump happens at once without smooth scrolling, and
        // pendingItem stays set afterwards.
        if (pendingItem != null && pendingItem != getCurrentItem()) {
            super.setCurrentItem(pendingItem, false);
        }
    }
}
