/*
 * Builds a full-screen release-notes page on top of the activity's content view and removes it
 * again. show lays out a header, a version card, the notes card and a fixed Later/Update bar. fill
 * splits the parsed note blocks into styled text runs and picture placeholders, and each
 * placeholder is swapped in place once ReleaseImages.load reports back. The only shared state is a
 * static weak reference to the page's root: show refuses to open a second page while that root is
 * attached, and back removes it.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The update's release notes as a full page over the activity's content, closed by Back, Later
 * or Update. Blocks come from ReleaseNotes.parse and pictures load through ReleaseImages.
 */
final class ReleasePage {

    private ReleasePage() {}

    /** Largest size, in dp, an image is drawn at. */
    private static final int MAX_W_DP = 360;
    private static final int MAX_H_DP = 280;

    /**
     * Held weakly so a closed page is not kept alive by this static field. It is never reset;
     * callers test whether the view is still attached, so a closed page reads as no page.
     */
    private static WeakReference<View> open = new WeakReference<>(null);

    /** Close the page; true if one was showing (Back then stops there). */
    public static boolean back(Activity activity) {
        View view = open.get();
        // There is nothing to close when no page was made or it was already removed by Later,
        // Update or the back arrow.
        if (view == null || !view.isAttachedToWindow() || !(view.getParent() instanceof ViewGroup)) return false;
        ((ViewGroup) view.getParent()).removeView(view);
        return true;
    }

    /**
     * Consecutive non-picture blocks collect in run, and each picture first flushes run as one
     * text view. For the blocks text, text, image, text, the card gets a two-block text view, a
     * placeholder, then a one-block text view from the final flush.
     */
    private static void fill(Activity activity, LinearLayout card, List<ReleaseNotes.Block> blocks,
            UpdateCheck.Source where) {
        List<ReleaseNotes.Block> run = new ArrayList<>();
        for (ReleaseNotes.Block b : blocks) {
            if (b.kind != ReleaseNotes.Kind.IMAGE) { run.add(b); continue; }
            text(activity, card, run);
            run.clear();
            picture(activity, card, b, where);
        }
        text(activity, card, run);
    }

