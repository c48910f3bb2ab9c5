/*
 * Gives every cell the same inset on all four sides, so two neighbouring cells end up one full gap
 * apart.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts an even gap of the given size in pixels between the cells of a grid: half of it on each
 * side of every cell.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfGapPx;

    public SpacingItemDecoration(Context context, float gapPx) {
        // Integer halving: a 16 px gap gives 8 a side, while 15 px gives 7, so neighbours sit 14
        // px apart.
        halfGapPx = (int) (gapPx / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfGapPx, halfGapPx, halfGapPx, halfGapPx);
    }
}
