/*
 * The home screen activity: it shows games as art tiles, works out for each game what keeps it
 * from starting, and hosts the settings rows and the pickers that write to Prefs. The games list,
 * the shader progress map, the work tiles and the selected tile are shared by the tile-building
 * and status code. Every edit to saved games takes the Game.class lock, reloads the list from
 * storage, changes it, saves it and then refreshes, so no edit overwrites another. While the
 * activity is resumed, a main-looper handler polls the on-device samples and refreshes when their
 * signature changes.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

public final class MainActivity extends Activity {
	private BananaBackgroundView bananas;
	private View settingsButton, updateDot;
	/**
	 * Value rows of the settings page, relabelled together by refreshSettings; they are null until
	 * that page is built.
	 */
	private Ui.Setting gpuRow, timeRow, resRow, upsRow, sharpRow, drsRow, capRow, lsfgRow, dispRow, sizeRow, lookRow,
			motionRow, panelRow, oneRow, updateRow, overlayRow;
	private LinearLayout gameBox;
	/** The tile shown as selected. */
	private View selectedTile;
	/**
	 * The games behind the tiles, in the order orderRecent reads their ids from.
	 */
	private final List<Game> games = new ArrayList<>();
	/** The shader progress each status last showed. Weakly keyed: a removed card takes its entry with it. */
	private final Map<TextView, Float> shaderProgress = new WeakHashMap<>();
	/**
	 * Posts to the main looper, so sampleTick always runs on the interface thread.
	 */
	private final Handler updateUi = new Handler(Looper.getMainLooper());
	/** The last seen sample signature, to notice a change. */
	private String sampleSig = "";
	/**
	 * Gates sampleTick: once this is false, a pending tick returns without polling again.
	 */
	private boolean resumed;
	private final Runnable sampleRun = this::sampleTick;

	/**
	 * Keeps the saved game order: the first call stores the order now on screen, and later calls
	 * reorder it by recent use.
	 */
	private void orderRecent() {
		List<String> ids = new ArrayList<>();
		for (Game g : games) {
			ids.add(g.orderId());
		}
		// With no games there is nothing to order, and the first-time switch stays off until there
		// are some.
		if (ids.isEmpty()) {
			return;
		}
		// The first time, what is on screen is frozen as the saved order;
		// after that the order is updated by recent use.
		if (!Prefs.orderRecent(this)) {
			List<String> shownIds = new ArrayList<>();
			for (Game g : shownGames()) {
				shownIds.add(g.orderId());
			}
			Prefs.gameOrder(this, GameOrder.write(shownIds));
			Prefs.orderRecent(this, true);
			return;
		}
		// The saved order is only overwritten when GameOrder.recent returns a list; a null result
		// leaves it as it is.
		List<String> ordered = GameOrder.recent(Prefs.gameOrder(this), ids);
		if (ordered != null) {
			Prefs.gameOrder(this, ordered);
		}
	}

	/**
	 * Tiles hooked up as preparation work; refreshDemo clears this list before it builds new
	 * tiles.
	 */
	private final List<TileInfo> workTiles = new ArrayList<>();

	/** Shows a tile's status over its art: a ring for running shader work, else a dark pane with text and an optional bar. */
	private void overlay(View pane, TextView title, ProgressBar bar, ProgressRing ring, TextView status) {
		// A pane that carries a tag is left as it is on every call.
		if (pane.getTag() != null) {
			return;
		}
		// The kind is a bit set: bit 4 hides the status, bit 1 marks shader work and bit 2 marks
		// work that is running.
		int kind = kindOf(status);
		ring.setVisibility(View.GONE);
		// The status without its leading dot marks.
		String text = status.getText().toString().replaceFirst("^[\\u25CF\\u2022\\s]+", "").trim();

		if (text.isEmpty() || (kind & 4) != 0) {
			pane.setVisibility(View.GONE);
			return;
		}
		boolean shaders = (kind & 1) != 0;
		boolean running = (kind & 2) != 0;

		// Running shader work shows only the ring, with the last progress stored for this status
		// view, and the text pane stays hidden.
		if (shaders && running) {
			pane.setVisibility(View.GONE);
			Float got = shaderProgress.get(status);
			// -1 when no progress is known yet.
			ring.set(got == null ? -1f : got);
			ring.setContentDescription(text);
			ring.setVisibility(View.VISIBLE);
			return;
		}

		// Shader panes use a lighter translucent black (alpha 0x66) than other statuses (alpha
		// 0xB3), so more of the art shows through.
		pane.setBackground(Ui.round(shaders ? 0x66000000 : 0xB3000000, dp(22), 0, 0));
		// Shader statuses drop everything up to the middle dot.
		title.setText(shaders ? text.replaceFirst("^[^\\u00b7]*\\u00b7\\s*", "") : text);
		// The indeterminate bar appears only for running work that is not shader work, because
		// shader work returned above.
		bar.setVisibility(running ? View.VISIBLE : View.GONE);
		pane.setVisibility(View.VISIBLE);
	}

	/** Lets the user choose which items the in-game overlay shows. */
	private void overlayItems() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		// The rows write their choices straight to Prefs; refreshing when the sheet is dismissed
		// updates the item count shown on the overlay row.
		Overlay.rows(this, box, null, null);
		Ui.sheet(this, Tx.s(R.string.home_overlay), box)
				.setPositiveButton(Tx.s(R.string.common_done), null)
				.setOnDismissListener(d -> refresh())
				.show();
	}

	/** Explains why the pack cannot start the game and offers to pick another pack or prepare again. */
	private void packProblem(Game g, String why, String detail, Runnable pickAnother) {
		File gameDir = new File(g.gameDir);
		// Prepare again is offered only for a game that is a dump on the device, because only such
		// a game can be rewritten.
		boolean onDevice = Ondevice.isDump(gameDir);
		AlertDialog.Builder dialog = Ui.explain(this, Tx.s(R.string.home_the_pack_cannot_start_this),
				why + (onDevice ? Tx.s(R.string.home_n_nprepare_again_rewrites_the) : ""),
				(detail.isEmpty() ? "" : detail + "\n") + "Pack: " + g.packDir)
				.setNegativeButton(Tx.s(R.string.common_cancel), null)
				.setNeutralButton(Tx.s(R.string.home_pick_pack_folder), (d, w) -> pickAnother.run());
		if (onDevice) {
			dialog.setPositiveButton(Tx.s(R.string.common_prepare_again), (d, w) -> repackDialog(gameDir));
		}
		dialog.show();
	}

	private static String padPanelLabel(int index) {
		// The index selects the opening method from the array, and the same touch hint follows it.
		return Tx.arr(R.array.arr_pad_open)[index] + Tx.s(R.string.game_by_touch_swipe_or_back);
	}

	/** The view holding the page, or the background itself when it has no parent view. */
	private View pageRoot() {
		// Used where the whole page is needed rather than the background alone.
		return bananas.getParent() instanceof View ? (View) bananas.getParent() : bananas;
	}

	/** The scroll view laid over the background, if there is one. */
	private ScrollView pageScroll() {
		ViewGroup parent = (FrameLayout) bananas.getParent();
		// The scroll view is looked for only at child index 1, directly after the background.
		if (parent.getChildCount() > 1 && parent.getChildAt(1) instanceof ScrollView) {
			return (ScrollView) parent.getChildAt(1);
		}
		return null;
	}

	/**
	 * Both entries share one choice list; which is 0 for the panel size and 1 for the text size,
	 * and the same value decides which preference the pick is written to.
	 */
	private void panelLook() {
		String[] items = new String[2];
		String[] names = {Tx.s(R.string.game_size), Tx.s(R.string.game_text_size)};
		AlertDialog.Builder builder = new PadFocus.Builder(this).setTitle(Tx.s(R.string.settings_panel_look));
		items[0] = names[0] + ": " + Tx.arr(R.array.arr_panel_look)[Prefs.panelSize(this)];
		items[1] = names[1] + ": " + Tx.arr(R.array.arr_panel_look)[Prefs.panelText(this)];
		builder.setItems(items, (dialog, which) -> pick(names[which], Tx.arr(R.array.arr_panel_look),
						which == 0 ? Prefs.panelSize(this) : Prefs.panelText(this), choice -> {
							if (which == 0) {
								Prefs.panelSize(this, choice);
							} else {
								Prefs.panelText(this, choice);
							}
						}))
				.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}

	/** A single-choice setting picker. */
	private void pick(String title, String[] choices, int checked, IntConsumer onPick) {
		new PadFocus.Builder(this).setTitle(title)
				.setSingleChoiceItems(choices, checked, (dialog, which) -> {
					dialog.dismiss();
					onPick.accept(which);
					refreshSettings();
				})
				.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}

	/**
	 * The picker result comes back under request code 5 and asks for persistable read access, so
	 * the file can be opened again later.
	 */
	private void pickNup() {
		Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// Starts the picker at the root of the primary storage.
		intent.putExtra("android.provider.extra.INITIAL_URI",
				Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
		startActivityForResult(intent, 5);
	}

	/**
	 * Audio files only; the result comes back under request code 8.
	 */
	private void pickSound() {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 8);
	}

	/** Lets the user choose which gamepad is player one. */
	private void playerOne() {
		// The lists stay index-aligned: entry 0 is Automatic with an empty id, then one entry per
		// connected pad.
		List<String[]> pads = gamepadsNow();
		String current = Prefs.padFirst(this);
		List<String> labels = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		labels.add(Tx.s(R.string.game_automatic));
		ids.add("");
		for (String[] pad : pads) {
			labels.add(pad[1]);
			ids.add(pad[0]);
		}
		// Keeps a chosen pad that is not connected right now.
		if (!current.isEmpty() && !ids.contains(current)) {
			labels.add(Tx.s(R.string.settings_player_one_away));
			ids.add(current);
		}
		// If the saved pad is "" the checked index is 0 (Automatic); a saved pad that is away was
		// appended above, so indexOf finds it at the end.
		pick(Tx.s(R.string.game_player_1), labels.toArray(new String[0]), Math.max(0, ids.indexOf(current)),
				which -> Prefs.padFirst(this, ids.get(which)));
	}

	/**
	 * Mirrors playerOne: empty means Automatic, a connected pad gives its name, and any other
	 * saved id reads as away.
	 */
	private String playerOneLabel() {
		String current = Prefs.padFirst(this);
		if (current.isEmpty()) {
			return Tx.s(R.string.game_automatic);
		}
		for (String[] pad : gamepadsNow()) {
			if (pad[0].equals(current)) {
				return pad[1];
			}
		}
		return Tx.s(R.string.settings_player_one_away);
	}

	/**
	 * Makes a short, still tap on empty background pop a banana at that spot; the listener always
	 * returns false, so the touch still reaches the views beneath.
	 */
	private View.OnTouchListener popListener(ViewGroup pane) {
		final float slop = ViewConfiguration.get(this).getScaledTouchSlop();
		return new View.OnTouchListener() {
			float x, y;
			boolean holding;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						x = e.getX();
						y = e.getY();
						// The pop only counts on the background, not over a card.
						holding = emptyAt(pane, e.getX(), e.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						// Only a still press pops.
						if (Math.abs(e.getX() - x) > slop || Math.abs(e.getY() - y) > slop) {
							holding = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						// A hold past the long-press timeout does not pop, so long presses stay
						// free for other uses.
						if (holding && e.getEventTime() - e.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
							int[] v2 = new int[2];
							int[] b2 = new int[2];
							v.getLocationInWindow(v2);
							bananas.getLocationInWindow(b2);
							// Converts the touch from view coordinates to background coordinates
							// through window positions: a view at (100, 200) touched at (10, 20),
							// with the background at (0, 50), pops at (110, 170).
							bananas.popAt(v2[0] + e.getX() - b2[0], v2[1] + e.getY() - b2[1]);
						}
						holding = false;
						break;
					default:
						holding = false;
				}
				return false;
			}
		};
	}

	/** The line the pops add up in, with a grouped number. */
	private String poppedLine(long count) {
		// Grouping follows the device locale, so 12345 shows as 12,345 in English.
		return "Bananas Popped: " + NumberFormat.getIntegerInstance().format(count);
	}

	/** The tile that stands for the preparation job being watched. */
	private View prepTile() {
		TextView status = Ui.status(this, "", R.color.bn_text_2);
		// Tag 4 is the same value refreshDemo gives to finished shader statuses.
		status.setTag(Integer.valueOf(4));
		// Tapping this tile opens the dump picker rather than a game.
		ViewGroup tile = artTile(Ondevice.jobName(), status, new LinearLayout(this), preparing -> pickDump());
		TextView title = (TextView) tile.getChildAt(0);
		File dump = Ondevice.jobDump();
		if (dump != null) {
			// The job name is only a first title; the dump's metadata, when there is a dump, can
			// replace it through the callback.
			GameMeta.load(dump, title::setText);
		}
		return tile;
	}

	/** What keeps a game from starting, and how the home screen describes it. */
	public static final class Problem {
		/**
		 * Set for unsupported or romfs builds, where preparing again does not help.
		 */
		boolean anyway;
		boolean legacy;
		boolean onDemand;
		boolean playable;
		/**
		 * The game file path is gone and must be picked again.
		 */
		boolean repick;
		/**
		 * A preparation job stopped before it finished and can be resumed.
		 */
		boolean resume;
		/** A save folder that is gone. */
		File saveGone;
		boolean shadersOnly;
		/**
		 * A rewrite is under way, so the game can only wait.
		 */
		boolean working;
		ShaderState.Off off = ShaderState.Off.NONE;
		String reason = "";
		String detail = "";
		final String label;
		final boolean prepare;

		public Problem(String label, boolean prepare) {
			this.label = label;
			this.prepare = prepare;
		}
	}

	/** What is missing for a game to start, or null when it is fine. */
	private Problem problem(Game g) {
		File pack = new File(g.packDir);
		File dump = new File(g.gameDir);
		File gone = Folders.goneSave(this, g);
		if (gone != null) {
			Problem p = new Problem(Tx.s(R.string.prepare_save_folder_gone), false);
			p.saveGone = gone;
			p.reason = GameFile.saveGoneText(gone.getName());
			p.detail = gone.getPath();
			return p;
		}
		// The game file is named by a path that may no longer exist.
		String goneDetail = gone(g);
		if (goneDetail != null) {
			Problem p = new Problem(Tx.s(R.string.home_game_file_gone), false);
			p.repick = true;
			p.reason = GameFile.goneText(dump.getName());
			p.detail = goneDetail;
			return p;
		}
		boolean needsPreparing = Ondevice.isDump(dump);
		String packError = null;
		Pack built = null;
		// A pack that cannot be read is not an error here: its message is kept for the detail text
		// and built stays null.
		try {
			built = Pack.read(pack);
		} catch (IOException failed) {
			packError = failed.getMessage();
		}

		String modProblem = built == null ? null : built.unfinishedModule();
		// The pack checks below only run for a pack that was read and whose modules all finished.
		if (built != null && modProblem == null) {
			// A rewrite of this pack is under way.
			if (PackCheck.rewriting(this, pack, dump, built.titleId) != null) {
				Problem p = new Problem(Tx.s(R.string.home_preparing), false);
				p.working = true;
				return p;
			}

			// The pack has to match the game's build, not only its paths.
			BuildCheck.Result buildCheck = BuildCheck.build(built, dump);
			if (!buildCheck.ok()) {
				Log.w("daltavik", g.titleId + " " + g.gameDir + " with pack " + g.packDir + ": " + buildCheck.label() + ": " + buildCheck.detail);
				// Preparing again is offered only for a dump whose pack is for another build or is
				// missing; other mismatches keep prepare false.
				Problem p = new Problem(buildCheck.label(), needsPreparing
						&& (buildCheck.kind == BuildCheck.Kind.OTHER_BUILD || buildCheck.kind == BuildCheck.Kind.MISSING));
				// An unsupported version is not cured by preparing again.
				p.anyway = buildCheck.kind == BuildCheck.Kind.UNSUPPORTED
						|| buildCheck.kind == BuildCheck.Kind.ROMFS;
				p.reason = p.anyway
						? Tx.s(R.string.home_unsupported_version_parts_of_the)
						: p.prepare ? Tx.s(R.string.home_the_pack_is_for_another) : "";
				p.detail = buildCheck.message + "\n\n" + buildCheck.detail + "\nPack: " + pack;
				return p;
			}

			// Shaders can be built on demand: the game is ready.
			if (Pack.libraryProblem(pack, g.titleId) != null) {
				// When shaders can be built on demand, the game counts as ready, so the
				// shaders-needed case below is skipped.
				if (Pack.shadersOnDemand(pack, g.titleId, Prefs.layerEnv(this, g.titleId))) {
					Problem p = new Problem(Tx.s(R.string.home_ready), false);
					p.onDemand = true;
					p.shadersOnly = true;
					p.reason = new StringBuilder().append(Tx.s(R.string.prepare_no_shaders_yet))
							.append(" ").append(Tx.s(needsPreparing
							? R.string.prepare_build_all_makes_set : R.string.prepare_import_library_makes_set)).toString();
					p.detail = Pack.libraryProblem(pack, g.titleId);
					return p;
				}
			}

			if (Pack.libraryProblem(pack, g.titleId) != null) {
				Problem p = new Problem(Tx.s(R.string.game_shaders_needed), needsPreparing);
				p.shadersOnly = true;
				// A playable library, or failing that a legacy one, lets the game start with its
				// shaders; in either case the game keeps only its label, with no reason or detail.
				p.playable = Pack.playableLibrary(pack, g.titleId) != null;
				p.legacy = !p.playable && Pack.legacyLibrary(pack, g.titleId) != null;
				if (!p.playable && !p.legacy) {
					p.off = GameSettings.layerOff(this, pack, g.titleId);
					p.reason = GameSettings.neededText(pack, g.titleId, p.off, needsPreparing);
					p.detail = Pack.libraryProblem(pack, g.titleId);
				}
				return p;
			}
			return null;
		}

		// A stopped job takes priority in the status: a dump with a stopped job reads "not
		// finished" rather than "needs preparing".
		Job j = stoppedJob(dump, g.titleId);
		String status = j != null ? Tx.s(R.string.home_preparing_not_finished)
				: needsPreparing ? Tx.s(R.string.home_needs_preparing)
				: built == null ? Tx.s(R.string.home_no_pack)
				: Tx.s(R.string.home_pack_unfinished);
		Problem p = new Problem(status, needsPreparing || j != null);
		p.resume = j != null;
		// The pack counts as broken only when it is a folder with a pack.tsv that still failed to
		// read.
		p.reason = needsPreparing || j != null
				? PrepareText.needsPreparing(pack.isDirectory() && packError != null
						&& new File(pack, "pack.tsv").exists(),
						modProblem != null, j != null)
				: Tx.s(R.string.home_this_game_has_no_pack_3);
		// Without a read error the detail names the module whose rewrite did not finish, e.g.
		// "main.android.key is missing".
		p.detail = (j != null ? j.statusText(false) + "\n\n" : "") + (packError != null ? packError
				: modProblem + ".android.key is missing: the rewrite of " + modProblem + " did not finish.")
				+ "\nPack: " + pack + (j != null ? "\n" + j.errorDetail() : "");
		return p;
	}

	/**
	 * Builds tiles from DEMO, where each entry is a title, a status and a colour, in place of the
	 * real games.
	 */
	private void refreshDemo() {
		gameBox.removeAllViews();
		selectedTile = null;
		workTiles.clear();
		ViewGroup box = homeBox();
		for (String[] demo : DEMO) {
			boolean problemCard = demo[1].startsWith("Not");
			boolean shadersFailedCard = demo[1].startsWith("Ready");
			boolean shaderWorkCard = demo[1].contains("updating shaders");
			TextView subtitle = Ui.status(this, demo[1], problemCard ? R.color.bn_danger
					: shadersFailedCard && !demo[1].contains("update")
					? R.color.bn_leaf : R.color.bn_accent);
			// Tags by status text: "...ing shaders" gives 3, "Ready" without "update" gives 4, any
			// other "Ready" gives 1, and everything else gives 0.
			subtitle.setTag(Integer.valueOf(demo[1].contains("ing shaders") ? 3 : shadersFailedCard && !demo[1].contains("update") ? 4 : shadersFailedCard ? 1 : 0));
			if (shaderWorkCard) {
				// Shader work starts at 40%, so its ring shows partly filled.
				shaderProgress.put(subtitle, 0.4f);
			}
			ViewGroup pane = artTile(demo[0], subtitle, new LinearLayout(this),
					c -> Toast.makeText(this, demo[0] + ": " + demo[1], Toast.LENGTH_SHORT).show());
			TextView title = (TextView) pane.getChildAt(0);
			title.setBackground(Ui.round(Color.parseColor(demo[2]), dp(22), 0, 0));
			title.setTextColor(Color.WHITE);
			addTile(box, pane);
			// Preparing cards get the hooks of real work.
			if (demo[1].startsWith("Prepar")) {
				workTile(pane);
			}
		}
		startSelection(box);
	}

	/** Relabels the settings from the prefs, so going back shows the truth. */
	private void refreshSettings() {
		// The rows do not exist until the settings page is built, so before that there is nothing
		// to relabel.
		if (overlayRow == null) {
			return;
		}
		updateRow.value(Updater.versionText(this));
		boolean on = Prefs.overlay(this);
		// The toggle is set only when it differs from the pref, so an unchanged toggle is left
		// alone.
		if (overlayRow.toggle.isChecked() != on) {
			overlayRow.toggle.setChecked(on);
		}
		int shown = 0;
		for (String[] item : Overlay.ITEMS) {
			if (Prefs.overlayItem(this, item[0])) {
				shown++;
			}
		}
		// For example, 3 of 8 items switched on reads "On, 3 of 8 items".
		overlayRow.value(on ? Tx.s(R.string.home_on_n_of_m_items, shown, Overlay.ITEMS.length) : Tx.s(R.string.game_off));
		resRow.value(resLabel());
		capRow.value(capLabel(Prefs.fpsCap(this)));
		upsRow.value(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(this)]);
		sharpRow.value(GameUpscaler.sharpName(GameUpscaler.sharp(this)));
		// Sharpness only applies to upscaler mode 2.
		sharpRow.view.setVisibility(GameUpscaler.mode(this) == 2 ? View.VISIBLE : View.GONE);
		drsRow.value(Prefs.DRS_NAMES[Prefs.drs(this)]);
		// Also says when the library is missing from the device.
		lsfgRow.value(Lsfg.on(this) ? Lsfg.label(this, null)
				+ (Lsfg.find(this) == null ? Tx.s(R.string.home_lossless_dll_missing) : "") : Tx.s(R.string.game_off));
		dispRow.value(Tx.arr(R.array.arr_display)[Prefs.stretch(this) ? 1 : 0]);
		sizeRow.value(GameSettings.sizeNames()[GameSettings.sizeIndex(Prefs.pictureSize(this))]);
		lookRow.value(GameSettings.touchLookValue(this, null));
		motionRow.value(Prefs.MOTION_NAMES[Prefs.motionSens(this)]);
		panelRow.value(Tx.arr(R.array.arr_panel_look)[Prefs.panelSize(this)] + " · " + Tx.arr(R.array.arr_panel_look)[Prefs.panelText(this)]);
		oneRow.value(playerOneLabel());
		GpuDriver.Info sel = GpuDriver.selected(this);
		gpuRow.value(sel == null ? Tx.s(R.string.common_system) : sel.label());
		timeRow.value(TimeOfDay.label(this));
	}

	/** Shows the update dot, and names a waiting update in the settings button's description. */
	private void refreshUpdateDot() {
		if (updateDot == null) {
			return;
		}
		boolean show = Updater.dot(this);
		updateDot.setVisibility(show ? View.VISIBLE : View.GONE);
		// Reads the waiting update once into a local, so the check and the label below see the
		// same value.
		UpdateCheck.Update pending = Updater.waiting;
		settingsButton.setContentDescription(Tx.s(R.string.home_settings)
				+ (show && pending != null ? ", " + Tx.s(R.string.settings_update_ready, pending.label()) : ""));
	}

	/** Re-points the game at the given file, off the interface thread. */
	private void relinkTo(Game g, File file) {
		// Storage is read and written off the interface thread, and the refresh is posted back to
		// it.
		new Thread(() -> {
			synchronized (Game.class) {
				List<Game> owned = Game.load(this);
				for (Game h : owned) {
					// Every saved entry with the same order id is updated, not only the first one.
					if (h.orderId().equals(g.orderId())) {
						h.gameDir = file.getPath();
					}
				}
				Game.save(this, owned);
			}
			runOnUiThread(this::refresh);
		}, "nx-relink").start();
	}

	private void removeEntries(List<String> ids) {
		// Under the storage lock, so removals on different threads do not undo each other.
		synchronized (Game.class) {
			// Reloads from storage instead of using the games field, so entries saved elsewhere
			// are not lost.
			List<Game> games = Game.load(this);
			games.removeIf(g -> ids.contains(g.orderId()));
			Game.save(this, games);
		}
		refresh();
	}

	/** Saves a custom title for one game. */
	private void renameGame(Game g) {
		EditText input = new EditText(this);
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setSingleLine(true);
		input.setText(g.name);
		input.setSelection(input.getText().length());
		new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_rename_game)).setView(input)
			.setPositiveButton(Tx.s(R.string.game_save), (dialog, which) -> {
				// The new name also goes to every saved entry that shares this game's pack, so all
				// of them show the same title.
				g.setName(input.getText().toString());
				synchronized (Game.class) {
					List<Game> owned = Game.load(this);
					for (Game h : owned) {
						if (g.samePack(h)) {
							h.setName(g.name);
						}
					}
					Game.save(this, owned);
				}
				refresh();
			})
			.setNegativeButton(Tx.s(R.string.common_cancel), null)
			.show();
	}

	private String resLabel() {
		return Prefs.windowName(Prefs.window(this), true);
	}

	/** Describes the rotation setting. */
	private static String rotationLabel(boolean hold) {
		return hold ? Tx.s(R.string.home_automatic_the_game_follows_the)
				: Tx.s(R.string.home_landscape_the_game_window_stays);
	}

	/** Refreshes when the sample signature changed, else polls again while samples remain. */
	private void sampleTick() {
		updateUi.removeCallbacks(sampleRun);
		if (!resumed) {
			return;
		}
		if (!Ondevice.sampleSignature().equals(sampleSig)) {
			refresh();
		} else if (Ondevice.sampleAny()) {
			updateUi.postDelayed(sampleRun, 2_000);
		}
	}
}
