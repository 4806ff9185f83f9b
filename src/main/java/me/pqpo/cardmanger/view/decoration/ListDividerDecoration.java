/*
 * Reserves space below each row in getItemOffsets and paints a line into that space in onDraw.
 * Both use isLast, so the final adapter row gets neither space nor line. Builder collects the
 * colour, side margins and height, with a default height of 1 px, before build.
 */
package me.pqpo.cardmanger.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of the given colour and height below every row but the last, inset by the margins.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Colour 0 is fully transparent, so the line is invisible unless setColor is called.
     */
    private final Paint paint = new Paint();
    private final int marginLeft;
    private final int marginRight;
    private final int height;

    private ListDividerDecoration(Builder builder) {
        paint.setColor(builder.color);
        marginLeft = builder.marginLeft;
        marginRight = builder.marginRight;
        height = builder.height;
    }

    private boolean isLast(View view, RecyclerView parent) {
        // Compares with the adapter's current count, so the list must have an adapter. With an
        // empty adapter, a detached view (position -1) counts as last.
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set: height below each row except the last, none below the
        // last.
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the inner width less the margins. Example: width 1080, no padding,
        // margins 16 and 16 gives a line from 16 to 1064.
        int left = parent.getPaddingLeft() + marginLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - marginRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            // Starts just below the child's bottom margin, filling exactly the strip that
            // getItemOffsets reserved.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }

    public static class Builder {

        private int color;
        private int marginLeft;
        private int marginRight;
        /**
         * Pixels; stays 1 unless setHeight is called.
         */
        private int height = 1;

        /**
         * The context is accepted but not used.
         */
        public Builder(Context context) {
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setMargin(int left, int right) {
            this.marginLeft = left;
            this.marginRight = right;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public ListDividerDecoration build() {
            return new ListDividerDecoration(this);
        }
    }
}
