/*
 * Lays out children in rows of equal-width tiles, fitting as many columns as the width allows at
 * the minimum tile width. onMeasure works out each child's position into the left and top arrays,
 * and onLayout places the children from those arrays, so layout depends on the measure pass before
 * it. A child tagged with SPAN closes the current row and takes the full width alone.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

// Fixed-width tiles that re-flow. Tag a child "span" to give it the whole row.
final class TileGrid extends ViewGroup {
    static final String SPAN = "span";
    /**
     * Both are converted from dp once, in the constructor.
     */
    private final int minTile, gap;
    /**
     * Positions per child index, filled by onMeasure and read by onLayout. Entries for GONE
     * children are left as they were.
     */
    private int[] left = new int[0], top = new int[0];

    public TileGrid(final Context context, final int minWidthDp, final int gapDp) {
        super(context);
        minTile = Ui.dp(context, minWidthDp);
        gap = Ui.dp(context, gapDp);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The +gap accounts for there being one gap fewer than tiles. For example, width 1000, min 300
     * and gap 20 give 1020 / 320 = 3 columns, and never fewer than 1.
     */
    public static int columns(final int width, final int min, final int gap) {
        return Math.max(1, (width + gap) / (min + gap));
    }

    @Override
    public void onMeasure(final int widthSpec, final int heightSpec) {
        final int width = MeasureSpec.getSize(widthSpec);
        final int n = columns(width, minTile, gap);
        // The leftover width is shared out among the tiles. With the numbers above, (1000 - 40) /
        // 3 = 320.
        final int tile = (width - gap * (n - 1)) / n;

        // The arrays are reallocated only when the child count changes.
        if (left.length != getChildCount()) {
            left = new int[getChildCount()];
            top = new int[getChildCount()];
        }

        // y is the top of the current row, row is its height so far, col is the next column, and
        // rowStart is the first child index of the row.
        int y = 0, row = 0, col = 0, rowStart = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            final boolean span = SPAN.equals(child.getTag());
            // A span child or a full row starts a new row. A row with no tiles in it is not
            // closed, so no empty gap is added.
            if (span || col == n) {
                if (col > 0) {
                    fixRow(rowStart, i, tile, row);
                    y += row + gap;
                }
                col = 0;
                row = 0;
                rowStart = i;
            }

            if (span) {
                // A span child is measured at full width with its own natural height.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                left[i] = 0;
                top[i] = y;
                y += child.getMeasuredHeight() + gap;
                // The row after a span starts past it, so fixRow never revisits it.
                rowStart = i + 1;
            } else {
                // A row is at least as tall as a tile is wide
                child.measure(MeasureSpec.makeMeasureSpec(tile, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                row = Math.max(row, Math.max(tile, child.getMeasuredHeight()));
                left[i] = col * (tile + gap);
                top[i] = y;
                col++;
            }
        }
        // Closes the last row of tiles, if there is one.
        if (col > 0) {
            fixRow(rowStart, getChildCount(), tile, row);
            y += row + gap;
        }
        // Drops the gap added after the last row. No visible children gives height 0.
        setMeasuredDimension(width, Math.max(0, y - gap));
    }

    // Every tile of a row gets the row's height.
    private void fixRow(final int from, final int to, final int tile, final int height) {
        // A second measure with an exact height makes shorter tiles stretch to fill the row.
        for (int i = from; i < to; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE || SPAN.equals(child.getTag())) continue;
            child.measure(MeasureSpec.makeMeasureSpec(tile, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // The positions are relative to this view, so the l and t arguments are not needed.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.layout(left[i], top[i], left[i] + child.getMeasuredWidth(), top[i] + child.getMeasuredHeight());
        }
    }
}
