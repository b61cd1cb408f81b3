/*
 * Pure functions that turn a game's shader facts into decisions and page text. layerOff decides
 * why building shaders while playing is off, need classifies what work is missing, and neededText
 * and the two onDemand methods assemble the sentences through Words.s, which takes a key and an
 * English fallback. neededText takes layerOff's Off value, so its reason sentence matches the
 * first check that failed. No state is held.
 */
package dev.daltavik.android;

import java.util.Locale;

/** The shader facts the game page speaks about, as pure functions. */
final class ShaderState {
    /**
     * Matches DM_VK_LAYER=0 as a whole entry, with the start of the text, whitespace, ';' or ','
     * on each side and optional spaces around '='. "A=1;DM_VK_LAYER = 0" matches; "DM_VK_LAYER=00"
     * and "XDM_VK_LAYER=0" do not.
     */
    private static final java.util.regex.Pattern ENV_OFF = java.util.regex.Pattern.compile(
            "(^|[\\s;,])DM_VK_LAYER\\s*=\\s*0\\s*($|[\\s;,])");

    private ShaderState() {}

    /** Where the Shaders while playing switch is. */
    public static String SWITCH_PATH() {
        return Words.s("prepare_the_game_page_performance_advanced_2", "the game page \u203a Performance \u203a Advanced \u203a Shaders while playing");
    }

    /** Where the extra environment lines are. */
    public static String ENV_PATH() {
        return Words.s("prepare_the_game_page_performance_advanced", "the game page \u203a Performance \u203a Advanced \u203a Extra environment");
    }

    /**
     * True when the game failed or loads lazily, and either skipping is chosen or the pack has no
     * shaders at all; fail=false, lazy=true, skip=false, anyShaders=true gives false.
     */
    public static boolean canSkipShaders(boolean fail, boolean lazy, boolean skip, boolean anyShaders) {
        return (fail || lazy) && (skip || !anyShaders);
    }

    /** Why the game cannot build its shaders while playing, if it cannot: only Switch 2 titles ({@code 0400...})
     *  are judged; then the switch, a {@code DM_VK_LAYER=0} line in the extra environment, and writable folders
     *  are checked in that order. */
    public static Off layerOff(String titleId, boolean shadersWhilePlaying, String extraEnv, boolean writable) {
        // A null title id counts as not Switch 2, so none of the later checks run.
        if (titleId == null || !titleId.startsWith("0400")) return Off.NOT_SWITCH2;
        if (!shadersWhilePlaying) return Off.SWITCH;
        // Checked only after the switch, so a game with the switch off and the env line reports
        // SWITCH.
        if (extraEnv != null && ENV_OFF.matcher(extraEnv).find()) return Off.ENV;
        if (!writable) return Off.UNWRITABLE;
        return Off.NONE;
    }

    public enum Need { NOTHING, CODE_ONLY, CODE_SHADERS_OPTIONAL, SHADERS_OPTIONAL, CODE_AND_SHADERS, SHADERS }

    public static Need need(boolean str, boolean usr, boolean forked, boolean anyShaders) {
        // With no shaders at all, only a forked game needs work, and that work is its code.
        if (!anyShaders) return forked ? Need.CODE_ONLY : Need.NOTHING;
        // With str or usr set, shaders become optional, and forked adds code work in each branch:
        // str=true, forked=true gives CODE_SHADERS_OPTIONAL.
        if (str || usr) return forked ? Need.CODE_SHADERS_OPTIONAL : Need.SHADERS_OPTIONAL;
        return forked ? Need.CODE_AND_SHADERS : Need.SHADERS;
    }

