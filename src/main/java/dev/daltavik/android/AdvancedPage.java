/*
 * Builds the advanced-switch page: a header with a Reset all pill, a search field, Experimental
 * and Developer toggles, and a list that is rebuilt from scratch on every change. Every trigger
 * (typing, either toggle, an area heading, a reset) runs one shared refresh Runnable, which calls
 * applySearch to choose between search hits, the grouped developer areas and the common list. Each
 * row is drawn either as a card of chips or as a tappable line that opens an edit sheet. Both
 * kinds write through AdvancedSettings, where a null key is the Settings-wide level and a non-null
 * key one game's level. The toggles and the set of open areas are static, so they carry over from
 * one build of the page to the next.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.AdvancedTable.Row;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The environment switches, rendered from AdvancedTable. */
final class AdvancedPage {

    /**
     * Static, so it survives rebuilding the page. It decides whether the list shows areas or the
     * common view, and whether search covers every row.
     */
    private static boolean developer = false;
    /**
     * Only the common view reads this. Search hits and the developer areas do not check it.
     */
    private static boolean experimental = false;
    /** Areas expanded in the developer view. */
    private static final Set<String> open = new HashSet<>();

    private AdvancedPage() {}

    public static void show(MainActivity context, String key, String label, Runnable back) {
        context.openAdvanced(key, label);
    }

