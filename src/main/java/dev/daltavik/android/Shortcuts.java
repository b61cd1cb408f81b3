/*
 * Builds and pins a home-screen shortcut for a game. pin first checks launcher support, then picks
 * an icon and hands a ShortcutInfo to request. With a cover bitmap it requests at once. Otherwise
 * it races a 1500 ms main-looper timer against GameMeta.loadControl, and a shared AtomicBoolean
 * lets only the first of the two issue the request. The shortcut id and the launch intent both
 * come from the upper-cased title id, so repeated pins for one game address the same shortcut.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Pins per-game home-screen shortcuts via {@link ShortcutManager#requestPinShortcut}. */
final class Shortcuts {
	private Shortcuts() { }

	/**
	 * Returns false both when the service is unavailable and when the launcher refuses pin
	 * requests; pin repeats this same check itself.
	 */
	public static boolean supported(Context ctx) {
		ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
		return sm != null && sm.isRequestPinShortcutSupported();
	}

	/**
	 * Locale.ROOT keeps the casing independent of the device language, so a given title id always
	 * yields the same shortcut id.
	 */
	public static String id(Game game) { return "game-" + game.titleId.toUpperCase(Locale.ROOT); }

	/** Explicit intent to {@link FrontendLaunch}, carrying the upper-cased title id. */
	public static Intent intent(Context ctx, Game game) {
		return new Intent(Intent.ACTION_MAIN)
				.setClassName(ctx, FrontendLaunch.class.getName())
				.putExtra("title_id", game.titleId.toUpperCase(Locale.ROOT));
	}

	/** How long to wait for the NCA icon before falling back to the initial glyph. */
	private static final long ICON_WAIT_MS = 1500L;

	/** Side of the adaptive icon bitmap: 108dp at xxxhdpi. */
	private static final int ADAPTIVE_ICON_PX = 432;

	/** Center-crops the cover to a square and scales it onto the adaptive icon canvas. */
	public static Icon icon(Bitmap cover) {
		// Center crop: for a 600x400 cover, side is 400 and the source rect is (100,0,500,400),
		// which is then scaled to 432x432 with bitmap filtering.
		int side = Math.min(cover.getWidth(), cover.getHeight());
		Bitmap out = Bitmap.createBitmap(ADAPTIVE_ICON_PX, ADAPTIVE_ICON_PX,
				Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(cover,
				new Rect((cover.getWidth() - side) / 2, (cover.getHeight() - side) / 2,
						(cover.getWidth() + side) / 2, (cover.getHeight() + side) / 2),
				new Rect(0, 0, ADAPTIVE_ICON_PX, ADAPTIVE_ICON_PX),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return Icon.createWithAdaptiveBitmap(out);
	}

	/** Fallback glyph: the name's first letter, bold, drawn at 36% of the canvas and
	 *  vertically centered by its measured bounds on the theme color. */
	public static Icon icon(Context ctx, String name) {
		Bitmap out = Bitmap.createBitmap(ADAPTIVE_ICON_PX, ADAPTIVE_ICON_PX,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(ctx.getColor(R.color.bn_banana));
		// A null or blank name falls back to "?". offsetByCodePoints keeps a surrogate pair
		// together, so a first character outside the BMP is not split.
		String trimmed = name == null ? "" : name.trim();
		String initial = trimmed.isEmpty() ? "?"
				: trimmed.substring(0, trimmed.offsetByCodePoints(0, 1))
						.toUpperCase(Locale.ROOT);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(ctx.getColor(R.color.bn_on_banana));
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
		// At 0.36 of 432 the text size is about 155.5 px.
		paint.setTextSize(ADAPTIVE_ICON_PX * 0.36f);
		paint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		paint.getTextBounds(initial, 0, initial.length(), bounds);
		float cx = ADAPTIVE_ICON_PX / 2f;
		// Bounds are measured relative to the baseline, so subtracting exactCenterY (negative for
		// glyphs above it) moves the baseline down until the glyph's visual center sits at y=216.
		canvas.drawText(initial, cx, ADAPTIVE_ICON_PX / 2f - bounds.exactCenterY(), paint);
		return Icon.createWithAdaptiveBitmap(out);
	}

	public static void pin(Context ctx, Game game) {
		ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
		if (sm == null || !sm.isRequestPinShortcutSupported()) {
			Toast.makeText(ctx, Tx.s(R.string.settings_this_launcher_cannot_pin_shortcuts), Toast.LENGTH_LONG).show();
			return;
		}
		Bitmap cover = Covers.bitmap(ctx, game);
		if (cover != null) { // cover available — request immediately, nothing to await
			request(ctx, sm, game, icon(cover));
			return;
		}
		// NCA icon or the initial glyph, whichever fires first: the flag lets only one request through
		AtomicBoolean fired = new AtomicBoolean();
		// The timer pins the letter glyph if no icon callback has won the flag within
		// ICON_WAIT_MS.
		new Handler(Looper.getMainLooper()).postDelayed(() -> requestOnce(fired, ctx, sm, game),
				ICON_WAIT_MS);
		GameMeta.loadControl(new File(game.gameDir), Edition.control(ctx, game), meta -> {
			// Losing the race means the timer already requested the glyph, so a late icon is
			// dropped rather than sending a second request; a null meta.icon also falls back to
			// the glyph.
			if (!fired.compareAndSet(false, true)) return;
			Bitmap bmp = meta.icon;
			request(ctx, sm, game, bmp != null ? icon(bmp) : icon(ctx, game.name));
		});
	}

	private static void requestOnce(AtomicBoolean fired, Context ctx, ShortcutManager sm,
			Game game) {
		if (fired.compareAndSet(false, true))
			request(ctx, sm, game, icon(ctx, game.name));
	}

	private static void request(Context ctx, ShortcutManager sm, Game game, Icon icon) {
		// The short label is capped at 25 chars: a 30-char name becomes its first 24 chars plus an
		// ellipsis, while the long label keeps the full name.
		String label = game.name.length() > 25 ? game.name.substring(0, 24) + "…" : game.name;
		ShortcutInfo info = new ShortcutInfo.Builder(ctx, id(game))
				.setShortLabel(label)
				.setLongLabel(game.name)
				.setIcon(icon)
				.setIntent(intent(ctx, game))
				.build();
		try {
			// A false return means the launcher declined. On success, updateShortcuts pushes the
			// same info so that a shortcut already pinned under this id takes the new label, icon
			// and intent.
			if (!sm.requestPinShortcut(info, null))
				Toast.makeText(ctx, Tx.s(R.string.settings_the_launcher_did_not_accept), Toast.LENGTH_LONG).show();
			else sm.updateShortcuts(Collections.singletonList(info));
		} catch (RuntimeException e) {
			// Runtime failures from the pin calls are logged with the title id and reported in a
			// toast instead of propagating to the caller.
			Log.w("daltavik", "Shortcuts: pin " + game.titleId + " failed: " + e);
			Toast.makeText(ctx, Tx.s(R.string.settings_could_not_add_shortcut, e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}
}