    /** The shader explanation for a game page. {@code anyShaders}: the pack has shaders, but from other shader
     *  tables; {@code missing} is the count of new shaders to translate, negative when they are all made from
     *  the dump {@code dumpName}. */
    public static String neededText(Off off, boolean anyShaders, boolean canPrepare,
                                    int missing, int total, String dumpName) {
        StringBuilder s = new StringBuilder(anyShaders
                ? Words.s("prepare_the_pack_s_shaders_were", "The pack's shaders were made from other shader tables than this app version's, so they need making again.")
                : Words.s("prepare_the_pack_has_no_shaders", "The pack has no shaders for this app version."));
        // The off reason is appended only when the pack has no shaders; NONE and NOT_SWITCH2 add
        // nothing.
        if (!anyShaders) {
            switch (off) {
                case SWITCH:
                    s.append(" Shaders while playing is off for this game, so it waits for them. Turn it on ("
                            + SWITCH_PATH()
                            + Words.s("prepare_to_play_now_and_build", ") to play now and build them as you play."));
                    break;
                case ENV:
                    s.append(" The line DM_VK_LAYER=0 in " + ENV_PATH()
                            + Words.s("prepare_turns_off_building_them_while",
                            " turns off building them while you play. Remove it to play now and build them as you play."));
                    break;
                case UNWRITABLE:
                    // This first sentence is not passed through Words.s, so it is always English.
                    s.append(" The game cannot build them while you play: neither the pack folder nor the app's temporary folder can be written. "
                            + Words.s("prepare_free_some_space_or_pick",
                            "Free some space, or pick a pack folder the app can write (the game page \u203a Storage \u203a Folders)."));
                    break;
                default:
                    break;
            }
        }
        if (canPrepare) {
            // The sign of missing chooses the sentence: 0 means all are reused, a positive value
            // is a count, and a negative value means the dump case.
            if (missing == 0) {
                s.append(Words.s("prepare_prepare_shaders_updates_them_none",
                        " Prepare shaders updates them; none needs translating again (the game's code is kept)."));
            } else if (missing > 0) {
                // Locale.US fixes the grouping: missing 1500 and total 4000 give "1,500 new ones
                // (the other 2,500 ...)"; max keeps the reused count at 0 if missing exceeds
                // total.
                s.append(String.format(Locale.US,
                        " Prepare shaders translates the %,d new ones (the other %,d are reused; the game's code is kept).",
                        missing, Math.max(0, total - missing)));
            } else {
                // dumpName is inserted as given, and only in this negative case.
                s.append(Words.s("prepare_prepare_shaders_makes_them_from",
                        " Prepare shaders makes them from your dump (") + dumpName
                        + Words.s("prepare_the_game_s_code_is", "; the game's code is kept)."));
            }
        } else {
            // When the phone cannot prepare, the text is the same whatever missing, total and
            // dumpName are.
            s.append(Words.s("prepare_this_game_s_file_is_2",
                    " This game's file is not one the phone can prepare: build the library on a computer (scripts/pack_android.py) and add it with Import a library on the game's page, ")
                    + Words.s("prepare_or_import_a_whole_pack",
                    "or import a whole pack (the game page \u203a Storage \u203a Import pack\u2026)."));
        }
        return s.toString();
    }

    public static String onDemandNote(boolean imageAccepted) {
        // imageAccepted chooses between building the whole set on the phone and importing a
        // library built on a computer.
        return Words.s("prepare_it_has_no_shaders_for", "It has no shaders for this app version: the game plays and builds them as you play. ")
                + (imageAccepted ? Words.s("prepare_build_all_on_the_game", "Build all on the game's page makes the whole set now.") : Words.s("prepare_import_a_library_on_the",
                "Import a library on the game's page takes a library built on a computer."));
    }

    public static String onDemandText(boolean imageAccepted) {
        return Words.s("prepare_the_game_plays_now_it", "The game plays now. It builds the shaders it needs while you play (Settings \u203a Storage lists them as the shader cache); the first start can be black or half-empty for several minutes and objects pop in for a while. ") + (imageAccepted
                ? Words.s("prepare_build_all_makes_the_whole", "Build all makes the whole set now, which takes a while: keep the phone charging.")
                : Words.s("prepare_this_game_s_file_is", "This game's file is not one the phone can prepare, so the whole set comes from a computer: build it there (scripts/pack_android.py) and add it with Import a library."));
    }

    /**
     * NONE means shaders can be built while playing; each other value names the first check in
     * layerOff that stopped it.
     */
    public enum Off { NONE, NOT_SWITCH2, SWITCH, ENV, UNWRITABLE }
}
