/*
 * Connects FixFinder to the app. fixes reads and caches the asset table, find picks a fix for a
 * verdict and marks it offered in Prefs, and add builds a card whose single button writes the
 * setting and then undoes it. state adapts Prefs and AdvancedSettings to FixFinder.State, so the
 * offered flag that find writes is the one pick reads the next time.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Offers a known fix in a failure dialog.
 *
 * <p>A page calls {@link #find} and {@link #add} with what it knows about the
 * title; the page never looks the rule up itself.
 */
final class FixOffer {
    /**
     * Shared by every caller and guarded by the class lock in fixes. Once set it is never
     * reloaded, so an empty table from a failed read stays for the life of the loaded class.
     */
    private static List<FixFinder.Fix> cache;

    private FixOffer() {}

    /** The shipped table, read once. A missing or unreadable file is an empty table. */
    public static synchronized List<FixFinder.Fix> fixes(Context ctx) {
        if (cache == null) {
            try (InputStream in = ctx.getAssets().open(FixFinder.ASSET)) {
                cache = FixFinder.parse(new String(Streams.readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                cache = new ArrayList<>();
            }
        }
        return cache;
    }

    /**
     * The fix to offer for this failure, or null: the advanced table has the
     * row, it is still safe to write, and this game has not been asked before.
     * Records the offer when it returns one - the caller shows it.
     */
    public static FixFinder.Fix find(Context ctx, LogDigest.Verdict v, Map<String, String> cfg) {
        if (v == null) return null;
        // With no title in cfg, pick returns null and nothing is offered.
        String target = cfg.get("title");
        String key = FixFinder.key(v.rule, v.kind);
        FixFinder.Fix fix = FixFinder.pick(fixes(ctx), AdvancedSettings.table(ctx),
                key, target, state(ctx));
        if (fix != null) {
            // Marked before the dialog is shown, so the fix is not offered again even if the
            // caller never shows it.
            Prefs.of(ctx).edit().putBoolean(FixFinder.offeredKey(fix.name, target), true).apply();
        }
        return fix;
    }

    /**
     * Attaches the offer card to a failure dialog, or does nothing: a null fix,
     * a row that is not offered on this build, or a target whose own value was
     * pinned - the table never overrides a choice the user made themselves.
     */
    public static void add(Context ctx, AlertDialog.Builder dlg, FixFinder.Fix fix, Map<String, String> cfg) {
        String target = cfg.get("title");
        AdvancedTable.Row row = fix == null ? null
                : FixFinder.row(AdvancedSettings.table(ctx), fix, target);
        // Repeats the checks from find, because a setting may have been pinned between find and
        // showing the dialog.
        if (row == null || !FixFinder.auto(state(ctx), fix.name, target)) return;
        String scopeId = FixFinder.target(fix, target);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20f);
        inner.setPadding(pad, Ui.dp(ctx, 4f), pad, 0);
        final TextView line = Ui.add(inner, Ui.small(ctx,
                FixFinder.offerText(row, fix)), 0);
        // One-element arrays let the click handler change its state and reach its own button from
        // inside the lambda.
        final Button[] applyBtn = new Button[1];
        final boolean[] applied = {false};
        // The button toggles between applying the fix and undoing it.
        applyBtn[0] = Ui.add(inner, Ui.button(ctx, FixFinder.button(row),
                Ui.Kind.TONAL, v -> {
                    applied[0] = !applied[0];
                    // Undo writes null at the same scope the fix wrote to.
                    AdvancedSettings.set(ctx, fix.name, scopeId, applied[0] ? fix.value : null);
                    line.setText(applied[0] ? FixFinder.doneText(row, fix, cfg.get("name"))
                            : FixFinder.offerText(row, fix));
                    applyBtn[0].setText(applied[0] ? Tx.s(R.string.err_undo) : FixFinder.button(row));
                }), 8);
        dlg.setView(inner);
    }

    /**
     * Reads live values on each call, so its answers follow Prefs and settings that change after
     * it is made.
     */
    private static FixFinder.State state(Context ctx) {
        return new FixFinder.State() {
            @Override
            public boolean offered(String name, String target) {
                return Prefs.of(ctx).getBoolean(FixFinder.offeredKey(name, target), false);
            }

            @Override
            public String own(String name, String target) {
                return AdvancedSettings.own(ctx, name, target);
            }
        };
    }
}
