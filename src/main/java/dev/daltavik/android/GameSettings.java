/*
 * Builds the aspect-ratio picker and its summary label for one game from the aspects its profile
 * offers. Both read the stored choice through Prefs and only honour it while the profile still
 * lists it.
 */
package dev.daltavik.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-game settings menu.
 */
final class GameSettings {

    private GameSettings() {
    }

    public static String TURNIP_SLOW_NOTE() {
        return Tx.s(R.string.game_turnip_slow_note);
    }

    /** The aspect-ratio picker: "as shipped" first, then every aspect the game's profile offers. */
    private static void aspect(MainActivity activity, Game game, Runnable runnable) {
        // Item 0 is the as-shipped default, so list index i appears at item i + 1.
        List<String> list = aspects(Profile.of(game.titleId));
        String[] items = new String[list.size() + 1];
        items[0] = Tx.s(R.string.game_16_9_as_shipped);
        for (int i = 0; i < list.size(); i++) {
            String aspect = list.get(i);
            items[i + 1] = "screen".equals(aspect)
                    ? "Screen shape (the picture fills the window; applies at the next start)"
                    : aspect + (Profile.of(game.titleId).aspectVariant(aspect) != null
                    ? Tx.s(R.string.game_aspect_native_laid_out, aspect) : Tx.s(R.string.game_aspect_3d_follows));
        }
        String current = Prefs.aspect(activity, game.titleId);
        // A stored aspect the profile no longer offers gives indexOf -1, which becomes 0 and
        // checks the default. With list ["21:9", "screen"] and a stored "screen", 1 + 1 = 2 is
        // checked.
        int checked = current == null ? 0 : Math.max(0, list.indexOf(current) + 1);
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_aspect_ratio), game.name))
                .setSingleChoiceItems(items, checked,
                        (di, which) -> onAspectPicked(activity, game, list, runnable, di, which))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    public static String aspectLabel(Context context, String titleId) {
        String aspect = Prefs.aspect(context, titleId);
        Profile profile = Profile.of(titleId);
        // An aspect the profile no longer lists falls through to the as-shipped label.
        if ("screen".equals(aspect) && aspects(profile).contains(aspect)) {
            return "Screen shape";
        }
        if (aspect != null && aspects(profile).contains(aspect)) {
            return aspect + (profile.aspectVariant(aspect) != null ? Tx.s(R.string.game_aspect_native)
                    : Tx.s(R.string.game_aspect_3d_view));
        }
        return "16:9 (as shipped)";
    }

    /**
     * The aspect ratios a profile offers: those named by its "name=W:H" variants, then its camera
     * aspects, then "screen" when the camera can follow the window or a screen variant exists.
     */
    public static List<String> aspects(Profile profile) {
        // A null profile yields an empty list, so the picker offers only the default.
        ArrayList<String> list = new ArrayList<>();
        if (profile != null) {
            // With "wide=21:9", eq is 4 and "21:9" is added. Entries with no '=' or a leading '='
            // are skipped.
            for (String variant : profile.variants.split(",")) {
                int eq = variant.indexOf('=');
                if (eq > 0) {
                    String value = variant.substring(eq + 1);
                    if (value.matches("[0-9]+:[0-9]+")) {
                        list.add(value);
                    }
                }
            }
            for (String camera : profile.cameraAspects.split(",")) {
                // Camera aspects already named by a variant are not added twice.
                if (camera.matches("[0-9]+:[0-9]+") && !list.contains(camera)) {
                    list.add(camera);
                }
            }
            // An empty cameraAspects splits to a single "" that fails the pattern, so "screen"
            // then depends only on a screen variant.
            if (!profile.cameraAspects.isEmpty() || profile.aspectVariant("screen") != null) {
                list.add("screen");
            }
        }
        return list;
    }
}