    /** One decoded picture, scaled so that width and height both stay in bounds. */
    private static ImageView image(Activity activity, ReleaseImages.Pic pic, String alt) {
        float d = activity.getResources().getDisplayMetrics().density;
        // Pixels become dp so they can be compared with the dp bounds. The fitted size is turned
        // back into pixels for the layout params.
        float w = pic.width / d, h = pic.height / d;
        // Fit within both bounds, never scaling up.
        float fit = Math.min(1f, Math.min(Math.min(MAX_W_DP, activity.getResources().getConfiguration().screenWidthDp - 76)
                / w, MAX_H_DP / h));
        ImageView view = new ImageView(activity);
        view.setImageBitmap(pic.bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(alt != null ? alt : Tx.s(R.string.settings_picture_from_the_release_notes));

        // The outline is recomputed from the view's current size, and clipping to it trims the
        // bitmap to rounded corners.
        float radius = Ui.dp(activity, 12);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius); }
        });
        view.setClipToOutline(true);

        // At density 2 with a 1000x600 px picture, w=500 and h=300. On a screen 400 dp wide the
        // width bound is min(360, 324), so fit=min(1, 0.648, 0.933)=0.648 and the view is 648x389
        // px. Math.max keeps each side at least 1 px.
        view.setLayoutParams(new LinearLayout.LayoutParams(Math.max(1, Math.round(w * fit * d)),
                Math.max(1, Math.round(h * fit * d)), 1f));
        return view;
    }

    /** Swap the placeholder for the loaded picture, or for its alt text if it did not load. */
    private static void replaceNote(TextView note, Activity activity, String alt, ReleaseImages.Pic pic) {
        // This runs when the load finishes, so the parent is read now. A placeholder that no
        // longer has a parent is left as it is.
        ViewGroup card = (ViewGroup) note.getParent();
        if (card == null) return;
        // The index and layout params are read before the placeholder is removed, so the
        // replacement lands in the same slot.
        int at = card.indexOfChild(note);
        View view;
        if (pic != null) view = image(activity, pic, alt);
        else if (alt != null) { view = Ui.small(activity, alt); ((TextView) view).setTypeface(((TextView) view).getTypeface(), Typeface.ITALIC); }
        else view = null;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) note.getLayoutParams();
        card.removeViewAt(at);
        if (view == null) return;
        // A picture keeps its own size but takes the placeholder's top margin; a fallback line
        // takes the placeholder's layout whole.
        if (pic != null) { LinearLayout.LayoutParams kept = (LinearLayout.LayoutParams) view.getLayoutParams();
            kept.topMargin = params.topMargin; params = kept; }
        card.addView(view, at, params);
    }

    /** A placeholder for one picture of the notes, replaced once the picture has loaded. */
    private static void picture(Activity activity, LinearLayout card, ReleaseNotes.Block piece,
            UpdateCheck.Source where) {
        // Empty text counts as no alt text. The placeholder then shows the loading label, and a
        // failed load removes it rather than leaving an empty line.
        String alt = piece.text.isEmpty() ? null : piece.text;
        TextView note = Ui.small(activity, alt != null ? alt : Tx.s(R.string.settings_loading_picture));
        note.setGravity(Gravity.CENTER);
        // The minimum height and tinted background keep a visible slot in the card while the
        // picture loads.
        note.setMinHeight(Ui.dp(activity, 96));
        note.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
        note.setBackground(Ui.round(Ui.col(activity, R.color.bn_tint), Ui.dp(activity, 12), 0, 0));
        Ui.add(card, note, 12);

        // The window's width, not the card's.
        int asked = activity.getResources().getDisplayMetrics().widthPixels;

        // A null pic means the picture did not load; replaceNote then falls back to the alt text
        // or removes the placeholder.
        ReleaseImages.load(activity, piece.url, where, asked, pic -> replaceNote(note, activity, alt, pic));
    }

    static void closePage(ViewGroup host, FrameLayout root) {
        host.removeView(root);
    }

    /** A made-up update for previewing the notes page. */
    public static UpdateCheck.Update sample(Activity activity) {
        // Fixed sample data is built through the same types a real check returns, so show can be
        // previewed without a real release.
        UpdateCheck.Source where = UpdateCheck.github("example-dev/BananaNative");
        UpdateCheck.Asset apk = new UpdateCheck.Asset("banana-native-v9.9.9.apk",
                "https://github.com/example-dev/BananaNative/releases/download/v9.9.9/banana-native-v9.9.9.apk",
                118_000_000L, null);
        // The notes cover headings, inline styles, links, a nested list, both numbered-item forms,
        // Markdown and HTML pictures, a picture that does not exist, and one whose alt text says
        // its host is refused. Together these show every placeholder outcome.
        String notes = "## What's new in the sample\n"
                + "\n"
                + "A page for the notes, with **bold**, *italic*, `code` and a "
                + "[link](https://example.org/).\n"
                + "\n"
                + "### Highlights\n"
                + "\n"
                + "- A full page in place of the small dialog\n"
                + "- Pictures from the notes, below their text\n"
                + "  - loaded on their own, never blocking Update\n"
                + "- A bar with Later and Update that stays in reach\n"
                + "\n"
                + "![The first picture](https://raw.githubusercontent.com/github/explore/main/topics/android/android.png)\n"
                + "\n"
                + "1. A numbered item\n"
                + "2) Another one that is long enough to wrap onto a second line so that the page "
                + "shows how a wrapped item looks under its number\n"
                + "\n"
                + "<img src=\"https://raw.githubusercontent.com/github/explore/main/topics/java/java.png\""
                + " alt=\"The second picture (HTML)\">\n"
                + "\n"
                + "![A picture that is not there](https://raw.githubusercontent.com/github/explore/main/does-not-exist.png)\n"
                + "\n"
                + "![Refused host](https://example.org/x.png)\n"
                + "\n"
                + "The end of the sample.";
        UpdateCheck.Release release = new UpdateCheck.Release("v9.9.9", false, true, notes,
                Arrays.asList(apk), where);
        return new UpdateCheck.Update(release, new int[] { 9, 9, 9 }, apk, null);
    }

    public static void show(Activity activity, UpdateCheck.Update update, String installed, Runnable onUpdate) {
        // Only one page can be open at a time: a second call while the first is still attached
        // does nothing.
        if (open.get() != null && open.get().isAttachedToWindow()) return;
        ViewGroup host = activity.findViewById(android.R.id.content);
        if (host == null) return;

        FrameLayout root = new FrameLayout(activity);
        // A clickable root consumes taps on empty parts of the page, so they do not reach the
        // views underneath.
        root.setClickable(true);
        root.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        root.addView(new BananaBackgroundView(activity), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        // The scrolling content takes the space above the button bar.
        FrameLayout contentFrame = new FrameLayout(activity);
        // Height 0 with weight 1 gives this frame all the height the rule and bar leave over.
        page.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout scroll = Ui.page(activity, contentFrame, 640, true);

        // The back arrow, Later and Update all use this. Removing the root detaches it, so the
        // stored reference stops counting as open.
        Runnable close = () -> host.removeView(root);
        scroll.addView(Ui.header(activity, Ui.back(activity, v -> close.run()),
            Tx.s(R.string.settings_update_available),
            Tx.s(R.string.settings_banana_native_version, update.label()), null));

        LinearLayout info = Ui.add(scroll, Ui.card(activity), 8);
        info.addView(Ui.heading(activity, Tx.s(R.string.settings_version_is_available, update.label())));
        // At most one chip is shown, chosen by the release's kind string; any other kind gets
        // none.
        if ("critical".equals(UpdateCheck.kind(update.release))) {
            Ui.add(info, Ui.chip(activity, Tx.s(R.string.settings_update_important)), 6);
        } else if ("preview".equals(UpdateCheck.kind(update.release))) {
            Ui.add(info, Ui.chip(activity, Tx.s(R.string.settings_update_preview)), 6);
        } else if ("hotfix".equals(UpdateCheck.kind(update.release))) {
            Ui.add(info, Ui.chip(activity, Tx.s(R.string.settings_update_hotfix)), 6);
        }
        Ui.add(info, Ui.body(activity, Tx.s(R.string.settings_you_have_install_over, installed)), 4);
        Ui.add(info, Ui.small(activity, Tx.s(R.string.settings_apk_size_from,
                update.apk.name, UpdateCheck.mb(update.apk.size), update.release.source.name)), 8);

        List<ReleaseNotes.Block> blocks = ReleaseNotes.parse(update.release.body);
        Ui.add(scroll, Ui.section(activity, Tx.s(R.string.settings_what_s_new)), 24);
        LinearLayout notes = Ui.add(scroll, Ui.card(activity), 8);
        fill(activity, notes, blocks, update.release.source);
        // The card is empty when parse gave no blocks or every text run styled to nothing.
        if (notes.getChildCount() == 0)
            notes.addView(Ui.small(activity, Tx.s(R.string.settings_this_release_has_no_notes)));

        // A line between the content and the button bar.
        View rule = new View(activity);
        rule.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
        page.addView(rule, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 1)));

        LinearLayout bar = Ui.row(activity);
        bar.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        bar.addView(Ui.button(activity, Tx.s(R.string.settings_later), Ui.Kind.TONAL, v -> close.run()), Ui.weight());
        bar.addView(new View(activity), new LinearLayout.LayoutParams(Ui.dp(activity, 12), 1));
        // The page is closed before onUpdate runs, so the caller's action starts with the page
        // already gone.
        bar.addView(Ui.button(activity, Tx.s(R.string.settings_update), Ui.Kind.PRIMARY, v -> { close.run(); onUpdate.run(); }), Ui.weight());

        // The same band width as the 640 dp content above it, clear of system bars and cutouts.
        bar.setOnApplyWindowInsetsListener((v, windows) -> {
            Insets insets = windows.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            // band centres a 640 dp column, with a floor of 16 dp on screens under 360 dp and 20
            // dp otherwise. At density 2 with 1440 px and no side insets, (1440-1280)/2=80 px
            // beats the 40 px floor. At density 3 with 1080 px, the result is negative, so the 60
            // px floor applies.
            int band = Math.max(Ui.dp(activity, activity.getResources().getConfiguration().screenWidthDp < 360 ? 16 : 20),
                    (width - insets.left - insets.right - Ui.dp(activity, 640)) / 2);
            // Side insets go outside the band and the bottom inset goes below the buttons, so the
            // bar clears navigation bars and cutouts.
            v.setPadding(insets.left + band, Ui.dp(activity, 12), band + insets.right,
                    insets.bottom + Ui.dp(activity, 12));
            return windows;
        });
        page.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        host.addView(root, new FrameLayout.LayoutParams(-1, -1));
        open = new WeakReference<>(root);
        // Requesting insets now makes the bar's listener set its padding for the current window
        // straight away.
        root.requestApplyInsets();
    }

    /** The text blocks between two pictures as one styled text view. */
    private static void text(Activity activity, LinearLayout card, List<ReleaseNotes.Block> blocks) {
        // An empty run, such as two pictures in a row or a picture first or last, adds nothing.
        if (blocks.isEmpty()) return;
        // A copy: the caller clears its list afterwards.
        CharSequence contents = Updater.styled(activity, new ArrayList<>(blocks));
        // Blocks that style to no text do not add an empty view.
        if (contents.length() == 0) return;
        TextView view = Ui.text(activity, contents, 14, R.color.bn_text, 400);
        view.setLineSpacing(Ui.dp(activity, 2), 1f);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // Setting a link movement method makes a TextView focusable. Turning that off afterwards
        // keeps the block out of focus navigation while links still respond to taps.
        view.setFocusable(false);
        Ui.add(card, view, 12);
    }

}
