/*
 * Draws the line_divider drawable under each visible child of a RecyclerView, spanning the list
 * width inside its padding. It runs after the children are drawn, so the divider lies on top of
 * them.
 */
package com.brisatec.todayis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration{
    private Drawable mDivider;
    /**
     * Extra inset on each side of the divider; 0 means it spans the full padded width.
     */
    private int leftRightBlank = 0;

    public SimpleDividerItemDecoration(Context context){
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state){
        int left = parent.getPaddingLeft() + leftRightBlank;
        int right = parent.getWidth() - parent.getPaddingRight() - leftRightBlank;

        int childCount = parent.getChildCount();
        for(int i = 0; i<childCount; i++){
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable: a
            // bottom of 300, a margin of 8 and a height of 2 give 308 to 310.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
