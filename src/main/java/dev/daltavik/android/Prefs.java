/*
 * Reads and writes every launcher setting and every per-game setting in the single "launcher"
 * SharedPreferences file. A per-game key is the global key name joined to the title id with "@".
 * Per-game getters fall back to a recommendation from the game's Profile or to the global value,
 * and the matching own* methods test whether the game has stored its own value. Setters that take
 * null remove the key, so the fallback applies again. Recommendations come from parsing the
 * profile's recommend text against stored driver facts under "vk_facts@" keys, and recStates,
 * recName and recCardName turn them into labelled rows that backToRecommended can restore. Two
 * pieces of state live in static fields: the cached APK signer hashes and the driver that
 * pinDriver pinned for one title.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Prefs {
	/**
	 * Item names for the overlay switches. Each item is stored as "overlay_" plus the item, both
	 * globally and per game, and overlayDefault, ownOverlay and resetGame walk this list to find
	 * every per-game item key.
	 */
	static final String[] OVERLAY_KEYS = {"fps", "throttle", "gpu", "cpu", "battery", "tag", "memory"};
	/**
	 * Fallback window used when neither a global window nor a valid profile window exists. It is
	 * one of WINDOWS, so windowName finds a label for it.
	 */
	static final String WINDOW_DEFAULT = "1920x1080";
	/**
	 * WINDOWS, WINDOW_NAMES and WINDOW_SHORT are parallel by index. windowName finds a window's
	 * position here and reads its label at the same position in the other arrays, so adding a
	 * window means adding an entry to all three.
	 */
	static final String[] WINDOWS = {"original", "2560x1440", "1920x1080", "1280x720", "960x540", "848x480"};
	/**
	 * Built once when the class is initialised, from Tx.s calls on string resources.
	 */
	static final String[] WINDOW_NAMES = {Tx.s(R.string.game_original_the_game_s_own), Tx.s(R.string.game_phone_1440p_2560x1440), Tx.s(R.string.game_phone_1080p_1920x1080), Tx.s(R.string.game_phone_720p_1280x720), Tx.s(R.string.game_phone_540p_960x540), Tx.s(R.string.game_phone_480p_848x480)};
	static final String[] WINDOW_SHORT = {Tx.s(R.string.game_original), "1440p", "1080p", "720p", "540p", "480p"};
	/**
	 * The index is the stored xbox_buttons mode. Both xboxButtons getters treat any mode outside
	 * 0..length-1 as 0, so this array's length bounds the valid modes.
	 */
	static final String[] XBOX_NAMES = {"Off", "Swap labels for X/Y and A/B", "Swap labels for X/Y, swap buttons A/B"};
	static final String[] ROTATION_NAMES = {"Landscape", "Automatic"};
	static final String[] DISPLAY_NAMES = {"Fit (keep aspect)", "Stretch to screen"};
	/**
	 * Holds 0 plus the steps paceOf can return (45, 40, 30, 20); 0 means no pace.
	 */
	static final int[] PACE_CAPS = {0, 45, 40, 30, 20};
	/**
	 * Per-game setting names that resetGame clears by joining each with the title id. A per-game
	 * key missing from this list, such as rumble, pad_map or env, survives a reset.
	 */
	static final String[] GAME_SETTINGS = {"window", "render_pct", "gfx_quality", "fps_cap", "gpu_driver", "gpu_ts", "pause_return", "ndsr_choice2", "ndsr_sharp", "drs2", "ram_saver", "ram_saver_strong", "decouple", "hold60", "vk_adpf_span_any", "full_vegetation", "gsr2_clarity", "dlss_sharp", "dlss_mode", "scene_res", "res_preset", "aspect", "cheats", "screen_scale", "stretch", "picture_size", "motion_pct", "layer_label", "overlay", "lsfg", "lsfg_mult", "lsfg_target", "lsfg_flow", "lsfg_quality", "custom_card", "rotation_auto"};
	/**
	 * Index into DRS and DRS_NAMES; 5 is the "40%" row.
	 */
	static final int DRS_DEFAULT = 5;
	/**
	 * One row per level, indexed the same way as DRS_NAMES. drs and drs(c, titleId) reject stored
	 * indexes outside 0..6.
	 */
	static final int[][] DRS = {{100, 100}, {80, 100}, {70, 100}, {60, 100}, {50, 100}, {40, 100}, {30, 100}};
	static final String[] DRS_NAMES = {"Off", "80%", "70%", "60%", "50%", "40%", "30%"};
	/**
	 * The positive entries are the steps capOf snaps down to; capOf's loop skips the leading 0.
	 */
	static final int[] FPS_CAPS = {0, 60, 30, 20, 15};
	/**
	 * Stored motion values are percentages taken from this table, while motionSens returns an
	 * index into it. MOTION_NAMES is parallel.
	 */
	static final int[] MOTION_PCT = {10, 20, 30, 40, 50, 60, 75, 100, 125, 150};
	static final String[] MOTION_NAMES = {"10%", "20%", "30%", "40%", "50%", "60%", "75%", "100%", "125%", "150%"};
	/**
	 * Index 4, which is 50%. It serves as the global default and as the starting candidate in
	 * motionStep.
	 */
	static final int MOTION_DEFAULT = 4;
	static final String[] THEME_NAMES = {"Follow the system", "Light", "Dark"};
	static final String[] BACKGROUND_NAMES = {"Bananas", "Plain", "My picture"};
	/**
	 * Filled on the first signers call and never cleared, so the package signature is read at most
	 * once per process.
	 */
	private static String[] signers;
	/**
	 * pinnedFor and pinnedDriver are set together by pinDriver. recommendedDriver returns
	 * pinnedDriver unchanged whenever it is asked about the pinned title.
	 */
	private static String pinnedFor;
	private static String pinnedDriver;

	private Prefs() {}

	/**
	 * Every setting in this class lives in this one file, so global and per-game keys share one
	 * namespace, told apart only by the "@" that gameKey adds.
	 */
	public static SharedPreferences of(Context c) {
		return open(c, "launcher");
	}

	/**
	 * Opened with Context.MODE_MULTI_PROCESS, the Android flag for a preferences file shared
	 * between processes.
	 */
	public static SharedPreferences open(Context c, String name) {
		return c.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
	}

	public static boolean autoShaderUpdate(Context c) {
		return of(c).getBoolean("auto_shader_update", true);
	}

	public static void autoShaderUpdate(Context c, boolean on) {
		// Setters here use commit(), which writes synchronously before returning; only updateSeen
		// uses apply().
		of(c).edit().putBoolean("auto_shader_update", on).commit();
	}

	public static boolean backupBeforeUpdate(Context c) {
		return of(c).getBoolean("backup_before_update", true);
	}

	public static void backupBeforeUpdate(Context c, boolean on) {
		of(c).edit().putBoolean("backup_before_update", on).commit();
	}

	public static boolean startupLog(Context c) {
		return of(c).getBoolean("startup_log", false);
	}

	public static void startupLog(Context c, boolean on) {
		of(c).edit().putBoolean("startup_log", on).commit();
	}

	/**
	 * Passes fixed build values straight to Signer.buildId; nothing here reads the device.
	 */
	public static String buildId() {
		return Signer.buildId(true, "0.3.55-preview", "15966b9a3fde", "", "handover-release-preview");
	}

	public static String buildKind() {
		return BuildKind.of("0.3.55-preview", "preview");
	}

	private static String buildTag() {
		return Signer.buildTag(true, buildId());
	}

	public static String signerId(Context c) {
		return Signer.shortId(signers(c));
	}

	/**
	 * Combines the build tag with the hashes from signers, so the first call also pays for the
	 * package lookup.
	 */
	public static String buildTag(Context c) {
		return Signer.tag(buildTag(), true, signers(c));
	}

	// SHA-256 of each APK signer, read once and cached.
	public static synchronized String[] signers(Context c) {
		// The static is read into a local once, so the null check and the return see the same
		// array.
		String[] known = signers;
		if (known != null) return known;
		try {
			// GET_SIGNING_CERTIFICATES fills signingInfo. A null signingInfo gives an empty signer
			// list instead of an exception.
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
			SigningInfo signing = info.signingInfo;
			Signature[] all = signing == null ? new Signature[0] : signing.getApkContentsSigners();
			String[] out = new String[all.length];
			// Each certificate is hashed in the order getApkContentsSigners returns it, so the
			// output array keeps that order.
			for (int i = 0; i < all.length; i++) out[i] = Signer.sha256(all[i].toByteArray());
			signers = out;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is cached as an empty array, so later calls return it without
			// retrying the lookup. Every caller receives the cached array itself.
			signers = new String[0];
		}
		return signers;
	}

	public static boolean pauseOnReturn(Context c) {
		return of(c).getBoolean("pause_return", true);
	}

	public static void pauseOnReturn(Context c, boolean on) {
		of(c).edit().putBoolean("pause_return", on).commit();
	}

	public static boolean layerExplained(Context c, String game) {
		// The flag is per game. markLayerExplained only ever sets it to true.
		return of(c).getBoolean(gameKey("layer_explained", game), false);
	}

	public static void markLayerExplained(Context c, String game) {
		of(c).edit().putBoolean(gameKey("layer_explained", game), true).commit();
	}

	public static long bananasPopped(Context c) {
		return of(c).getLong("bananas_popped", 0);
	}

	public static long addBananaPopped(Context c) {
		// Reading and writing are separate steps. For example, a stored 4 becomes 5, which is both
		// written and returned.
		long total = bananasPopped(c) + 1;
		of(c).edit().putLong("bananas_popped", total).commit();
		return total;
	}

	public static boolean keepScreenPreparing(Context c) {
		return of(c).getBoolean("keep_screen_preparing", true);
	}

	public static void keepScreenPreparing(Context c, boolean on) {
		of(c).edit().putBoolean("keep_screen_preparing", on).commit();
	}

	public static boolean uiSounds(Context c) {
		return of(c).getBoolean("ui_sounds", true);
	}

	public static void uiSounds(Context c, boolean on) {
		of(c).edit().putBoolean("ui_sounds", on).commit();
	}

	public static int theme(Context c) {
		// 0 is the first entry of THEME_NAMES, following the system theme.
		return of(c).getInt("ui_theme", 0);
	}

	public static void theme(Context c, int t) {
		of(c).edit().putInt("ui_theme", t).commit();
	}

	public static int homeLayout(Context c) {
		return of(c).getInt("home_layout", 0);
	}

	public static void homeLayout(Context c, int index) {
		of(c).edit().putInt("home_layout", index).commit();
	}

	public static int background(Context c) {
		// Index into BACKGROUND_NAMES; 0 is "Bananas".
		return of(c).getInt("ui_background", 0);
	}

	public static void background(Context c, int index) {
		of(c).edit().putInt("ui_background", index).commit();
	}

	// Falls back to the older "overlay_shaders" switch until a label has been stored.
	public static int layerLabel(Context c) {
		SharedPreferences prefs = of(c);
		// Until a label is stored, the older switch maps to 1 when true or absent and to 0 when
		// false.
		if (!prefs.contains("layer_label")) {
			return prefs.getBoolean("overlay_shaders", true) ? 1 : 0;
		}
		// Clamped to 0..2, so a stored 7 reads as 2 and a stored -3 reads as 0.
		return Math.max(0, Math.min(2, prefs.getInt("layer_label", 1)));
	}

	public static void layerLabel(Context c, int index) {
		of(c).edit().putInt("layer_label", index).commit();
	}

	public static boolean clean(Context c) {
		return of(c).getBoolean("clean", false);
	}

	public static void clean(Context c, boolean on) {
		of(c).edit().putBoolean("clean", on).commit();
	}

	public static boolean demoGames(Context c) {
		return of(c).getBoolean("demo_games", false);
	}

	public static void demoGames(Context c, boolean on) {
		of(c).edit().putBoolean("demo_games", on).commit();
	}

	public static String timeOverride(Context c) {
		return of(c).getString("time_override", "");
	}

	public static void timeOverride(Context c, String iso) {
		// A null or empty value removes the key, so the getter returns "" again.
		put(c, "time_override", (iso == null || iso.isEmpty()) ? null : iso);
	}

	public static String gameNames(Context c) {
		return of(c).getString("game_names", "");
	}

	public static void gameNames(Context c, String map) {
		of(c).edit().putString("game_names", map).commit();
	}

	public static List<String> gameOrder(Context c) {
		// GameOrder encodes the list as one string; an absent key is decoded from "".
		return GameOrder.decode(of(c).getString("game_order", ""));
	}

	public static void gameOrder(Context c, List<String> order) {
		of(c).edit().putString("game_order", GameOrder.encode(order)).commit();
	}

	public static boolean orderRecent(Context c) {
		return of(c).getBoolean("game_order_recent", false);
	}

	public static void orderRecent(Context c, boolean on) {
		of(c).edit().putBoolean("game_order_recent", on).commit();
	}

	public static boolean testerRows(Context c) {
		return of(c).getBoolean("tester_rows", false);
	}

	public static void testerRows(Context c, boolean on) {
		of(c).edit().putBoolean("tester_rows", on).commit();
	}

	// Per-game keys are the setting key and the title id joined by "@".
	public static String gameKey(String key, String titleId) {
		return key + "@" + titleId;
	}

	public static String resPreset(Context c, String game) {
		return of(c).getString(gameKey("res_preset", game), "");
	}

	public static void resPreset(Context c, String game, String id) {
		// A null id removes the key, and the getter returns "" for an absent key.
		put(c, gameKey("res_preset", game), id);
	}

	public static boolean customPicked(Context c, String game) {
		return of(c).getBoolean(gameKey("custom_card", game), false);
	}

	public static void customPicked(Context c, String game, boolean on) {
		// False removes the key instead of storing false. customPicked reads that the same as
		// false, and the key stays absent for later resets.
		if (on) {
			of(c).edit().putBoolean(gameKey("custom_card", game), true).commit();
		} else {
			of(c).edit().remove(gameKey("custom_card", game)).commit();
		}
	}

	public static String sceneRes(Context c, String game) {
		return of(c).getString(gameKey("scene_res", game), "");
	}

	public static void sceneRes(Context c, String game, String scene) {
		// A null or empty scene clears the stored value, which also stops ownResolution from
		// counting it.
		if (scene == null || scene.isEmpty()) of(c).edit().remove(gameKey("scene_res", game)).commit();
		else of(c).edit().putString(gameKey("scene_res", game), scene).commit();
	}

	public static int layerLabel(Context c, String game) {
		// The game's own label is used only when a title is given and it has stored one, clamped
		// to 0..2 like the global label. Otherwise the global label applies, along with its legacy
		// fallback.
		return game != null && ownLayerLabel(c, game) ? Math.max(0, Math.min(2, of(c).getInt(gameKey("layer_label", game), 1))) : layerLabel(c);
	}

	public static boolean ownLayerLabel(Context c, String game) {
		return of(c).contains(gameKey("layer_label", game));
	}

	public static void layerLabel(Context c, String game, Integer index) {
		// Without a title, the value goes to the global label, and a null index changes nothing.
		if (game == null) {
			if (index != null) layerLabel(c, index);
			return;
		}
		SharedPreferences.Editor e = of(c).edit();
		String key = gameKey("layer_label", game);
		// A null index removes the game's label, so the game follows the global one again.
		if (index == null) e.remove(key).commit();
		else e.putInt(key, index).commit();
	}

	public static String window(Context c) {
		// Returns WINDOW_DEFAULT while no global window is stored. defaultWindow calls contains
		// first, so it can tell a stored value from this fallback.
		return of(c).getString("window", WINDOW_DEFAULT);
	}

	public static void window(Context c, String window) {
		of(c).edit().putString("window", window).commit();
	}

	// A null value removes the key.
	private static void put(Context c, String key, String value) {
		// Used for string settings where null means "not set". Removing the key rather than
		// storing a value keeps the contains-based own checks false.
		if (value == null) of(c).edit().remove(key).commit();
		else of(c).edit().putString(key, value).commit();
	}

	public static String gameWindow(Context c, String titleId) {
		// The fallback comes from defaultWindow, so a game with no window of its own follows the
		// global window, then its profile's window, then WINDOW_DEFAULT.
		return of(c).getString(gameKey("window", titleId), defaultWindow(c, titleId));
	}

	public static String startWindow(Context c, String titleId) {
		// ResPresets.window picks the start window from the game's presets and its current preset
		// choice, and is also given the game's stored or default window.
		List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(titleId));
		return ResPresets.window(presets, resolutionChoice(c, titleId), gameWindow(c, titleId));
	}

	// The global window once one is stored, else the profile's own window, else the default.
	public static String defaultWindow(Context c, String titleId) {
		if (of(c).contains("window")) {
			return window(c);
		}
		Profile p = Profile.of(titleId);
		// A profile window counts only if it is one of WINDOWS; any other size in a profile falls
		// through to WINDOW_DEFAULT.
		if (p != null && Arrays.asList(WINDOWS).contains(p.window)) {
			return p.window;
		}
		return WINDOW_DEFAULT;
	}

	public static String resolutionChoice(Context c, String titleId) {
		Profile p = Profile.of(titleId);
		List<ResPresets.Preset> presets = ResPresets.presets(p);
		// A game without presets has no preset choice, shown as "".
		if (presets.isEmpty()) return "";
		// tuned is true once any resolution value exists: the game's own window, a global window,
		// or a stored scene.
		boolean tuned = ownWindow(c, titleId) || of(c).contains("window") || !sceneRes(c, titleId).isEmpty();
		// The stored preset is passed through ResPresets.mapStored with the profile's presetFrom
		// before it is used.
		String resPreset = ResPresets.mapStored(presets, p.presetFrom, resPreset(c, titleId));
		String recommended = rec(c, titleId, "res_preset");
		// The recommended preset applies only while the game has no resolution of its own.
		if (resPreset.isEmpty() && !ownResolution(c, titleId) && ResPresets.of(presets, recommended) != null) {
			resPreset = recommended;
		}
		// All the pieces, including the stored window and scene, go to ResPresets.current, which
		// makes the final choice.
		return ResPresets.current(presets, p, SceneRes.presets(p), resPreset, tuned, gameWindow(c, titleId), sceneRes(c, titleId));
	}

	public static boolean ownResolution(Context c, String titleId) {
		// True when a preset, a window or a scene is stored for the game. resolutionChoice uses
		// this to decide whether the recommended preset may apply.
		return !resPreset(c, titleId).isEmpty() || ownWindow(c, titleId) || !sceneRes(c, titleId).isEmpty();
	}

	public static boolean ownWindow(Context c, String titleId) {
		return of(c).contains(gameKey("window", titleId));
	}

	public static void unsetWindow(Context c, String titleId) {
		of(c).edit().remove(gameKey("window", titleId)).commit();
	}

	// The window the advanced choice keeps: the game's own, or null when it has none.
	public static String advRes(Context c, String titleId) {
		return ownWindow(c, titleId) ? gameWindow(c, titleId) : null;
	}

	public static void gameWindow(Context c, String titleId, String window) {
		put(c, gameKey("window", titleId), window);
	}

	public static Profile.Render render(Context c, Profile profile, String titleId) {
		// -1 marks an unstored render percentage or quality flag and is passed as such to
		// Profile.renderSetting.
		return profile.renderSetting(gameWindow(c, titleId), of(c).getInt(gameKey("render_pct", titleId), -1), of(c).getInt(gameKey("gfx_quality", titleId), -1));
	}

	public static void render(Context c, String titleId, Profile.Render render) {
		// All three keys are written in one commit, with quality stored as 1 or 0. Afterwards
		// ownWindow is true for the game.
		of(c).edit().putString(gameKey("window", titleId), render.out).putInt(gameKey("render_pct", titleId), render.pct).putInt(gameKey("gfx_quality", titleId), render.quality ? 1 : 0).commit();
	}

	// The game's stored level, else the recommended one, else the global default.
	public static int drs(Context c, String titleId) {
		// Recommend.index turns the recommended "drs" value into a position in
		// Recommend.DRS_VALUES. A negative index means no usable recommendation, and the global
		// level applies.
		int fallback = Recommend.index(Recommend.DRS_VALUES, rec(c, titleId, "drs"));
		if (fallback < 0) fallback = drs(c);
		int level = of(c).getInt(gameKey("drs2", titleId), fallback);
		// An out-of-range stored level, say 9, returns the fallback instead of failing later when
		// DRS is indexed.
		if (level < 0 || level >= DRS.length) return fallback;
		return level;
	}

	public static boolean ownDrs(Context c, String titleId) {
		return of(c).contains(gameKey("drs2", titleId));
	}

	public static void drs(Context c, String titleId, Integer level) {
		SharedPreferences.Editor e = of(c).edit();
		String key = gameKey("drs2", titleId);
		// A null level removes the game's own level, so drs falls back to the recommendation or
		// the global level.
		if (level == null) e.remove(key).commit();
		else e.putInt(key, level).commit();
	}

	public static int motionSens(Context c) {
		// Reads a stored percentage and returns an index. For example, a stored 65 gives index 5
		// (60%), and an absent key gives 50%, index 4.
		return motionStep(of(c).getInt("motion_pct", MOTION_PCT[MOTION_DEFAULT]));
	}

	public static int motionSens(Context c, String titleId) {
		// The global index is turned back into its percentage to serve as the fallback, so both
		// the stored value and the fallback go through motionStep.
		return motionStep(of(c).getInt(gameKey("motion_pct", titleId), MOTION_PCT[motionSens(c)]));
	}

	public static boolean ownMotionSens(Context c, String titleId) {
		return of(c).contains(gameKey("motion_pct", titleId));
	}

	// Index of the MOTION_PCT step nearest to pct.
	public static int motionStep(int pct) {
		// The search starts from the default and replaces the candidate only on a strictly smaller
		// distance, so ties keep the earlier candidate. For example, 55 stays at 50 (index 4),
		// while 35 moves to 30 (index 2) because 40 is only as close, not closer.
		int best = MOTION_DEFAULT;
		for (int i = 0; i < MOTION_PCT.length; i++) {
			if (Math.abs(MOTION_PCT[i] - pct) < Math.abs(MOTION_PCT[best] - pct)) best = i;
		}
		return best;
	}

	public static boolean frameSkip(String titleId) {
		Profile p = Profile.of(titleId);
		return p != null && p.frameSkip;
	}

	public static boolean fullSpeed(String titleId) {
		// True for decoupled profiles and for profiles with frame skip; a title without a profile
		// gives false.
		return paced(titleId) || frameSkip(titleId);
	}

	public static boolean presentOnly(String titleId) {
		Profile p = Profile.of(titleId);
		return p != null && p.presentOnly;
	}

	public static boolean cheatsGame(String titleId) {
		Profile p = Profile.of(titleId);
		return p != null && p.cheats;
	}

	public static String HOLD60_TEXT() {
		return Tx.s(R.string.game_hold60_text);
	}

	public static String PRESENT_ONLY_NOTE() {
		return Tx.s(R.string.game_present_only_note);
	}

	public static boolean hold60(Context c, String titleId) {
		// Without a game value, the recommended "hold60" decides, and false applies when there is
		// no recommendation.
		return of(c).getBoolean(gameKey("hold60", titleId), Recommend.bool(rec(c, titleId, "hold60"), false));
	}

	public static void hold60(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("hold60", titleId), on).commit();
	}

	public static boolean steps(String titleId) {
		Profile p = Profile.of(titleId);
		return p != null && p.steps;
	}

	public static boolean decouple(Context c, String titleId) {
		// True when nothing is stored for the game.
		return of(c).getBoolean(gameKey("decouple", titleId), true);
	}

	public static void decouple(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("decouple", titleId), on).commit();
	}

	public static boolean layerBuild(Context c, String titleId) {
		return of(c).getBoolean(gameKey("layer_build", titleId), true);
	}

	public static boolean rumble(Context c, String titleId) {
		// Falls back to the global rumble switch, which defaults to true.
		return of(c).getBoolean(gameKey("rumble", titleId), rumble(c));
	}

	public static void rumble(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("rumble", titleId), on).commit();
	}

	public static boolean ownRumble(Context c, String titleId) {
		return of(c).contains(gameKey("rumble", titleId));
	}

	public static boolean ownXboxButtons(Context c, String titleId) {
		return of(c).contains(gameKey("xbox_buttons", titleId));
	}

	public static int xboxButtons(Context c) {
		int mode = of(c).getInt("xbox_buttons", 0);
		// Out-of-range modes read as 0, the "Off" entry.
		return mode >= 0 && mode < XBOX_NAMES.length ? mode : 0;
	}

	public static int xboxButtons(Context c, String titleId) {
		// The game's mode falls back to the global one. An invalid mode stored for the game reads
		// as 0, not as the global mode.
		int mode = of(c).getInt(gameKey("xbox_buttons", titleId), xboxButtons(c));
		return mode >= 0 && mode < XBOX_NAMES.length ? mode : 0;
	}

	public static String padMap(Context c) {
		return of(c).getString("pad_map", "");
	}

	public static String padMap(Context c, String titleId) {
		// Without a map for the game, the global map applies; the result is "" when neither
		// exists.
		return of(c).getString(gameKey("pad_map", titleId), padMap(c));
	}

	public static boolean ownPadMap(Context c, String titleId) {
		return of(c).contains(gameKey("pad_map", titleId));
	}

	public static String padFirst(Context c) {
		return of(c).getString("pad_first", "");
	}

	public static void padFirst(Context c, String pad) {
		// Null is stored as "", so the getter never returns null.
		of(c).edit().putString("pad_first", pad == null ? "" : pad).commit();
	}

	public static boolean ownPanelPad(Context c, String titleId) {
		return of(c).contains(gameKey("panel_pad", titleId));
	}

	public static int panelPad(Context c) {
		// Reads and writes both pass through PadPanel.open, so stored and returned modes go
		// through the same mapping.
		return PadPanel.open(of(c).getInt("panel_pad", 0));
	}

	public static void panelPad(Context c, int mode) {
		of(c).edit().putInt("panel_pad", PadPanel.open(mode)).commit();
	}

	public static boolean panelHinted(Context c) {
		return of(c).getBoolean("panel_hint", false);
	}

	public static void panelHinted(Context c, boolean seen) {
		of(c).edit().putBoolean("panel_hint", seen).commit();
	}

	public static boolean adbControl(Context c) {
		// The stored flag is passed to AdbControl.allowed together with a fixed true, and that
		// call's result is returned instead of the raw flag.
		return AdbControl.allowed(true, of(c).getBoolean("adb_control", false));
	}

	public static void adbControl(Context c, boolean on) {
		of(c).edit().putBoolean("adb_control", on).commit();
	}

	public static boolean rumble(Context c) {
		return of(c).getBoolean("rumble", true);
	}

	public static void rumbleDefault(Context c, boolean on) {
		of(c).edit().putBoolean("rumble", on).commit();
	}

	public static void rumbleOwn(Context c, String titleId, Boolean on) {
		// rumbleOwn, stretchOwn, pauseOnReturnOwn and pictureSizeOwn share one shape. Null removes
		// the game's value so the global default applies; any other value is stored as the game's
		// own.
		if (on == null) of(c).edit().remove(gameKey("rumble", titleId)).commit();
		else rumble(c, titleId, on.booleanValue());
	}

	public static boolean rotationAuto(Context c) {
		return of(c).getBoolean("rotation_auto", false);
	}

	public static boolean rotationAuto(Context c, String titleId) {
		// Falls back to the global switch, which is false by default.
		return of(c).getBoolean(gameKey("rotation_auto", titleId), rotationAuto(c));
	}

	public static boolean ownRotationAuto(Context c, String titleId) {
		return of(c).contains(gameKey("rotation_auto", titleId));
	}

	public static void rotationAuto(Context c, String titleId, Boolean on) {
		SharedPreferences.Editor e = of(c).edit();
		String key = gameKey("rotation_auto", titleId);
		// A null value removes the game's rotation choice.
		if (on == null) e.remove(key).commit();
		else e.putBoolean(key, on).commit();
	}

	public static void rotationAuto(Context c, boolean on) {
		of(c).edit().putBoolean("rotation_auto", on).commit();
	}

	public static boolean stretch(Context c) {
		return of(c).getBoolean("stretch", false);
	}

	public static boolean stretch(Context c, String titleId) {
		// Falls back to the global stretch switch, which is false by default.
		return of(c).getBoolean(gameKey("stretch", titleId), stretch(c));
	}

	public static boolean ownStretch(Context c, String titleId) {
		return of(c).contains(gameKey("stretch", titleId));
	}

	public static void stretch(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("stretch", titleId), on).commit();
	}

	public static void stretchDefault(Context c, boolean on) {
		of(c).edit().putBoolean("stretch", on).commit();
	}

	public static void stretchOwn(Context c, String titleId, Boolean on) {
		if (on == null) of(c).edit().remove(gameKey("stretch", titleId)).commit();
		else stretch(c, titleId, on.booleanValue());
	}

	public static void xboxButtons(Context c, String titleId, Integer mode) {
		SharedPreferences.Editor e = of(c).edit();
		String key = gameKey("xbox_buttons", titleId);
		// A null mode removes the game's mode. Any other value is stored without a range check,
		// and the getters map out-of-range values to 0.
		if (mode == null) e.remove(key).commit();
		else e.putInt(key, mode).commit();
	}

	public static void xboxButtonsDefault(Context c, int mode) {
		of(c).edit().putInt("xbox_buttons", mode).commit();
	}

	public static void padMap(Context c, String titleId, String map) {
		put(c, gameKey("pad_map", titleId), map);
	}

	public static void padMapDefault(Context c, String map) {
		// Null is stored as "", matching the getter's default.
		of(c).edit().putString("pad_map", map == null ? "" : map).commit();
	}

	public static int pictureSize(Context c) {
		// Every read and write passes through PictureFit.size; the global value defaults to 100
		// before that mapping.
		return PictureFit.size(of(c).getInt("picture_size", 100));
	}

	public static int pictureSize(Context c, String titleId) {
		// The game's size falls back to the global size, and each read passes through
		// PictureFit.size.
		return PictureFit.size(of(c).getInt(gameKey("picture_size", titleId), pictureSize(c)));
	}

	public static boolean ownPictureSize(Context c, String titleId) {
		return of(c).contains(gameKey("picture_size", titleId));
	}

	public static void pictureSize(Context c, String titleId, int pct) {
		of(c).edit().putInt(gameKey("picture_size", titleId), PictureFit.size(pct)).commit();
	}

	public static void pictureSizeDefault(Context c, int pct) {
		of(c).edit().putInt("picture_size", PictureFit.size(pct)).commit();
	}

	public static void pictureSizeOwn(Context c, String titleId, Integer pct) {
		if (pct == null) of(c).edit().remove(gameKey("picture_size", titleId)).commit();
		else pictureSize(c, titleId, pct.intValue());
	}

	public static int panelText(Context c) {
		// PanelLook.of is applied on both read and write; the stored default before mapping is 1.
		return PanelLook.of(of(c).getInt("panel_text", 1));
	}

	public static void panelText(Context c, int scale) {
		of(c).edit().putInt("panel_text", PanelLook.of(scale)).commit();
	}

	public static int panelSize(Context c) {
		return PanelLook.of(of(c).getInt("panel_size", 1));
	}

	public static void panelSize(Context c, int scale) {
		of(c).edit().putInt("panel_size", PanelLook.of(scale)).commit();
	}

	public static boolean pauseOnReturn(Context c, String titleId) {
		// Falls back to the global pause_return switch, which is true by default.
		return of(c).getBoolean(gameKey("pause_return", titleId), pauseOnReturn(c));
	}

	public static boolean ownPauseOnReturn(Context c, String titleId) {
		return of(c).contains(gameKey("pause_return", titleId));
	}

	public static void pauseOnReturn(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("pause_return", titleId), on).commit();
	}

	public static void pauseOnReturnDefault(Context c, boolean on) {
		of(c).edit().putBoolean("pause_return", on).commit();
	}

	public static void pauseOnReturnOwn(Context c, String titleId, Boolean on) {
		if (on == null) of(c).edit().remove(gameKey("pause_return", titleId)).commit();
		else pauseOnReturn(c, titleId, on.booleanValue());
	}

	public static int panelPad(Context c, String titleId) {
		// The fallback is the already mapped global mode, and the result is mapped again by
		// PadPanel.open.
		return PadPanel.open(of(c).getInt(gameKey("panel_pad", titleId), panelPad(c)));
	}

	public static void panelPad(Context c, String titleId, Integer mode) {
		SharedPreferences.Editor e = of(c).edit();
		String key = gameKey("panel_pad", titleId);
		// A null mode removes the game's value; any other mode is mapped by PadPanel.open before
		// it is stored.
		if (mode == null) e.remove(key).commit();
		else e.putInt(key, PadPanel.open(mode)).commit();
	}

	public static int fpsCap(Context c) {
		// The global cap is stored raw and snapped by capOf on read. An absent key gives -1, which
		// capOf passes through unchanged.
		return capOf(of(c).getInt("fps_cap", -1));
	}

	// The game's stored cap, else the recommended one (unless the profile limits it), else the global cap.
	public static int fpsCap(Context c, String titleId) {
		// Limited profiles ignore the recommendation here; paceCap handles those games.
		Integer rec = limited(titleId) ? null : recCap(c, titleId);
		int fallback = rec != null ? rec : fpsCap(c);
		// For example, a stored 50 reads as 30.
		return capOf(of(c).getInt(gameKey("fps_cap", titleId), fallback));
	}

	public static boolean chosenFpsCap(Context c, String titleId) {
		// True when the game has its own cap or a recommendation yields one, even for a limited
		// game whose recommendation fpsCap ignores.
		return ownFpsCap(c, titleId)
				|| recCap(c, titleId) != null;
	}

	public static boolean ownFpsCap(Context c, String titleId) {
		return of(c).contains(gameKey("fps_cap", titleId));
	}

	public static void fpsCap(Context c, String titleId, Integer fps) {
		if (fps == null) {
			of(c).edit().remove(gameKey("fps_cap", titleId)).commit();
		} else {
			of(c).edit().putInt(gameKey("fps_cap", titleId), fps).commit();
		}
	}

	public static int ramSaverLevel(Context c, String titleId) {
		// The strong switch wins when both are on, so the levels are 2, 1 or 0.
		if (ramSaverStrong(c, titleId)) return 2;
		if (ramSaver(c, titleId)) return 1;
		return 0;
	}

	public static boolean ramSaver(Context c, String titleId) {
		return of(c).getBoolean(gameKey("ram_saver", titleId), false);
	}

	public static boolean ramSaverStrong(Context c, String titleId) {
		return of(c).getBoolean(gameKey("ram_saver_strong", titleId), false);
	}

	// 12 GB of RAM or less counts as low.
	public static boolean lowRam(Context c) {
		android.app.ActivityManager am =
				(android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing ActivityManager counts as low memory.
		if (am == null) return true;
		android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Compares total memory in bytes with 12 × 1024³ = 12,884,901,888, so a device reporting
		// exactly that much still counts as low.
		return mi.totalMem <= 12L * 1024 * 1024 * 1024;
	}

	public static void ramSaver(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("ram_saver", titleId), on).commit();
	}

	public static void ramSaverStrong(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("ram_saver_strong", titleId), on).commit();
	}

	public static boolean keepGpuUp(Context c, String titleId) {
		return of(c).getBoolean(gameKey("vk_adpf_span_any", titleId), false);
	}

	public static void keepGpuUp(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("vk_adpf_span_any", titleId), on).commit();
	}

	public static boolean fullVegetation(Context c, String titleId) {
		// Without a game value, the recommended "vegetation" decides, and true applies when there
		// is no recommendation.
		return of(c).getBoolean(gameKey("full_vegetation", titleId), Recommend.bool(rec(c, titleId, "vegetation"), true));
	}

	public static void fullVegetation(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("full_vegetation", titleId), on).commit();
	}

	public static boolean dlssGame(String titleId) {
		Profile p = Profile.of(titleId);
		return p != null && p.dlss;
	}

	// The game's own environment, plus DM_VK_LAYER=0 when the layer build is off.
	public static String layerEnv(Context c, String titleId) {
		String own = gameEnv(c, titleId);
		if (layerBuild(c, titleId)) return own;
		// For example, own "A=1" with the layer build off gives "A=1\nDM_VK_LAYER=0", and an empty
		// own environment gives just "DM_VK_LAYER=0". The added line is never stored.
		return (own.isEmpty() ? "" : own.concat("\n")) + "DM_VK_LAYER=0";
	}

	public static void layerBuild(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("layer_build", titleId), on).commit();
	}

	public static boolean classicPasses(Context c, String titleId) {
		return of(c).getBoolean(gameKey("vk_classic_rp", titleId), false);
	}

	public static void classicPasses(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("vk_classic_rp", titleId), on).commit();
	}

	public static boolean fp16(Context c, String titleId) {
		return of(c).getBoolean(gameKey("vk_fp16", titleId), false);
	}

	public static void fp16(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("vk_fp16", titleId), on).commit();
	}

	public static boolean instancedDraws(Context c, String titleId) {
		return of(c).getBoolean(gameKey("vk_instance", titleId), false);
	}

	public static void instancedDraws(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("vk_instance", titleId), on).commit();
	}

	public static boolean psoAsync(Context c, String titleId) {
		// Unlike the other vk_ switches here, this one defaults to true.
		return of(c).getBoolean(gameKey("vk_pso_async", titleId), true);
	}

	public static void psoAsync(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("vk_pso_async", titleId), on).commit();
	}

	public static String gpuTs(Context c, String titleId) {
		// Null when nothing is stored; the setter removes the key when given null.
		return of(c).getString(gameKey("gpu_ts", titleId), null);
	}

	public static void gpuTs(Context c, String titleId, String value) {
		put(c, gameKey("gpu_ts", titleId), value);
	}

	public static boolean simpleRes(Context c, String titleId) {
		// True only when tester rows are off and the profile has at least one preset.
		return !testerRows(c) && !ResPresets.presets(Profile.of(titleId)).isEmpty();
	}

	public static String gameLang(Context c, String titleId) {
		return of(c).getString(gameKey("lang", titleId), null);
	}

	public static void gameLang(Context c, String titleId, String lang) {
		put(c, gameKey("lang", titleId), lang);
	}

	public static String gameEnv(Context c, String titleId) {
		return of(c).getString(gameKey("env", titleId), "");
	}

	public static void gameEnv(Context c, String titleId, String env) {
		// The value is trimmed before storing, and a null or blank value removes the key. For
		// example, "  A=1 " is stored as "A=1".
		put(c, gameKey("env", titleId), env == null || env.trim().isEmpty() ? null : env.trim());
	}

	public static boolean pinThreads(Context c, String titleId) {
		// Falls back to the global switch, which is false by default.
		return of(c).getBoolean(gameKey("pin_threads", titleId), pinThreads(c));
	}

	public static boolean pinThreads(Context c) {
		return of(c).getBoolean("pin_threads", false);
	}

	public static void pinThreads(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("pin_threads", titleId), on).commit();
	}

	public static void pinThreadsDefault(Context c, boolean on) {
		of(c).edit().putBoolean("pin_threads", on).commit();
	}

	// The driver the profile recommends, resolved against the installed drivers' facts.
	public static String recommendedDriver(Context c, String titleId) {
		// A null title has no recommendation and never matches the pin.
		if (titleId == null) return null;
		// For the pinned title, this returns the driver computed at pin time, even if facts or
		// installed drivers have changed since.
		if (titleId.equals(pinnedFor)) return pinnedDriver;
		Profile p = Profile.of(titleId);
		if (p == null || p.recommend.isEmpty()) return null;
		// Facts stored under ":system" describe the phone's own driver.
		Map<String, String> phone = facts(c, ":system");
		// If the recommendation names no driver for these facts, nothing is resolved.
		String wanted = Recommend.driver(Recommend.parse(p.recommend), phone);
		if (wanted == null) return null;
		java.util.Map<String, java.util.Map<String, String>> installs =
				new LinkedHashMap<>();
		// Keyed by driver folder name in installation order, which the LinkedHashMap keeps, each
		// entry holding that driver's stored facts.
		for (GpuDriver.Info d : GpuDriver.installed(c)) {
			installs.put(d.dir.getName(), facts(c, d.dir.getName()));
		}
		// The globally stored gpu_driver, or "" when absent, is passed on to
		// Recommend.resolveDriver as well.
		return Recommend.resolveDriver(
				wanted, phone, installs, of(c).getString("gpu_driver", ""));
	}

	// The largest offered cap not above fps; zero and negative values pass through.
	public static int capOf(int fps) {
		if (fps <= 0) return fps;
		int cap = 0;
		// For example, 50 gives 30, 100 gives 60, and 10 gives 0 because no positive step is at or
		// below it.
		for (int c : FPS_CAPS) if (c > 0 && c <= fps && c > cap) cap = c;
		return cap;
	}

	public static String driverChoice(Context c, String titleId) {
		GpuDriver.Info d = GpuDriver.selected(c, titleId);
		// No selected driver means the system driver, named ":system" to match its facts key.
		return d == null ? ":system" : d.dir.getName();
	}

	public static boolean skipLayers(Context c, String titleId) {
		// Without a game value, the recommended "skip_layers" decides, and false applies when
		// there is no recommendation.
		return of(c).getBoolean(gameKey("vk_skip_layers", titleId), Recommend.bool(rec(c, titleId, "skip_layers"), false));
	}

	public static boolean skipLayersGame(String titleId) {
		Profile p = Profile.of(titleId);
		// A game qualifies when its profile lists layers to skip; skipLayersKeys returns that
		// list, or "" without a profile.
		return p != null && !p.skipLayers.isEmpty();
	}

	public static String skipLayersKeys(String titleId) {
		Profile p = Profile.of(titleId);
		return p == null ? "" : p.skipLayers;
	}

	public static void skipLayers(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("vk_skip_layers", titleId), on).commit();
	}

	public static String aspect(Context c, String titleId) {
		return of(c).getString(gameKey("aspect", titleId), null);
	}

	public static void aspect(Context c, String titleId, String mode) {
		put(c, gameKey("aspect", titleId), mode);
	}

	public static boolean gameOption(Context c, String titleId, String env) {
		// For example, env "FOO" reads "opt_FOO@" plus the title id, falling back to the
		// recommendation stored under "option.FOO".
		return of(c).getBoolean(gameKey("opt_" + env, titleId), Recommend.bool(rec(c, titleId, "option." + env), false));
	}

	public static String rec(Context c, String game, String setting) {
		// Each call builds the whole map through recommended and returns one entry, or null when
		// that setting has no recommendation.
		return recommended(c, game).get(setting);
	}

	// The recommended value of a setting as the recommended card names it, or null.
	public static String recValue(Context c, String titleId, String setting) {
		String value = rec(c, titleId, setting);
		return value == null ? null : recCardName(c, titleId, setting, value);
	}

	public static void gameOption(Context c, String titleId, String env, boolean on) {
		of(c).edit().putBoolean(gameKey("opt_" + env, titleId), on).commit();
	}

	public static boolean cheats(Context c, String titleId) {
		// Needs both a profile that allows cheats and the game's own switch turned on.
		return cheatsGame(titleId) && of(c).getBoolean(gameKey("cheats", titleId), false);
	}

	public static void cheats(Context c, String titleId, boolean on) {
		of(c).edit().putBoolean(gameKey("cheats", titleId), on).commit();
	}

	public static void cheatOn(Context c, String titleId, String cheat, boolean on) {
		// Reads the stored set, changes one entry and writes the whole set back, with Cheats doing
		// the decoding and encoding.
		Set<String> enabled = cheatsOn(c, titleId);
		if (on) enabled.add(cheat); else enabled.remove(cheat);
		cheatsOn(c, titleId, enabled);
	}

	public static Set<String> cheatsOn(Context c, String titleId) {
		return Cheats.decodeOn(of(c).getString(gameKey("cheats_on", titleId), ""));
	}

	public static void cheatsOn(Context c, String titleId, Set<String> on) {
		of(c).edit().putString(gameKey("cheats_on", titleId), Cheats.encodeOn(on)).commit();
	}

	public static Set<String> modsOff(Context c, String titleId) {
		return Mods.decodeOff(of(c).getString(gameKey("mods_off", titleId), ""));
	}

	public static void modOff(Context c, String titleId, String modId, boolean on) {
		Set<String> off = modsOff(c, titleId);
		// True adds the mod to the "mods_off" set, so on here means the mod is switched off.
		if (on) off.add(modId); else off.remove(modId);
		of(c).edit().putString(gameKey("mods_off", titleId), Mods.encodeOff(off)).commit();
	}

	public static float motionFactor(Context c, String titleId) {
		// For example, index 7 gives 100 / 100 = 1.0, and the default index 4 gives 0.5.
		return MOTION_PCT[motionSens(c, titleId)] / 100f;
	}

	public static void motionSens(Context c, String titleId, Integer pct) {
		SharedPreferences.Editor e = of(c).edit();
		String key = gameKey("motion_pct", titleId);
		// pct is used as an index into MOTION_PCT, and the percentage at that index is what gets
		// stored; for example, 7 stores 100. A null value removes the game's own setting.
		if (pct == null) e.remove(key).commit();
		else e.putInt(key, MOTION_PCT[pct]).commit();
	}

	public static void motionSensDefault(Context c, int pct) {
		// Stores the percentage at the given index, like the per-game setter.
		of(c).edit().putInt("motion_pct", MOTION_PCT[pct]).commit();
	}

	public static Integer recCap(Context c, String game) {
		// The limited flag is passed so that Recommend.cap can treat limited games differently.
		return Recommend.cap(rec(c, game, "fps_cap"), limited(game));
	}

	// The game's stored pace, else the recommended cap, else the profile limit, else the raw global cap.
	public static int paceCap(Context c, String titleId) {
		// Starts from the profile's own fps limit, which is 0 without a profile.
		int fallback = profileLimit(titleId);
		Integer recommendedCap = recCap(c, titleId);
		if (recommendedCap != null) {
			fallback = recommendedCap;
		} else if (fallback <= 0) {
			// With no recommendation and no profile limit, the raw global cap is used without
			// capOf. For example, a global 50 stays 50 and then paces to 45.
			fallback = of(c).getInt("fps_cap", -1);
		}
		// For example, a profile limit of 30 with nothing else stored gives 30, while a global cap
		// of 60 gives 0, meaning no pace.
		return paceOf(of(c).getInt(gameKey("fps_cap", titleId), fallback));
	}

	public static void fpsCap(Context c, int fps) {
		// Stored raw; readers snap it with capOf or paceOf.
		of(c).edit().putInt("fps_cap", fps).commit();
	}

	// The game's own pace, under the same key paceCap reads; null drops it.
	public static void paceCap(Context c, String titleId, Integer fps) {
		if (fps == null) of(c).edit().remove(gameKey("fps_cap", titleId)).commit();
		else of(c).edit().putInt(gameKey("fps_cap", titleId), fps).commit();
	}

	public static String xboxLabel(int mode) {
		// Indexes the array directly, so mode must be in range.
		return Tx.arr(R.array.arr_xbox)[mode];
	}

	public static int drs(Context c) {
		int v = of(c).getInt("drs2", DRS_DEFAULT);
		// Values outside the DRS table read as DRS_DEFAULT.
		return v >= 0 && v < DRS.length ? v : DRS_DEFAULT;
	}

	public static void drsDefault(Context c, int index) {
		of(c).edit().putInt("drs2", index).commit();
	}

	public static boolean drsGame(String titleId) {
		Profile p = Profile.of(titleId);
		return p != null && p.drs;
	}

	public static String windowName(String window, boolean measured) {
		int i = Arrays.asList(WINDOWS).indexOf(window);
		// Unknown windows, such as a custom size, are returned unchanged; measured selects the
		// short label.
		return i < 0 ? window : (measured ? WINDOW_SHORT : WINDOW_NAMES)[i];
	}

	public static boolean limited(String game) {
		Profile p = Profile.of(game);
		// Decoupled profiles and profiles with a positive fps limit count as limited. recStates
		// shows paceCap instead of fpsCap for these games.
		return p != null && (p.decoupled || p.fpsLimit > 0);
	}

	public static String paceLabel(int fps) {
		// Non-positive values are shown as 60.
		return Tx.s(R.string.game_n_fps, fps <= 0 ? 60 : fps);
	}

	// Snaps a cap below 60 down to a pace step (20 at the least); anything else means no pace.
	public static int paceOf(int fps) {
		if (fps > 0 && fps < 60) {
			// For example, 50 gives 45, 44 gives 40, 35 gives 30, and both 25 and 10 give 20.
			// Values of 60 or more, 0 and negatives give 0.
			if (fps >= 45) return 45;
			if (fps >= 40) return 40;
			if (fps >= 30) return 30;
			return 20;
		}
		return 0;
	}

	public static boolean paced(String game) {
		Profile p = Profile.of(game);
		return p != null && p.decoupled;
	}

	public static int profileLimit(String game) {
		Profile p = Profile.of(game);
		return p == null ? 0 : p.fpsLimit;
	}

	public static Map<String, String> facts(Context c, String game) {
		// Facts are stored under "vk_facts@" plus a driver folder name or ":system", the same
		// shape gameKey builds.
		return Readiness.facts(of(c).getString("vk_facts@" + game, ""));
	}

	// Stored only once, and only when nothing is stored for the system driver yet.
	public static void rememberGlFacts(Context c, String line) {
		String kept = Recommend.keep(line);
		// Once any facts exist for ":system", later lines are ignored, so the first kept line
		// wins.
		if (kept.isEmpty() || !of(c).getString("vk_facts@:system", "").isEmpty()) return;
		of(c).edit().putString("vk_facts@:system", kept).commit();
	}

	public static void rememberFacts(Context c, String game, String line) {
		String kept = Recommend.keep(line);
		// Skips the write when the kept line is empty or matches what is already stored.
		if (kept.isEmpty() || kept.equals(of(c).getString("vk_facts@" + game, ""))) return;
		of(c).edit().putString("vk_facts@" + game, kept).commit();
	}

	public static void pinDriver(Context context, String titleId) {
		// The pin is cleared before the driver is computed and pinnedFor is set afterwards, so
		// recommendedDriver does not return the old pinnedDriver when the same title is pinned again.
		pinnedFor = null;
		pinnedDriver = recommendedDriver(context, titleId);
		pinnedFor = titleId;
	}

	public static boolean overlay(Context c) {
		return of(c).getBoolean("overlay", true);
	}

	public static void overlay(Context c, boolean on) {
		of(c).edit().putBoolean("overlay", on).commit();
	}

	public static boolean overlay(Context c, String titleId) {
		// A null title reads the global switch, which is true by default.
		if (titleId == null) return overlay(c);
		return of(c).getBoolean(gameKey("overlay", titleId), overlay(c));
	}

	public static void overlay(Context c, String titleId, boolean on) {
		// A null title writes the global switch instead.
		if (titleId == null) {
			overlay(c, on);
			return;
		}
		of(c).edit().putBoolean(gameKey("overlay", titleId), on).commit();
	}

	public static boolean overlayItem(Context c, String item) {
		return of(c).getBoolean("overlay_" + item, true);
	}

	public static void overlayItem(Context c, String item, boolean on) {
		of(c).edit().putBoolean("overlay_" + item, on).commit();
	}

	public static boolean overlayItem(Context c, String item, String titleId) {
		if (titleId == null) return overlayItem(c, item);
		// The game's item switch falls back to the global item switch, which is true by default.
		return of(c).getBoolean(gameKey("overlay_" + item, titleId), overlayItem(c, item));
	}

	public static void overlayItem(Context c, String item, String titleId, boolean on) {
		if (titleId == null) {
			overlayItem(c, item, on);
			return;
		}
		of(c).edit().putBoolean(gameKey("overlay_" + item, titleId), on).commit();
	}

	public static void overlayDefault(Context c, String titleId) {
		// Removes the master switch and every item key in a single commit, so the game follows the
		// global overlay settings again.
		SharedPreferences.Editor e = of(c).edit().remove(gameKey("overlay", titleId));
		for (String item : OVERLAY_KEYS) e.remove(gameKey("overlay_" + item, titleId));
		e.commit();
	}

	public static boolean ownOverlay(Context c, String titleId) {
		SharedPreferences prefs = of(c);
		// True if the master switch or any single item is stored for the game.
		if (prefs.contains(gameKey("overlay", titleId))) return true;
		for (String item : OVERLAY_KEYS) {
			if (prefs.contains(gameKey("overlay_" + item, titleId))) return true;
		}
		return false;
	}

	public static boolean ownRate(Context c, String titleId) {
		return of(c).getBoolean(gameKey("own_rate", titleId), false);
	}

	// Writes only when the value changes.
	public static void ownRate(Context c, String titleId, boolean on) {
		// Skips the disk write when the value is unchanged. This includes false while nothing is
		// stored, since the getter already reads false.
		if (ownRate(c, titleId) != on) {
			of(c).edit().putBoolean(gameKey("own_rate", titleId), on).commit();
		}
	}

	public static String folder(Context c, String name) {
		return of(c).getString("folder_" + name, null);
	}

	public static void folder(Context c, String name, String path) {
		of(c).edit().putString("folder_" + name, path).commit();
	}

	public static String migratedFrom(Context c, String titleId) {
		return of(c).getString(gameKey("save_migrated", titleId), null);
	}

	public static void migratedFrom(Context c, String titleId, String from) {
		put(c, gameKey("save_migrated", titleId), from);
	}

	// The legacy "hotfix_updates" switch is passed along only when it was ever stored.
	public static String updateChannel(Context c) {
		SharedPreferences prefs = of(c);
		// Without a stored channel, UpdateCheck.channel receives null for it.
		return UpdateCheck.channel(prefs.getString("update_channel", null),
				prefs.contains("hotfix_updates") ? Boolean.valueOf(prefs.getBoolean("hotfix_updates", true)) : null);
	}

	public static void updateChannel(Context c, String channel) {
		// Writes the legacy hotfix_updates flag next to the channel, as the inverse of
		// UpdateCheck.skipsHotfix, so both keys agree.
		of(c).edit().putString("update_channel", channel).putBoolean("hotfix_updates", !UpdateCheck.skipsHotfix(channel)).commit();
	}

	public static String updateSeen(Context c) {
		return of(c).getString("update_seen", "");
	}

	public static void updateSeen(Context c, String version) {
		// apply() queues the write asynchronously, unlike the commit() calls elsewhere.
		of(c).edit().putString("update_seen", version).apply();
	}

	// Drops the game's own values for every setting that has a recommendation.
	public static void backToRecommended(Context c, String titleId) {
		SharedPreferences.Editor e = of(c).edit();
		// custom_card is always removed, whatever the recommendations are.
		e.remove(gameKey("custom_card", titleId));
		for (Recommend.State state : recStates(c, titleId)) {
			// Settings without a recommendation keep the game's own values.
			if (state.recommended != null) {
				// Recommend.prefKeys supplies the stored keys for each setting and is told whether
				// the game uses DLSS.
				for (String key : Recommend.prefKeys(state.setting, dlssGame(titleId))) {
					e.remove(gameKey(key, titleId));
				}
			}
		}
		// All removals land in one commit.
		e.commit();
	}

	public static File backupsDir(File file, String titleId) {
		// For example, a file "/a/b/c.dat" gives "/a/b/save-backups/" plus the title id.
		// getAbsoluteFile resolves a relative name first, so a bare file name still has a parent.
		return new File(file.getAbsoluteFile().getParentFile(), "save-backups/" + titleId);
	}

	public static File oldSaveDefault(File file, String titleId) {
		// Same layout as backupsDir, under "saves/" instead.
		return new File(file.getAbsoluteFile().getParentFile(), "saves/" + titleId);
	}

	public static void dismissShaderUpdate(Context c, String titleId, String version) {
		// Stores the dismissed version; a null version removes it.
		put(c, gameKey("shader_update_dismissed", titleId), version);
	}

	public static boolean shaderUpdateDismissed(Context c, String titleId, String version) {
		// The dismissal holds only for the exact stored version, so a different version compares
		// unequal and shows again.
		return version.equals(of(c).getString(gameKey("shader_update_dismissed", titleId), ""));
	}

	public static void undismissShaderUpdate(Context c, String titleId) {
		put(c, gameKey("shader_update_dismissed", titleId), null);
	}

	// The title id the activity was started for, or null.
	public static String gameOf(Context c) {
		if (!(c instanceof Activity)) return null;
		Intent intent = ((Activity) c).getIntent();
		// Read from the "title_id" extra; a missing intent or an empty extra gives null.
		String titleId = intent == null ? null : intent.getStringExtra("title_id");
		return titleId != null && !titleId.isEmpty() ? titleId : null;
	}

	private static String optionLabel(String titleId, String setting) {
		Profile p = Profile.of(titleId);
		if (p != null) {
			for (Profile.Option option : p.options) {
				// Matches settings named "option." plus the option's env; a setting with no match
				// returns its own name.
				if (setting.equals("option." + option.env)) return option.label;
			}
		}
		return setting;
	}

	private static boolean own(Context c, String key, String titleId) {
		return of(c).contains(gameKey(key, titleId));
	}

	public static String recCardName(Context c, String titleId, String setting, String value) {
		String name = recName(c, titleId, setting, value);
		// Values other than on and off use recName's text, with " cap" added for fps caps and a
		// "Dynamic resolution " prefix for drs. For example, "30" for fps_cap becomes "30 fps
		// cap".
		if (!value.equals("on") && !value.equals("off")) {
			if (setting.equals("fps_cap")) return name + " cap";
			return setting.equals("drs") ? "Dynamic resolution " + name : name;
		}
		// On and off values keep their raw lowercase text after a label, e.g. "Hold 60 on".
		String label = setting.equals("hold60") ? "Hold 60"
				: setting.startsWith("option.") ? optionLabel(titleId, setting) : Recommend.label(setting);
		return label + " " + value;
	}

	public static String recName(Context c, String titleId, String setting, String value) {
		if (setting.equals("res_preset")) {
			ResPresets.Preset preset = ResPresets.of(ResPresets.presets(Profile.of(titleId)), value);
			return preset == null ? value : preset.label;
		}
		if (setting.equals("driver")) {
			// state turns ":system" into "system", which is shown as "System". Other driver values
			// are looked up by installed folder name and, if none matches, fall through to the
			// rules below.
			if (value.equals("system")) return "System";
			for (GpuDriver.Info d : GpuDriver.installed(c)) {
				if (d.dir.getName().equals(value)) return d.name;
			}
		}
		if (value.equals("on")) return "On";
		if (value.equals("off")) return "Off";
		if (setting.equals("upscaler")) {
			boolean dlss = dlssGame(titleId);
			// A value found in the DLSS or upscaler list is replaced by the label at the same
			// index, and any text from " (" onward is then cut. For example, "Name (detail)"
			// becomes "Name".
			int index = Recommend.index(dlss ? Recommend.DLSS_MODES : Recommend.UPSCALERS, value);
			if (index >= 0) value = Tx.arr(dlss ? R.array.arr_dlss_modes : R.array.arr_upscaler_modes)[index];
			return value.contains(" (") ? value.substring(0, value.indexOf(" (")) : value;
		}
		if (setting.equals("drs")) {
			// Recommend.DRS_VALUES shares its indexing with DRS_NAMES, since recStates reads
			// DRS_VALUES at the index drs returns.
			int index = Recommend.index(Recommend.DRS_VALUES, value);
			if (index >= 0) return DRS_NAMES[index];
		} else if (setting.equals("fps_cap")) {
			// "own" becomes "the game's own", and any other cap gets " fps" appended.
			return value.equals("own") ? "the game's own" : value.concat(" fps");
		}
		return value;
	}

	public static List<Recommend.State> recStates(Context c, String titleId) {
		List<Recommend.State> states = new ArrayList<>();
		Profile p = Profile.of(titleId);
		// A title without a profile gets no rows.
		if (p == null) return states;
		// Recommendations are computed once and shared by every row.
		Map<String, String> recs = recommended(c, titleId);
		if (!ResPresets.presets(p).isEmpty()) {
			// The resolution row appears only for games that have presets.
			states.add(state("res_preset", resolutionChoice(c, titleId), ownResolution(c, titleId), recs));
		}
		// The driver row counts as the game's own when GpuDriver.choice returns a value for the
		// game.
		states.add(state("driver", driverChoice(c, titleId), GpuDriver.choice(c, titleId) != null, recs));
		boolean dlss = dlssGame(titleId);
		// DLSS games show a DLSS mode and other games an upscaler mode, each read at the index
		// GameUpscaler stores for the game.
		states.add(state("upscaler",
				dlss ? Recommend.DLSS_MODES[GameUpscaler.dlssMode(c, titleId)] : Recommend.UPSCALERS[GameUpscaler.mode(c, titleId)],
				dlss ? GameUpscaler.ownDlssMode(c, titleId) : GameUpscaler.ownMode(c, titleId), recs));
		if (steps(titleId)) {
			states.add(state("hold60", Recommend.onOff(hold60(c, titleId)), own(c, "hold60", titleId), recs));
		}
		boolean isLimited = limited(titleId);
		// Limited games show their pace cap and other games their fps cap, formatted by
		// Recommend.capName with the limited flag.
		states.add(state("fps_cap", Recommend.capName(isLimited ? paceCap(c, titleId) : fpsCap(c, titleId), isLimited),
				ownFpsCap(c, titleId), recs));
		if (drsGame(titleId)) {
			states.add(state("drs", Recommend.DRS_VALUES[drs(c, titleId)], ownDrs(c, titleId), recs));
		}
		if (p.vegetationDetail) {
			states.add(state("vegetation", Recommend.onOff(fullVegetation(c, titleId)), own(c, "full_vegetation", titleId), recs));
		}
		if (skipLayersGame(titleId)) {
			states.add(state("skip_layers", Recommend.onOff(skipLayers(c, titleId)), own(c, "vk_skip_layers", titleId), recs));
		}
		// Each profile option adds a row with the option's own label, its recommendation under
		// "option." plus env, and its "opt_" key as the own check.
		for (Profile.Option option : p.options) {
			String setting = "option." + option.env;
			states.add(new Recommend.State(setting, option.label, Recommend.onOff(gameOption(c, titleId, option.env)),
					own(c, "opt_" + option.env, titleId), recs.get(setting)));
		}
		return states;
	}

	// ":system" is shown as "system" on driver rows.
	private static Recommend.State state(String setting, String value, boolean own, Map<String, String> recs) {
		String shown = setting.equals("driver") && ":system".equals(value) ? "system" : value;
		String recommended = recs.get(setting);
		// The recommended driver gets the same mapping, so both sides read "system" for the system
		// driver.
		String shownRecommended = setting.equals("driver") && ":system".equals(recommended) ? "system" : recommended;
		return new Recommend.State(setting, Recommend.label(setting), shown, own, shownRecommended);
	}

	public static Map<String, String> recommended(Context c, String titleId) {
		Profile p = titleId == null ? null : Profile.of(titleId);
		// Unknown titles, and profiles without recommendations, get an immutable empty map.
		if (p == null || p.recommend.isEmpty()) return Collections.emptyMap();
		// Values depend on the facts of the currently chosen driver, and are copied into a
		// LinkedHashMap so "driver" can be added.
		Map<String, String> values = new LinkedHashMap<>(Recommend.values(Recommend.parse(p.recommend),
				facts(c, driverChoice(c, titleId))));
		String driver = recommendedDriver(c, titleId);
		// The driver recommendation replaces any "driver" entry from the parsed values.
		if (driver != null) values.put("driver", driver);
		return values;
	}

	public static void remove(SharedPreferences prefs, String[] keys) {
		// Uses one editor and one commit for all keys; it works on any preferences file, not only
		// "launcher".
		SharedPreferences.Editor e = prefs.edit();
		for (String key : keys) e.remove(key);
		e.commit();
	}

	public static void resetGame(Context c, String titleId) {
		SharedPreferences.Editor e = of(c).edit();
		// Removes the GAME_SETTINGS keys, lp_mode, every overlay item and every profile option for
		// the game, all in one commit.
		for (String key : GAME_SETTINGS) e.remove(gameKey(key, titleId));
		e.remove(gameKey("lp_mode", titleId));
		for (String item : OVERLAY_KEYS) e.remove(gameKey("overlay_" + item, titleId));
		// TouchControls.lookDefault runs while this editor is still uncommitted; whatever it
		// writes is not part of this batch.
		TouchControls.lookDefault(c, titleId);
		Profile p = Profile.of(titleId);
		if (p != null) {
			for (Profile.Option option : p.options) e.remove(gameKey("opt_" + option.env, titleId));
		}
		e.commit();
	}

	public static String startScene(Context c, String titleId) {
		List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(titleId));
		// Without presets, the stored scene is returned as is, "" when none is stored.
		if (presets.isEmpty()) return sceneRes(c, titleId);
		return ResPresets.scene(presets, resolutionChoice(c, titleId), sceneRes(c, titleId));
	}

	public static OwnSetting.Store store(SharedPreferences prefs) {
		// An adapter that exposes these preferences to OwnSetting through Store. Each method is a
		// direct read that returns the caller's fallback when the key is absent.
		return new OwnSetting.Store() {
			@Override
			public boolean bool(String key, boolean fallback) {
				return prefs.getBoolean(key, fallback);
			}

			@Override
			public boolean has(String key) {
				return prefs.contains(key);
			}

			@Override
			public int num(String key, int fallback) {
				return prefs.getInt(key, fallback);
			}

			@Override
			public float real(String key, float fallback) {
				return prefs.getFloat(key, fallback);
			}
		};
	}
}
