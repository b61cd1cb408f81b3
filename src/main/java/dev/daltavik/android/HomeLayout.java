/*
 * Builds the home screen's device cards and the scrolling container they sit in, in one of three
 * layouts picked by mode. container is called first on the column and returns the view that add
 * then fills: a GridLayout for GRID, otherwise a width-capped vertical LinearLayout. add wraps
 * each existing tile FrameLayout in an Item card that carries the tile's MainActivity.TileInfo as
 * its tag. It also stores the card's subtitle in info.sub, so caption can rewrite it whenever the
 * text of info.st changes. columns reads the grid's current column count back out of the column
 * that container filled.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * How the home screen lays out its device cards: a column of cards, a grid of tiles, or a compact list.
 */
final class HomeLayout {

    /**
     * Mode values; mode clamps any stored value outside 0..2 to the nearest of them, and add and
     * container compare against these constants directly.
     */
    static final int ROW = 0;
    static final int GRID = 1;
    static final int LIST = 2;

    private HomeLayout() {
    }

    /** The pressable card every device tile lives in. */
    public static final class Item extends LinearLayout {

        public Item(Context context) {
            super(context);
        }

        /** The card takes every touch of its children, so a press anywhere on it reaches the card itself. */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning true sends every touch to the card's own handling, so the wrapped tile
            // never sees touches itself; add therefore forwards click and long click to the tile
            // by hand.
            return true;
        }
    }

    /** How many columns the grid has now. */
    public static int columns(LinearLayout column) {
        // Follows the shape that container builds: the column, then its first child ScrollView,
        // then that scroll's GridLayout. For ROW and LIST the scroll holds a LinearLayout instead,
        // and a null or empty column has no scroll, so each of those cases yields 1.
        if (column == null || column.getChildCount() == 0) return 1;
        View first = column.getChildAt(0);
        if (!(first instanceof ScrollView)) return 1;
        View inside = ((ScrollView) first).getChildAt(0);
        if (!(inside instanceof GridLayout)) return 1;
        // This is whatever the layout listener in container last set, which is 2 before the first
        // layout pass.
        return ((GridLayout) inside).getColumnCount();
    }

    /** Builds the line under a card's name: the firmware version and the current status. */
    public static void caption(MainActivity.TileInfo info) {
        if (info.sub == null) return; // only cards built by add have a caption line

        StringBuilder line = new StringBuilder();

        // Example: version 1.2 and a running job whose workLine is Updating give 1.2 · Updating;
        // with no version the line is just Updating, and with neither the line is hidden.
        if (info.version != null && !info.version.isEmpty()) line.append(info.version);

        // While a job runs its own line is shown; otherwise the status text without its leading bullet.
        String work = info.work ? info.workLine : null;
        if (work == null) {
            work = info.st.getText().toString().replaceFirst("^[\\u25CF\\u2022\\s]+", "").trim();
        }

        // When no job runs and bit 4 of MainActivity.kindOf for info.st is set, the status part is
        // dropped and only the version remains.
        boolean inRnFlow = !info.work && (MainActivity.kindOf(info.st) & 4) != 0;
        if (!work.isEmpty() && !inRnFlow) {
            if (line.length() > 0) line.append(" · ");
            line.append(work);
        }

        info.sub.setText(line);
        // An empty caption is GONE rather than INVISIBLE, so the card takes no height for it.
        info.sub.setVisibility(line.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** The layout picked in the settings, clamped to a known one. */
    public static int mode(Context context) {
        // Example: a stored 5 becomes LIST and a stored -1 becomes ROW, so callers need only
        // compare against the three constants.
        int chosen = Prefs.homeLayout(context);
        return Math.max(ROW, Math.min(LIST, chosen));
    }

    /** Wraps a device tile in a card with its name and caption and adds it to the container. */
    public static void add(MainActivity activity, ViewGroup parent, int mode, FrameLayout tile) {
        // The tile must already carry its TileInfo as its tag; any other tag makes this cast
        // throw.
        MainActivity.TileInfo info = (MainActivity.TileInfo) tile.getTag();
        boolean compactRow = mode == LIST;

        Item item = new Item(activity);
        item.setOrientation(compactRow ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        item.setTag(info);
        item.setFocusable(true);
        item.setClickable(true);
        item.setLongClickable(true);
        // The card, not the tile, is the focusable, clickable and accessible element, and its
        // description is the device name.
        item.setContentDescription(info.name);
        item.setForeground(activity.ring(18, true));
        if (compactRow) {
            item.setBackground(Ui.round(Ui.col(activity, R.color.bn_card), Ui.dp(activity, 18f), 0, 0));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(Ui.dp(activity, 8f), Ui.dp(activity, 8f), Ui.dp(activity, 12f), Ui.dp(activity, 8f));
        } else {
            item.setPadding(0, 0, 0, Ui.dp(activity, 6f));
        }
        // The card forwards presses to the tile it wraps.
        item.setOnClickListener(v -> tile.performClick());
        item.setOnLongClickListener(v -> tile.performLongClick());
        // On finger-down the card is selected before any click fires; returning false leaves the
        // event to the card's normal click and long-click handling.
        item.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activity.selectTile(item, false);
            }
            return false;
        });

        // The tile's own ring, focus and accessibility are switched off so they don't duplicate
        // the card's ring and description.
        tile.setForeground(null);
        tile.setFocusable(false);
        tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // LIST rows show the tile as a 56dp icon after shrinking its overlays. Other modes stretch
        // it across the card at 140dp, a height that container's grid listener later resets to the
        // square side.
        if (compactRow) {
            compact(activity, info);
            item.addView(tile, new LinearLayout.LayoutParams(Ui.dp(activity, 56f), Ui.dp(activity, 56f)));
        } else {
            item.addView(tile, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 140f)));
        }

        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        TextView title = Ui.text(activity, info.name, compactRow ? 16f : 14f, R.color.bn_text, 700);
        title.setMaxLines(compactRow ? 1 : 2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        TextView subtitle = Ui.text(activity, "", 12f, R.color.bn_text_2, 500);
        subtitle.setMaxLines(compactRow ? 2 : 1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        if (!compactRow) {
            title.setGravity(Gravity.CENTER);
            subtitle.setGravity(Gravity.CENTER);
            words.setPadding(Ui.dp(activity, 4f), Ui.dp(activity, 6f), Ui.dp(activity, 4f), 0);
        }
        words.addView(title, new LinearLayout.LayoutParams(-1, -2));
        words.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        // In a row the text block takes zero width and weight 1, so it fills whatever the icon and
        // its margin leave; otherwise it spans the card below the tile.
        LinearLayout.LayoutParams wordsParams = compactRow
                ? new LinearLayout.LayoutParams(0, -2, 1f)
                : new LinearLayout.LayoutParams(-1, -2);
        if (compactRow) {
            wordsParams.setMarginStart(Ui.dp(activity, 14f));
        }
        item.addView(words, wordsParams);

        // info.sub must be set before caption runs, since caption returns early while it is null.
        info.sub = subtitle;
        // Rebuild the caption whenever the status text changes.
        info.st.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Posting defers the rebuild until the text change has finished, and runs it on
                // the card's UI thread.
                item.post(() -> caption(info));
            }
        });
        caption(info);

        // A GridLayout parent gets default grid params, whose width and margins container's layout
        // listener sets later.
        if (parent instanceof GridLayout) {
            parent.addView(item, new GridLayout.LayoutParams());
        } else {
            parent.addView(item, new LinearLayout.LayoutParams(-1, -2));
        }
        // In a list the first card sits flush at the top and each later card gets 8dp above it;
        // the cast relies on the parent being the LinearLayout that container returns for LIST.
        if (compactRow) {
            ((LinearLayout.LayoutParams) item.getLayoutParams()).topMargin =
                    parent.getChildCount() > 1 ? Ui.dp(activity, 8f) : 0;
        }
    }

    /** Shrinks a tile's overlays to fit the small icon of a list row. */
    private static void compact(MainActivity activity, MainActivity.TileInfo info) {
        // info.ot and info.pb are detached only while info.ov is their parent, so running this
        // again on a compacted tile leaves them alone.
        if (info.ot.getParent() == info.ov) {
            ((ViewGroup) info.ov).removeView(info.ot);
        }
        if (info.pb.getParent() == info.ov) {
            ((ViewGroup) info.ov).removeView(info.pb);
        }
        // The ring drops to 34dp and the badge to 22dp with 2dp margins and padding, sized for the
        // 56dp icon that add gives a LIST row.
        ViewGroup.LayoutParams ringParams = info.ring.getLayoutParams();
        ringParams.width = ringParams.height = Ui.dp(activity, 34f);
        info.ring.setLayoutParams(ringParams);
        ViewGroup.MarginLayoutParams badgeParams = (ViewGroup.MarginLayoutParams) info.badge.getLayoutParams();
        badgeParams.width = badgeParams.height = Ui.dp(activity, 22f);
        badgeParams.setMargins(0, Ui.dp(activity, 2f), Ui.dp(activity, 2f), 0);
        info.badge.setLayoutParams(badgeParams);
        info.badge.setPadding(Ui.dp(activity, 2f), Ui.dp(activity, 2f), Ui.dp(activity, 2f),
                Ui.dp(activity, 2f));
    }

    /** The scroll area every layout shares; returns the view the cards are added to. */
    public static ViewGroup container(MainActivity activity, LinearLayout column, int mode) {
        // Resets the column so the scroll view starts at its top edge with no inset.
        column.setGravity(Gravity.TOP);
        column.setPadding(0, 0, 0, 0);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        // There is no scrollbar, so a fading edge hints that there is more.
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(Ui.dp(activity, 32f));
        // Height 0 with weight 1 makes the scroll fill whatever height the column has left.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        int gridGap = Ui.dp(activity, 12f);
        // Bottom padding leaves 90dp of empty scroll space after the last card.
        int bottomSpace = Ui.dp(activity, 90f);

        if (mode == GRID) {
            GridLayout grid = new GridLayout(activity);
            // Two columns until the first layout pass recomputes the count from the real width.
            grid.setColumnCount(2);
            grid.setClipChildren(false);
            grid.setPadding(Ui.dp(activity, 8f), Ui.dp(activity, 4f), Ui.dp(activity, 8f), bottomSpace);
            scroll.addView(grid, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            // Square tiles, as many columns as the width allows (at least two), each at most 190dp wide.
            scroll.addOnLayoutChangeListener((v, l2, t2, r2, b2, ol, ot, orr, ob) -> {
                int available = (r2 - l2) - grid.getPaddingLeft() - grid.getPaddingRight();
                // Example, in dp: 336 available with a 12 gap gives (336+12)/(150+12) = 2 columns,
                // each min(190, (336-24)/2) = 156 wide; 700 available gives 712/162 = 4 columns,
                // each min(190, 652/4) = 163 wide.
                int columns = Math.max(2, (available + gridGap) / (Ui.dp(activity, 150f) + gridGap));
                int side = Math.min(Ui.dp(activity, 190f), (available - gridGap * columns) / columns);
                if (grid.getColumnCount() != columns) grid.setColumnCount(columns);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View child = grid.getChildAt(i);
                    GridLayout.LayoutParams lp = (GridLayout.LayoutParams) child.getLayoutParams();
                    // Cards whose width and tile height already equal side are skipped, so
                    // repeated layout passes don't re-apply unchanged sizes and request yet
                    // another layout.
                    if (lp.width == side && ((ViewGroup) child).getChildAt(0).getLayoutParams().height == side) {
                        continue;
                    }
                    lp.width = side;
                    // Half a gap on every side makes a full gap between neighbouring cards, which
                    // is the gap per column that the side calculation subtracts.
                    lp.setMargins(gridGap / 2, gridGap / 2, gridGap / 2, gridGap / 2);
                    child.setLayoutParams(lp);
                    // the tile inside the card stays square
                    ViewGroup.LayoutParams inner = ((ViewGroup) child).getChildAt(0).getLayoutParams();
                    // getChildAt(0) is the tile, because add puts it into the card before the text
                    // block.
                    inner.height = side;
                    ((ViewGroup) child).getChildAt(0).setLayoutParams(inner);
                }
            });
            return grid;
        }

        // On wide screens the column stays centred and at most 640dp wide.
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setClipChildren(false);
        int sidePad = Ui.dp(activity, 12f);
        inner.setPadding(sidePad, Ui.dp(activity, 4f), sidePad, bottomSpace);
        FrameLayout.LayoutParams width = new FrameLayout.LayoutParams(-1, -2,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        scroll.addView(inner, width);
        scroll.addOnLayoutChangeListener((v, l2, t2, r2, b2, ol, ot, orr, ob) -> {
            // Example: a 400dp scroll keeps the column at 400dp, while a 900dp one caps it at
            // 640dp, centred by the FrameLayout gravity. Only a changed width is applied, so
            // repeated passes leave it alone.
            int wanted = Math.min(r2 - l2, Ui.dp(activity, 640f));
            if (width.width != wanted) {
                width.width = wanted;
                inner.setLayoutParams(width);
            }
        });
        return inner;
    }

    /** A tap on a list row opens its tile (Ondevice$$ExternalSyntheticLambda0 id 2). */
    static void clickTile(FrameLayout tile, View v) {
        tile.performClick();
    }
}