    /**
     * Fills page once; after that, only list is rebuilt, and the header, search field and toggles
     * stay in place.
     */
    public static void build(MainActivity ctx, LinearLayout page, String key, String label,
                             Runnable back) {
        // Read once per build. Refreshes reuse this list and only re-read each row's stored value
        // when that row is drawn.
        List<Row> rows = AdvancedSettings.table(ctx);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        // A one-element holder, since lambdas may only capture effectively final locals. The reset
        // pill and area headings capture the array before refresh[0] is assigned further down.
        Runnable[] refresh = new Runnable[1];

        // Passes the array rather than refresh[0], which is still null at this point.
        TextView resetAll = pill(ctx, "Reset all",
            (view) -> confirmResetAll(ctx, key, label, refresh, view));
        page.addView(Ui.header(ctx, Ui.back(ctx, (view) -> back.run()),
            "Advanced", label, resetAll));
        Ui.add(page, Ui.small(ctx,
            key == null
                ? "Every switch starts at Auto: nothing is written and the app decides. A change applies at the next start; a line in env.txt or Extra environment wins."
                : "For " + label + " only; these win over Settings > Advanced. Auto writes nothing. A change applies at the next start."), 6);

        EditText search = new EditText(ctx);
        search.setHint("Search a name, a symptom or DM_...");
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Ui.add(page, search, 8);

        // Both toggles share one horizontal line.
        LinearLayout toggles = new LinearLayout(ctx);
        toggles.setOrientation(LinearLayout.HORIZONTAL);
        Switch expToggle = new Switch(ctx);
        Switch devToggle = new Switch(ctx);
        // Trailing spaces keep the two switches apart.
        expToggle.setText("Experimental  ");
        devToggle.setText("Developer  ");
        expToggle.setChecked(experimental);
        devToggle.setChecked(developer);
        toggles.addView(expToggle, Ui.wrap());
        toggles.addView(devToggle, Ui.wrap());
        Ui.add(page, toggles, 4);
        Ui.add(page, list, 4);

        // Assigned only after search, the toggles and list all exist, since applySearch reads
        // them.
        refresh[0] = () -> applySearch(list, search, rows, key, ctx, refresh);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit rebuilds the whole list, so results follow each keystroke.
            public void afterTextChanged(Editable s) { refresh[0].run(); }
        });
        expToggle.setOnCheckedChangeListener((button, checked) -> {
            experimental = checked;
            refresh[0].run();
        });
        devToggle.setOnCheckedChangeListener((button, checked) -> {
            developer = checked;
            refresh[0].run();
        });
        // First fill; until this runs, list is empty.
        refresh[0].run();
    }

    private static void applySearch(LinearLayout list, EditText search, List<Row> rows, String key,
                                    MainActivity ctx, Runnable[] refresh) {
        // Cleared first, because every path below appends views to list.
        list.removeAllViews();
        // Trimmed, so a query of only spaces counts as empty and falls through to the browsing
        // views.
        String query = search.getText().toString().trim();
        if (!query.isEmpty()) {
            // The developer flag widens the search to every row. The experimental toggle plays no
            // part here.
            List<Row> hits = AdvancedTable.visible(rows, key, developer, query);
            if (hits.isEmpty()) {
                list.addView(note(ctx, "Nothing matches"
                    + (developer ? "." : ". Turn on Developer to search every switch.")));
            }
            for (Row row : hits) {
                list.addView(row(ctx, row, key));
            }
            return;
        }
        // With no query, Developer shows every row grouped by area; otherwise only the editable
        // friendly and advanced rows are shown.
        if (developer) {
            areas(ctx, list, rows, key, refresh[0]);
        } else {
            common(ctx, list, rows, key);
        }
    }

    /** The default view: the editable friendly rows, then the advanced ones. */
    private static void common(MainActivity ctx, LinearLayout list, List<Row> rows, String key) {
        // Counts the rows added so an empty result can say why.
        int shown = 0;
        // The outer loop fixes the order: all friendly rows, then all advanced ones. Rows of other
        // tiers are never listed here.
        for (String tier : new String[]{"friendly", "advanced"}) {
            for (Row row : AdvancedTable.visible(rows, key, false, "")) {
                if (!row.editable() || !row.tier.equals(tier)) {
                    continue;
                }
                // Experimental rows appear only when the Experimental toggle is on.
                if (row.experimental() && !experimental) {
                    continue;
                }
                list.addView(row(ctx, row, key));
                shown++;
            }
        }
        // For example, with Experimental off and every editable row experimental, the note ends
        // with a hint to turn it on.
        if (shown == 0) {
            list.addView(note(ctx, "Nothing to set here"
                + (experimental ? "." : ". Experimental shows the rest.")));
        }
        list.addView(note(ctx, "Search finds more switches."));
    }

    /** The developer view: every row, grouped by area, each area collapsible. */
    private static void areas(MainActivity ctx, LinearLayout list, List<Row> rows, String key,
                              Runnable refresh) {
        // Areas follow the order of AdvancedTable.AREAS, and an area with no visible rows gets no
        // heading.
        for (String area : AdvancedTable.AREAS) {
            List<Row> inside = new ArrayList<>();
            for (Row row : AdvancedTable.visible(rows, key, true, "")) {
                if (row.area.equals(area)) {
                    inside.add(row);
                }
            }
            if (inside.isEmpty()) {
                continue;
            }
            // Expansion is kept in the static open set, so it lasts across refreshes and rebuilds.
            boolean expanded = open.contains(area);
            View heading = Ui.section(ctx,
                (expanded ? "\u25be " : "\u25b8 ") + area + " (" + inside.size() + ")");
            heading.setOnClickListener((view) -> {
                // Toggles membership: remove returns false when the area was absent, and then it
                // is added.
                if (!open.remove(area)) {
                    open.add(area);
                }
                // Rebuilds the whole list, so both the arrow and the rows underneath update.
                refresh.run();
            });
            list.addView(heading);
            if (!expanded) {
                continue;
            }
            // Within an area, rows go in tier order. A row whose tier is none of these three is
            // counted in the heading but not drawn.
            for (String tier : new String[]{"friendly", "advanced", "developer"}) {
                for (Row row : inside) {
                    if (row.tier.equals(tier)) {
                        list.addView(row(ctx, row, key));
                    }
                }
            }
        }
    }

    /** A row with chips when its values fit, else a row to tap. */
    private static View row(MainActivity ctx, Row row, String key) {
        // A null result means the row cannot be shown as chips, so it becomes a tappable line
        // instead.
        List<String[]> chips = chipsOf(row);
        if (chips == null) {
            return tapRow(ctx, row, key);
        }
        // On a game's page, the Settings-wide value is shown as context. At the Settings level
        // there is nothing above to show.
        String own = key != null ? AdvancedSettings.own(ctx, row.name, null) : null;
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, Ui.dp(ctx, 12), 0, Ui.dp(ctx, 6));

        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(ctx, row.title(), 16, R.color.bn_text, 700),
            Ui.wrap());
        if (row.experimental()) {
            ViewGroup.MarginLayoutParams margin = Ui.wrap();
            margin.setMarginStart(Ui.dp(ctx, 8));
            head.addView(Ui.tag(ctx, "Experimental", true), margin);
        }
        card.addView(head, Ui.fill());

        if (!row.tryIf.isEmpty()) {
            card.addView(Ui.small(ctx, "Try this if " + row.tryIf + "."),
                Ui.fill());
        }
        card.addView(Ui.small(ctx, "Auto: " + row.deflt
            + (own != null ? ". Settings: " + row.optionLabel(own) + "." : ".")),
            Ui.fill());
        if (row.experimental() && !row.warn.isEmpty()) {
            TextView warning = Ui.small(ctx, row.warn);
            warning.setTextColor(Ui.col(ctx, R.color.bn_danger));
            card.addView(warning, Ui.fill());
        }

        Flow chipRow = new Flow(ctx, Ui.dp(ctx, 8));
        LinearLayout.LayoutParams gap = Ui.fill();
        gap.topMargin = Ui.dp(ctx, 8);
        card.addView(chipRow, gap);
        // Each chip's listener captures this array while it is still being filled. It is complete
        // before any tap can happen.
        TextView[] buttons = new TextView[chips.size()];
        for (int i = 0; i < chips.size(); i++) {
            // The Auto chip carries an empty value, which applyChip turns into a cleared setting.
            String value = chips.get(i)[1];
            TextView chip = Ui.text(ctx, chips.get(i)[0], 14, R.color.bn_text, 600);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 10), Ui.dp(ctx, 16), Ui.dp(ctx, 10));
            chip.setFocusable(true);
            chip.setOnClickListener(view -> applyChip(ctx, row, key, value, buttons, chips, view));
            chipRow.addView(chip);
            buttons[i] = chip;
        }
        // Highlights the chip matching the value stored at this page's level.
        style(ctx, buttons, chips, AdvancedSettings.own(ctx, row.name, key));
        return card;
    }

    private static TextView note(android.content.Context ctx, String text) {
        TextView line = Ui.small(ctx, text);
        line.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 4));
        return line;
    }

    private static View tapRow(MainActivity ctx, Row row, String key) {
        // The value at this page's level. global is looked up only on a game's page.
        String own = AdvancedSettings.own(ctx, row.name, key);
        String global = key != null ? AdvancedSettings.own(ctx, row.name, null) : null;
        Ui.Setting line = new Ui.Setting(ctx,
            row.developer() ? "\uD83D\uDEE0" : "\u2699",
            row.developer() ? row.name : row.title(), null);
        // Shown in order of precedence: this level's value, then the Settings value marked as
        // inherited, then Auto with its default. Example: a game with nothing set and Settings
        // holding "2" shows the label for "2" followed by " (from Settings)".
        String value = own != null ? row.optionLabel(own)
            : global != null ? row.optionLabel(global) + " (from Settings)"
            : "Auto" + (row.deflt.isEmpty() ? "" : ": " + row.deflt);
        // Rows that have their own control elsewhere are not edited here; tapping explains where
        // to set them.
        if (row.owned()) {
            line.value("Set in " + row.owner + ".");
            line.view.setOnClickListener((view) -> showOwnedInfo(ctx, row, view));
        } else {
            line.value(value).chevron(ctx);
            line.view.setOnClickListener((view) -> edit(ctx, row, key, line));
        }
        // Developer rows explain their meaning. Other rows show the try-this hint, unless owned or
        // the hint is empty.
        line.note(row.developer() ? AdvancedSettings.meaning(ctx, row.name)
            : !row.tryIf.isEmpty() && !row.owned() ? "Try this if " + row.tryIf + "." : null);
        line.note.setMaxLines(8);
        line.value.setMaxLines(6);
        if (row.experimental()) {
            line.badge("Experimental");
        }
        if (own != null) {
            line.tag(ctx, "Changed", false);
        }
        return line.view;
    }

    /** The chips a row can be, or null when it needs a place to type. Auto always
     *  comes first. */
    private static List<String[]> chipsOf(Row row) {
        // Owned and developer rows always take the typed or info path, never chips.
        if (row.owned() || row.developer()) {
            return null;
        }
        List<String[]> chips = new ArrayList<>();
        // Auto always comes first with an empty value, so index 0 stands for "nothing written".
        chips.add(new String[]{"Auto", ""});
        // For number rows, chips come from the presets with the unit appended. For example, preset
        // "4" with unit "x" gives the label "4 x" and the value "4".
        if (row.type.equals("number")) {
            for (String preset : row.presets()) {
                chips.add(new String[]{row.unit().isEmpty() ? preset : preset + " " + row.unit(),
                    preset});
            }
        } else {
            chips.addAll(row.options());
        }
        // Two to six chips; anything else gets a field to type in.
        return chips.size() > 1 && chips.size() <= 6 ? chips : null;
    }

    private static void style(android.content.Context ctx, TextView[] chips, List<String[]> opts,
                              String current) {
        // Starts at Auto. The loop skips index 0, so the empty Auto value is never compared. A
        // null or unmatched current leaves Auto highlighted, and on duplicate values the last
        // match wins.
        int picked = 0;
        for (int i = 1; i < opts.size(); ++i) {
            if (opts.get(i)[1].equals(current)) {
                picked = i;
            }
        }
        for (int i = 0; i < chips.length; ++i) {
            // Exactly one chip is drawn in the highlight colors; the rest use the tint.
            boolean on = i == picked;
            chips[i].setBackground(Ui.ripple(ctx,
                Ui.round(Ui.col(ctx, on ? R.color.bn_banana : R.color.bn_tint),
                    Ui.dp(ctx, 12), 0, 0)));
            chips[i].setTextColor(
                Ui.col(ctx, on ? R.color.bn_on_banana : R.color.bn_text));
        }
    }

    private static void applyChip(MainActivity ctx, Row row, String key, String value,
                                  TextView[] chips, List<String[]> opts, View v) {
        // The Auto chip's empty value clears the setting instead of storing an empty string.
        AdvancedSettings.set(ctx, row.name, key, value.isEmpty() ? null : value);
        // The highlight is re-read from storage, so it shows what was actually saved rather than
        // what was tapped.
        style(ctx, chips, opts, AdvancedSettings.own(ctx, row.name, key));
    }

    /** A row's tap, which opens its editor (SidePanelClick id 1). */
    static void onRowClick(MainActivity ctx, Row row, String key, Ui.Setting line, View view) {
        edit(ctx, row, key, line);
    }

    /** The Reset all pill (SidePanelClick id 2): key, then the page's label. */
    static void onResetAllClick(MainActivity ctx, String key, String label, Runnable[] refresh, View view) {
        confirmResetAll(ctx, key, label, refresh, view);
    }

    private static void showOwnedInfo(MainActivity ctx, Row row, View view) {
        new PadFocus.Builder(ctx)
            .setTitle(row.title())
            .setMessage("This one has its own control: " + row.owner + ".")
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * The warning names the scope: every game at the Settings level, or one game on its page.
     */
    private static void confirmResetAll(MainActivity ctx, String key, String label,
                                        Runnable[] refresh, View view) {
        // Behind a confirm, since it clears every row that was set.
        Ui.confirmDanger(ctx, "Reset all",
            key == null
                ? "Every row you set under Advanced goes back to Auto, for every game."
                : "Every row you set for " + label + " goes back to Auto.",
            "Reset all", () -> resetAllAndRefresh(ctx, key, refresh));
    }

    private static void resetAllAndRefresh(MainActivity ctx, String key, Runnable[] refresh) {
        // The reset must happen before the refresh, because the rebuild reads the stored values.
        AdvancedSettings.resetAll(ctx, key);
        refresh[0].run();
    }

    private static void edit(MainActivity ctx, Row row, String key, Ui.Setting line) {
        String current = AdvancedSettings.own(ctx, row.name, key);
        EditText input = new EditText(ctx);
        input.setSingleLine(true);
        // May be null; the hint then describes the raw value after the name instead of a numeric
        // range.
        double[] range = row.range();
        // A number gets the number pad.
        input.setInputType(row.type.equals("number") ? InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The field is prefilled only with this level's value, not with the inherited one.
        if (current != null) {
            input.setText(current);
        }
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        Ui.add(body, Ui.small(ctx,
            (row.type.equals("number") && range != null
                ? "A number from " + trim(range[0]) + " to " + trim(range[1])
                + (row.unit().isEmpty() ? "" : " " + row.unit()) + ". "
                : "The value after " + row.name + "=. ")
            + "Empty or Auto writes nothing."
            + (row.experimental() ? "\n" + row.warn : "")), 4);
        Ui.add(body, input, 8);
        // Updates only this line's value and Changed tag, not the whole list.
        Runnable refreshRow = () -> refreshLine(ctx, row, key, line);
        // A developer sees the raw switch name, everyone else the title.
        Ui.sheet(ctx, row.developer() ? row.name : row.title(), body)
            .setPositiveButton("Save", (view, index) -> {
                String value = input.getText().toString().trim();
                // An empty entry clears the setting, the same as the Auto button.
                if (value.isEmpty()) {
                    AdvancedSettings.set(ctx, row.name, key, null);
                } else if (row.accepts(value)) {
                    AdvancedSettings.set(ctx, row.name, key, value);
                } else {
                    Toast.makeText(ctx, "Not a value this row takes", Toast.LENGTH_SHORT).show();
                }
                refreshRow.run();
            })
            .setNeutralButton("Auto", (view, index) -> {
                AdvancedSettings.set(ctx, row.name, key, null);
                refreshRow.run();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static String trim(double value) {
        // Whole numbers print without a fraction, so 5.0 gives "5" while 2.5 stays "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Lays chips out left to right, wrapping to a new line when one is full. */
    public static final class Flow extends ViewGroup {
        /**
         * Pixel spacing used both between chips on a line and between lines.
         */
        private final int gap;

        public Flow(android.content.Context ctx, int gap) {
            super(ctx);
            this.gap = gap;
        }

        /**
         * Children may be up to the full width, with an unspecified height. A child wraps only
         * when it is not first on its line, so a chip wider than the row still sits alone on one
         * line. Example: with width 300, gap 8 and three chips 120 wide, x goes 128, then 256; the
         * third chip would end at 376, so it starts a new line.
         */
        @Override public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int x = 0;
            int y = 0;
            int line = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                // The gap is added after every child, so the next overflow check counts the space
                // in front of that child.
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
            // The height spec is ignored: the height is the wrapped lines plus the tallest child
            // on the last line.
            setMeasuredDimension(width, y + line);
        }

        /**
         * Repeats the exact walk of onMeasure with the measured sizes, so the lines break in the
         * same places measuring assumed.
         */
        @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int x = 0;
            int y = 0;
            int line = 0;
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
        }
    }

    /** A rounded, tappable label button. */
    private static TextView pill(android.content.Context ctx, String text,
                                 android.view.View.OnClickListener tap) {
        TextView label = Ui.text(ctx, text, 14, R.color.bn_text, 700);
        label.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        // The very large corner radius clamps to half the height, which gives fully rounded ends.
        label.setBackground(Ui.ripple(ctx,
            Ui.round(Ui.col(ctx, R.color.bn_tint), Ui.dp(ctx, 999), 0, 0)));
        label.setOnClickListener(tap);
        label.setFocusable(true);
        return label;
    }

    /** Refreshes one line of the list: its value and its Changed tag. */
    static void refreshLine(Context ctx, Row row, String key, Ui.Setting line) {
        String saved = AdvancedSettings.own(ctx, row.name, key);
        String global = key != null ? AdvancedSettings.own(ctx, row.name, null) : null;
        line.value(saved != null ? row.optionLabel(saved)
            : global != null ? row.optionLabel(global) + " (from Settings)"
            : "Auto" + (row.deflt.isEmpty() ? "" : ": " + row.deflt));
        // Passes "Changed" when a value is saved at this level, otherwise null.
        line.tag(ctx, saved != null ? "Changed" : null, false);
    }

    /** The Save button of a line's sheet: stores the typed value, or clears it when empty. */
    static void saveTypedValue(EditText input, MainActivity ctx, Row row, String key,
            Lsfg$$ExternalSyntheticLambda0 refreshRow, android.content.DialogInterface view, int index) {
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            AdvancedSettings.set(ctx, row.name, key, null);
        } else if (row.accepts(value)) {
            AdvancedSettings.set(ctx, row.name, key, value);
        } else {
            Toast.makeText(ctx, "Not a value this row takes", Toast.LENGTH_SHORT).show();
        }
        refreshRow.run();
    }
}
