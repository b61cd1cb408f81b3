/*
 * Builds every screen of the app in code and handles adding games to it. build() removes every
 * view above the banana background and rebuilds one page, chosen from the state flags in this
 * order: advanced page, one game's settings, users, app settings, else home. Adding games starts
 * in addAll, which wraps each picked file in a Pick on a background thread and hands the list back
 * to the UI thread in added(). added() either asks about other dumps of a single title or adds
 * each pick, then shows one grouped summary. add() checks a pack against its game before storing a
 * Game entry, and artTile and addTile make and place the home tiles.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MainActivity extends Activity
{
	/** One picked file, checked before it is added. */
	public static final class Pick
	{
		final File game;
		String name;
		boolean dump; // a dump game folder, prepared later
		String id;
		String key;
		String plain;
		DumpLayout.Found found;
		/**
		 * Checked first in added(): such a pick is listed by file name and id under the version
		 * list, even when error is also set.
		 */
		boolean unsupported;
		/**
		 * When non-null, added() adds the game with pack.dir as its pack folder; this is tried
		 * before the dump case.
		 */
		PackFind.Found pack;
		/** The other dumps of this title, to ask what to do with them. */
		final List<Game> others = new ArrayList<Game>();
		/**
		 * When set, added() adds nothing for this pick; plain, if also set, is the readable text
		 * shown with the error.
		 */
		String error;
		public Pick(File game)
		{
			this.game = game;
			// name starts as the file name; added() shows it for dumps and when the pack has no
			// name of its own.
			name = game.getName();
		}
	}
	private HintBar hint;
	private TextView poppedText;
	private BananaBackgroundView bananas;
	/**
	 * build() picks the page from these flags in the order advancedOpen, settingsGame, usersPage,
	 * settingsPage, and shows home only when all are off.
	 */
	private boolean settingsPage;
	private boolean usersPage;
	private String usersEdit;
	private boolean advancedOpen;
	private String advancedTitleId;
	private String advancedName;
	/** The game whose settings page is open, or null. */
	private Game settingsGame;
	private ScrollView splitScroll;
	/**
	 * Null on every page but home; build() clears it and buildHome() makes a new one.
	 */
	private LinearLayout gameBox;
	private Ui.Setting overlayRow;
	private View accessCard;
	private View addFab;
	/**
	 * Set on touch-down on any tile and cleared each time buildHome() runs.
	 */
	private View selectedTile;
	/**
	 * Both move fields are cleared by build() whenever onHome() is false.
	 */
	private List<String> moveOrig;
	private String moveId;
	/**
	 * Zero means the default row of fixed tiles in addTile; any other value is handed to
	 * HomeLayout.add.
	 */
	private int layoutNow = 0;
	/** The card that asks for file access. */
	private View accessCard()
	{
		LinearLayout card = Ui.card(this);
		card.setBackground(Ui.round(Ui.col(this, R.color.bn_warn_tint), dp(20), Ui.col(this, R.color.bn_banana_deep),
			dp(1)));
		card.addView(Ui.heading(this, Tx.s(R.string.home_allow_file_access)));
		Ui.add(card, Ui.body(this, Tx.s(R.string.home_needed_to_read_a_dump)), 4);
		// The button opens the system all-files access screen for this app, named through a
		// package: URI.
		Ui.add(card,
			Ui.button(this, Tx.s(R.string.home_allow), Ui.Kind.PRIMARY,
				v -> startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())))), 14, Ui.wrap());
		return card;
	}
	/** Add the game at {@code game} with the pack at {@code pack}. Returns why it was not added, or null. */
	private String add(File game, String id, File pack, List<String> replaceDirs)
	{
		Pack p;
		// A pack that cannot be read stops the add, with the exception message as the reason.
		try
		{ p = Pack.read(pack); }
		catch (IOException e)
		{ return e.getMessage(); }
		// Example: a pack for one title id beside a game holding another returns a message naming
		// both ids and whether the game is a .nup or a folder.
		if (!p.titleId.equals(id))
			return "The pack is for " + p.titleId + ", the game "
				+ (Nup.isNup(game) ? ".nup" : "folder") + " holds " + id + ".";
		// An empty pack name is passed as null; any non-null result from Profile.missing is
		// returned as the reason.
		String missing = Profile.missing(id, p.name.isEmpty() ? null : p.name);
		if (missing != null)
			return missing;
		// A .nup game finds its romfs through romfsPath, which can throw; a folder needs only a
		// non-null romfs(game).
		if (Nup.isNup(game))
		{
			String romfs;
			try
			{ romfs = p.romfsPath(game); }
			catch (IOException e)
			{ return Tx.s(R.string.err_game_cannot_be_used, game.getName(), e.getMessage()); }
			if (romfs == null)
				return Tx.s(R.string.err_game_has_no_romfs, game.getName(), p.romfsSelector(), p.version);
		}
		else if (p.romfs(game) == null)
			return Tx.s(R.string.err_no_romfs_in,
				game.toString(), p.romfsRel);
		// The shown name falls back to the title id when the pack has none; replaceDirs goes to
		// Game.put as given, null when no other dump is replaced.
		Game.put(this, new Game(id, p.name.isEmpty() ? id : p.name, game.getPath(), pack.getPath()), replaceDirs);
		return null;
	}
	/** Say the folders are being checked, then check them in the background. */
	private void addAll(final List<File> picked, boolean offerReplace)
	{
		// With offerReplace the toast names picked.get(0), so that mode expects exactly one
		// non-empty pick list.
		Toast.makeText(this, offerReplace
			? Tx.s(R.string.home_checking_name, picked.get(0).getName())
			: Tx.n(R.plurals.home_checking_games, picked.size(), picked.size()), Toast.LENGTH_SHORT).show();
		// The work runs on a named thread and the result returns through runOnUiThread, because
		// added() builds dialogs and views.
		new Thread(() ->
		{
			final List<Pick> picks = new ArrayList<Pick>();
			for (File g : picked)
				picks.add(new Pick(g));
			runOnUiThread(() -> added(picks, offerReplace));
		}, "nx-add-game").start();
	}
	/** The round add button over the games. */
	private View addButton()
	{
		ImageView fab = new ImageView(this);
		fab.setImageDrawable(Ui.icon(this, R.drawable.ic_add, R.color.bn_on_banana));
		fab.setPadding(dp(13), dp(13), dp(13), dp(13));
		// A 999dp radius makes a full circle at this size; the focus ring uses the same radius.
		fab.setBackground(Ui.round(Ui.col(this, R.color.bn_banana), dp(999), 0, 0));
		fab.setForeground(ring(999, false));
		fab.setElevation(dp(4));
		fab.setContentDescription(Tx.s(R.string.home_add_game));
		fab.setTooltipText(Tx.s(R.string.home_add_game));
		fab.setClickable(true);
		fab.setFocusable(true);
		fab.setOnClickListener(v -> addWithoutAccess());
		return fab;
	}
	private void addTile(ViewGroup group, View tile)
	{
		// layoutNow is read once; a non-zero layout lets HomeLayout place the tile, which must be
		// a FrameLayout as artTile makes.
		int layout = layoutNow;
		if (layout != 0)
		{
			HomeLayout.add(this, group, layout, (FrameLayout) tile);
			return;
		}
		// The default layout: a row of fixed-size tiles.
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(dp(150), dp(150));
		// Only tiles after the first get a start margin, so the row begins flush with the page.
		if (group.getChildCount() > 0)
			params.setMarginStart(dp(16));
		group.addView(tile, params);
	}
	/** Ask what kind of dump to add when there is no access to all files. */
	private void addWithoutAccess()
	{
		new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_add_game_your_dump_is))
			.setItems(new String[] { Tx.s(R.string.home_a_nup_or_nsp_file),
				Tx.s(R.string.home_a_dump_folder_copied_into), Tx.s(R.string.home_allow_all_files_access) },
				(di, which) ->
				{
					// Only the third choice (index 2) acts here, opening the all-files access
					// screen; the first two just close the list.
					if (which == 2)
						startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
							Uri.parse("package:" + getPackageName())));
				})
			.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}
	private void added(final List<Pick> picks, boolean offerReplace)
	{
		// The replace path handles only picks.get(0), matching the single pick that addAll names
		// in its toast.
		if (offerReplace)
		{
			final Pick pick = picks.get(0);
			if (pick.error != null)
			{
				// Without readable text the raw error goes to error(); with it, a dialog shows
				// both texts.
				if (pick.plain == null)
				{ error(pick.error); return; }
				Ui.explain(this, Tx.s(R.string.home_cannot_use_this_nsp), pick.plain, pick.error)
					.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
			// The folders chosen in askReplace reach add(); a dump only gets a card, and a pick
			// with neither pack nor dump only causes a refresh.
			askReplace(pick.name, pick.game, pick.others,
				replaceDirs ->
				{
					if (pick.pack != null)
					{
						String m = add(pick.game, pick.id, pick.pack.dir, replaceDirs);
						if (m != null) { error(m); return; }
					}
					else if (pick.dump)
						cardFor(pick.game, pick.id);
					refresh();
				});
			return;
		}
		// Batch mode sorts every pick into one of these lists, then builds a single summary from
		// them.
		List<String> ok = new ArrayList<String>();
		List<String> other = new ArrayList<String>();
		List<String> dumps = new ArrayList<String>();
		List<String> noPack = new ArrayList<String>();
		List<String> failed = new ArrayList<String>();
		List<String> more = new ArrayList<String>();
		for (Pick pick : picks)
		{
			if (pick.unsupported)
			{ other.add(pick.game.getName() + " (" + pick.id + ")"); continue; }
			if (pick.error != null)
			{
				failed.add(pick.plain == null ? pick.error : pick.game.getName() + ": " + pick.plain);
				continue;
			}
			if (pick.pack != null)
			{
				String m = add(pick.game, pick.id, pick.pack.dir, null);
				if (m == null)
					ok.add(pick.pack.pack.name.isEmpty() ? pick.name : pick.pack.pack.name);
				else
					failed.add(pick.game.getName() + ": " + m);
			}
			else if (pick.dump) // a dump folder, shown as a card to prepare
			{
				cardFor(pick.game, pick.id);
				dumps.add(pick.name);
			}
			else
				noPack.add(pick.game.getName());
			// Batch mode always passes null as replaceDirs, so picks whose title already has other
			// dumps keep both, and they are named in the summary.
			if (!pick.others.isEmpty() && (pick.pack != null || pick.dump))
				more.add(pick.game.getName());
		}
		// The home page is refreshed before the summary opens, so new tiles and cards are already
		// shown behind it.
		refresh();
		StringBuilder msg = new StringBuilder();
		if (!ok.isEmpty())
			msg.append(Tx.s(R.string.home_added_list, TextUtils.join(", ", ok)));
		if (!dumps.isEmpty())
		{
			// A blank line is added only between sections, never before the first.
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_needs_prepare_list, TextUtils.join(", ", dumps)));
		}
		if (!other.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_not_in_version_list, TextUtils.join(", ", other)));
		}
		if (!noPack.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_no_pack_found_list, TextUtils.join(", ", noPack)));
		}
		if (!failed.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_not_added_list, TextUtils.join(" ", failed)));
		}
		if (!more.isEmpty())
		{
			msg.append(msg.length() > 0 ? "\n\n" : "");
			msg.append(Tx.s(R.string.home_both_cards_kept, TextUtils.join(", ", more)));
		}
		// The log joins sections on one line; example: sections A and B become "A | B".
		String summary = msg.toString().replace("\n\n", " | ");
		Log.i("daltavik", "Add game: " + summary);
		// The no-game title shows only when ok and dumps are both empty, for example when every
		// pick failed or was unsupported.
		new PadFocus.Builder(this).setTitle(ok.isEmpty() && dumps.isEmpty() ? Tx.s(R.string.home_no_game_added)
			: Tx.s(R.string.home_games_added)).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}
	private void askReplace(final String name, final File game, List<Game> others, Consumer<List<String>> then)
	{
		// With no other dumps the callback runs at once with null, meaning nothing is replaced.
		if (others.isEmpty()) { then.accept(null); return; }
		List<String> dirs = new ArrayList<String>();
		StringBuilder where = new StringBuilder();
		for (Game other : others)
		{
			dirs.add(other.gameDir);
			where.append("\n\u2022 ").append(other.gameDir);
		}
		// Replace passes every other dump's folder, Keep both passes null, and Cancel never calls
		// then.
		new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_replace_name, name))
			.setMessage(Tx.s(R.string.home_another_dump_message, name, where, game.getName()))
			.setPositiveButton(Tx.s(R.string.home_replace), (d, i) -> then.accept(dirs))
			.setNeutralButton(Tx.s(R.string.home_keep_both), (d, i) -> then.accept(null))
			.setNegativeButton(Tx.s(R.string.common_cancel), null).show();
	}
	private FrameLayout artTile(final String name, final TextView label, final LinearLayout labelBox, final View.OnClickListener click)
	{
		FrameLayout tile = new FrameLayout(this);
		TextView letter = Ui.tile(this, name, 64);
		letter.setTextSize(48);
		tile.addView(letter, new FrameLayout.LayoutParams(-1, -1));
	
		LinearLayout overlay = new LinearLayout(this);
		overlay.setOrientation(LinearLayout.VERTICAL);
		overlay.setGravity(Gravity.CENTER);
		// The overlay starts hidden; the overlay() call at the end sets its real state from the
		// label.
		overlay.setVisibility(View.GONE);
		ProgressRing big = new ProgressRing(this, Ui.col(this, R.color.bn_banana), true);
		big.setVisibility(View.GONE);
		overlay.addView(big, new LinearLayout.LayoutParams(dp(64), dp(64)));
		TextView caption = Ui.text(this, "", 12, R.color.bn_on_leaf, 700);
		caption.setTextColor(Color.WHITE);
		caption.setGravity(Gravity.CENTER);
		caption.setPadding(dp(10), 0, dp(10), 0);
		overlay.addView(caption);
		ProgressBar checking = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		checking.setIndeterminate(true);
		checking.setIndeterminateTintList(ColorStateList.valueOf(Ui.col(this, R.color.bn_banana)));
		LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(-1, dp(4));
		bar.setMargins(dp(14), dp(8), dp(14), 0);
		overlay.addView(checking, bar);
		tile.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
		// A small ring badge in the top end corner, hidden until overlay() shows it.
		ProgressRing busy = new ProgressRing(this, Ui.col(this, R.color.bn_banana), false);
		busy.setBackground(Ui.round(0x99000000, dp(999), 0, 0));
		busy.setPadding(dp(4), dp(4), dp(4), dp(4));
		busy.setVisibility(View.GONE);
		FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.END);
		badge.setMargins(dp(10), dp(10), dp(10), dp(10));
		tile.addView(busy, badge);
		labelBox.setVisibility(View.GONE);
		labelBox.addView(label);
		tile.addView(labelBox);
	
		// The tile's tag keeps its progress views so other code can update the tile without
		// searching its children.
		TileInfo info = new TileInfo(name, label, click);
		info.ov = overlay;
		info.ot = caption;
		info.pb = checking;
		info.badge = busy;
		info.ring = big;
		overlay.setTag(null);
		tile.setTag(info);
		tile.setForeground(ring(22, true));
		tile.setFocusable(true);
		tile.setClickable(true);
		tile.setContentDescription(name);
		tile.setOnClickListener(v ->
		{
			// While the tile is busy, tapping it tells what it is doing.
			if (overlay.getVisibility() == View.VISIBLE)
			{
				Toast.makeText(this, label.getText(), Toast.LENGTH_SHORT).show();
				return;
			}
			click.onClick(v);
		});
		// A long press runs the same action as a click but skips the busy check.
		tile.setOnLongClickListener(v ->
		{
			click.onClick(v);
			return true;
		});
		// Returning false lets click and long-click still fire after the touch is recorded.
		tile.setOnTouchListener((v, event) ->
		{
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				selectedTile = tile;
			return false;
		});
		// Every change to the label text reruns overlay(), so setting the status text is what
		// shows or hides the busy views.
		label.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable e)
			{
				overlay(overlay, caption, checking, busy, label);
			}
		});
		overlay(overlay, caption, checking, busy, label);
		return tile;
	}
	private void bananaTaps(FrameLayout root)
	{
		// Tap handling goes on the page's scroll view; a page without one gets none.
		ScrollView scroll = pageScroll();
		if (scroll == null)
			return;
		scroll.setOnTouchListener(popListener(scroll));
	}
	private void build()
	{
		// The banana background is always the root's first child; everything after it is removed
		// and rebuilt.
		FrameLayout root = (FrameLayout) bananas.getParent();
		while (root.getChildCount() > 1)
			root.removeViewAt(1);
		if (!onHome()) { moveId = null; moveOrig = null; }
		// Screens at least 600dp wide count as wide.
		boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
		boolean home = settingsGame == null && !settingsPage && !usersPage;
		splitScroll = null;
		LinearLayout page;
		// Narrow screens use the 640 form of Ui.page for every non-home page, and the advanced and
		// users pages always use it; home and wide settings use the 4000 form.
		if (!home && (!wide || advancedOpen || usersPage))
			page = Ui.page(this, root, 640);
		else
			page = Ui.page(this, root, 4000, false, true);
		poppedText = null;
		// The open game is swapped for its saved copy with the same folder, so saved edits show;
		// if none matches, the old object stays.
		if (settingsGame != null) // reload the open game from the saved list
			for (Game g : Game.load(this))
				if (g.gameDir.equals(settingsGame.gameDir)) { settingsGame = g; break; }
		if (advancedOpen)
		{ gameBox = null; overlayRow = null; accessCard = null;
			AdvancedPage.build(this, page, advancedTitleId, advancedName,
				() -> { advancedOpen = false; refresh(); }); }
		else if (settingsGame != null)
		{ gameBox = null; overlayRow = null; accessCard = null;
			GameSettings.build(this, page, settingsGame,
				() -> { settingsGame = null; refresh(); },
				() -> { advancedOpen = true; refresh(); }); }
		else if (usersPage) { gameBox = null; overlayRow = null; accessCard = null;
			UsersUi.build(this, page, usersEdit); }
		else if (settingsPage) { buildSettings(page); }
		else { buildHome(page); }
		// A new hint bar is added on every build, bottom centre, 12dp above the edge.
		hint = new HintBar(this);
		FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		pos.bottomMargin = dp(12);
		root.addView(hint, pos);
		hintUpdate();
		bananaTaps(root);
		noFocusTint(root);
		// Posted so the scroll to the top runs after the new page has been laid out.
		if (settingsGame != null || settingsPage || usersPage || advancedOpen)
			root.post(() ->
			{
				ScrollView scroll = pageScroll();
				if (scroll != null) scroll.scrollTo(0, 0);
			});
	}
	private void buildHome(LinearLayout page)
	{
		Ondevice.closeSheet();
		overlayRow = null;
		selectedTile = null;
		ViewGroup row = Ui.row(this);
		View badge = Ui.badge(this, 36);
		badge.setContentDescription(Tx.s(R.string.home_banana_native));
		badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		row.addView(badge);
		TextView kind = buildKindChip();
		if (kind != null)
		{
			ViewGroup.MarginLayoutParams gap = Ui.wrap();
			gap.setMarginStart(dp(10));
			row.addView(kind, gap);
		}
		// A weight-1 spacer pushes the dock to the end of the row.
		row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		row.addView(dock(), new LinearLayout.LayoutParams(-2, dp(48)));
		page.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
		Ui.add(page, movedCard(), 8);
		accessCard = accessCard();
		Ui.add(page, accessCard, 8);
		Ondevice.attach(this);
		fixGap(page, 12);
		gameBox = new LinearLayout(this);
		gameBox.setOrientation(LinearLayout.VERTICAL);
		// The add button floats over the games in the corner of the same frame.
		ViewGroup box = new FrameLayout(this);
		box.setClipChildren(false);
		box.addView(gameBox, new FrameLayout.LayoutParams(-1, -1));
		addFab = addButton();
		FrameLayout.LayoutParams fabPos = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.END | Gravity.BOTTOM);
		fabPos.setMarginEnd(dp(4));
		fabPos.bottomMargin = dp(10);
		box.addView(addFab, fabPos);
		// Zero height with weight 1 gives the games box the rest of the page height.
		page.addView(box, new LinearLayout.LayoutParams(-1, 0, 1));
		// refresh() fills gameBox, so it must run after gameBox and the add button exist.
		refresh();
	}
	/** A home screen tile and the views that show its progress. */
	public static final class TileInfo
	{
		final String name;
		final TextView st;
		final View.OnClickListener open;
		/**
		 * ov, ot, pb, badge and ring are set by artTile after construction; st is the label whose
		 * text drives the overlay.
		 */
		View ov;
		TextView ot;
		ProgressBar pb;
		ProgressRing badge, ring;
		TextView sub;
		String version;
		boolean work;
		String workLine;
		public TileInfo(String name, TextView st, View.OnClickListener open)
		{ this.name = name; this.st = st; this.open = open; }
	}
}
