/*
 * Draws a view background in one of three looks: a tilted, drifting lattice of banana bitmaps that
 * pop when tapped, a photograph scaled to fill under a translucent scrim, or nothing. setLook
 * picks the look, and setRunning, window attachment and the system animator setting together
 * decide whether a Choreographer callback keeps advancing the drift time phase. onDraw turns phase
 * into a lattice offset. Positions, cell keys and tap hits all come from BananaGrid, so the key
 * popAt resolves is the same key onDraw uses to look up a pop time in popped.
 */
package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import java.io.File;
import java.util.HashMap;

/**
 * A background of tiled bananas that drift diagonally and pop on tap, a photograph
 * ({@link UiLook#backgroundFile(Context)}), or nothing, depending on the chosen look; see
 * {@link #setLook(int)}.
 */
public final class BananaBackgroundView extends View implements Choreographer.FrameCallback {
	// The banana is tiled every 124×96dp with a 76dp square and drifts 9dp/s and 6dp/s.
	private static final float STEP_DP = 124f, ROW_DP = 96f, TILE_DP = 76f;
	private static final float SPEED_X_DP = 9f;
	private static final float SPEED_Y_DP = 6f;
	/** The tiling is tilted a little so it is not an obvious grid. */
	private static final float GRID_DEG = -14f;
	/** Radius of the burst shards' spread, in dp, scaled further by the pop progress. */
	private static final float HIT_DP = 34f;

	/**
	 * Pop burst length; a popped banana then stays gone until RESPAWN_MS and regrows over GROW_MS,
	 * so it is back in full after 5380ms.
	 */
	private static final long POP_MS = 260;
	private static final long GROW_MS = 380;
	private static final long RESPAWN_MS = 5000;
	/** Number of burst shards drawn around a popped banana. */
	private static final int SHARDS = 7;

	// Minimum time between drift updates.
	private static final long MIN_FRAME_NS = 15_000_000L;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final float density;

	/** Ink opacity, theme-aware: fainter against a dark surface. */
	private final int baseAlpha;
	/**
	 * Cell key from BananaGrid.key mapped to the uptime millisecond of its pop; onDraw drops
	 * entries older than RESPAWN_MS + GROW_MS.
	 */
	private final HashMap<Long, Long> popped = new HashMap<>();
	private final Paint shard = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint scrim = new Paint();
	private final Paint picPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** 0 = the banana tiles, 1 = a solid background, 2 = the user's photograph. */
	private int mode;

	/** The photograph, decoded once; only present in look 2 and only when it decoded. */
	private Bitmap picture;

	private Runnable onPop;
	private Bitmap banana;

	/** Accumulated drift time, in seconds. */
	private double phase;
	private long lastNs;
	/**
	 * posted is true while a frame callback is queued, so update never posts twice; wanted comes
	 * from setRunning, attached from the window lifecycle.
	 */
	private boolean posted, attached, wanted;

	public BananaBackgroundView(Context context) {
		super(context);
		density = getResources().getDisplayMetrics().density;
		boolean dark = (getResources().getConfiguration().uiMode &
		                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		// Alpha out of 255, so the ink is about 16% opaque on a dark surface and 28% on a light
		// one.
		baseAlpha = dark ? 40 : 72;
		paint.setAlpha(baseAlpha);
		shard.setColor(getContext().getColor(R.color.bn_banana_deep));
		// Purely decorative: never an accessibility node.
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	/**
	 * Rasterises the drawable once into a 76dp square bitmap, at least 1px, so every tile
	 * afterwards is a bitmap blit.
	 */
	private Bitmap banana() {
		if (banana == null) {
			int px = Math.max(1, Math.round(TILE_DP * density));
			Drawable glyph = getContext().getDrawable(R.drawable.ic_banana);
			banana = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
			glyph.setBounds(0, 0, px, px);
			glyph.draw(new Canvas(banana));
		}
		return banana;
	}

	/**
	 * Draws one tile at the current origin: p is the bitmap size, popT the pop time or null. For
	 * example 130ms after a pop t is 0.5, pop 0.75, scale 1.3375 and alpha 0.5.
	 */
	private void drawBanana(Canvas canvas, Bitmap b, float p, Long popT, long now, boolean flip) {
		float alpha, pop = -1f;
		float scale;
		if (popT != null) {
			long age = now - popT;
			boolean anim = ValueAnimator.areAnimatorsEnabled();
			if (age < POP_MS && anim) {
				float t = age / (float) POP_MS, inv = 1f - t;
				pop = 1f - inv * inv; // easeOutQuad
				scale = 1f + 0.45f * pop;
				alpha = inv;
			} else if (age >= RESPAWN_MS && (anim || age >= RESPAWN_MS + GROW_MS)) {
				float t = Math.min(1f, (age - RESPAWN_MS) / (float) GROW_MS);
				float inv = t - 1f;
				// easeOutBack: the regrow overshoots slightly before settling.
				scale = Math.max(0f, 1f + 2.2f * inv * inv * inv + 1.2f * inv * inv);
				alpha = Math.min(1f, t * 2f);
			} else {
				// Gone; with animations off it still reappears after the same wall-clock span.
				return;
			}
		} else {
			scale = 1f;
			alpha = 1f;
		}
		if (pop >= 0f) {
			// A handful of fading disks spreading out from the popped banana.
			float spread = HIT_DP * density * 1.3f * pop;
			float shardR = (3.2f * density) * (1f - 0.6f * pop);
			// Shards are three times the banana ink, capped at 255 (216 in light, 120 in dark),
			// fading to 0 as the pop completes.
			shard.setAlpha((int) (Math.min(255, baseAlpha * 3) * (1f - pop)));
			for (int i = 0; i < SHARDS; i++) {
				// Starting at 0.4 radians, the seven shards are spaced evenly around the circle.
				double a = 0.4 + i * 2 * Math.PI / SHARDS;
				canvas.drawCircle((float) Math.cos(a) * spread, (float) Math.sin(a) * spread,
				                  shardR, shard);
			}
		}
		// The shared paint is reset afterwards so the next tile starts from baseAlpha.
		paint.setAlpha(Math.round(baseAlpha * alpha));
		canvas.save();
		// Rows alternate between two tilts, keyed on the same parity as the half-step stagger.
		canvas.rotate(flip ? 28f : -8f);
		canvas.scale(scale, scale);
		canvas.drawBitmap(b, -p / 2, -p / 2, paint);
		canvas.restore();
		paint.setAlpha(baseAlpha);
	}

	private boolean running() {
		// Only the tiles animate.
		return mode == 0 && wanted && attached && ValueAnimator.areAnimatorsEnabled();
	}

	private void update() {
		boolean go = running();
		if (go && !posted) {
			lastNs = 0;
			posted = true;
			Choreographer.getInstance().postFrameCallback(this);
		} else if (!go && posted) {
			posted = false;
			Choreographer.getInstance().removeFrameCallback(this);
		}
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		// The callback that fired is used up, so posted is cleared first; it is set again only
		// when the callback is reposted.
		posted = false;
		if (!running()) return;
		// lastNs 0 marks no reference frame yet, so the first frame after a restart adds no drift.
		if (lastNs == 0) lastNs = frameTimeNanos;
		long elapsed = frameTimeNanos - lastNs;
		// Short frames are skipped but still reposted without moving lastNs, so at about 8ms per
		// frame the drift advances on every other frame. A gap longer than 100ms advances the
		// drift by only 0.1s.
		if (elapsed >= MIN_FRAME_NS) {
			phase += Math.min(elapsed, 100_000_000L) / 1e9;
			lastNs = frameTimeNanos;
			invalidate();
		}
		posted = true;
		Choreographer.getInstance().postFrameCallback(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		update();
	}

	@Override
	public void onDetachedFromWindow() {
		// Cleared before update so the queued callback is removed while the view leaves the
		// window.
		attached = false;
		update();
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) return;
		if (mode == 2 && picture != null) {
			// The photograph covers the whole view: scaled to fill, centered, under a scrim so
			// content stays readable over any image.
			float s = Math.max(w / (float) picture.getWidth(), h / (float) picture.getHeight());
			canvas.save();
			canvas.translate((w - picture.getWidth() * s) / 2f, (h - picture.getHeight() * s) / 2f);
			canvas.scale(s, s);
			canvas.drawBitmap(picture, 0, 0, picPaint);
			canvas.restore();
			canvas.drawRect(0, 0, w, h, scrim);
			return;
		}
		if (mode != 0) return;
		Bitmap b = banana();
		final float stepX = STEP_DP * density, rowY = ROW_DP * density;
		final float bp = b.getWidth();

		// The drift is not reduced; whole steps are subtracted from the cell indices instead, so a
		// cell key stays with the same banana as it travels, as BananaGrid.hit expects.
		double px = SPEED_X_DP * phase * density;
		double py = phase * SPEED_Y_DP * density;
		int baseCol = (int) Math.floor(px / stepX);
		// Rows shift in pairs so a row index keeps its parity, and with it its stagger and tilt.
		int baseRow = (int) Math.floor(py / (2 * rowY));

		float cx = w / 2f, cy = h / 2f;
		// Enough reach for any angle at any aspect ratio, plus the drift a tile can travel.
		float reach = (float) Math.hypot(w, h) / 2f + stepX;
		int cols = (int) Math.ceil(reach / stepX) + 1;
		int rows = ((int) Math.ceil(reach / rowY / 2f) + 1) * 2;

		long now = SystemClock.uptimeMillis();
		// Keeps only bananas still bursting or regrowing, so an empty map skips every per-tile
		// lookup.
		if (!popped.isEmpty()) popped.values().removeIf(t -> now - t >= RESPAWN_MS + GROW_MS);

		canvas.save();
		canvas.rotate(GRID_DEG, cx, cy);
		for (int r = -rows; r <= rows; r++) {
			// Subtracting the whole steps of drift leaves absolute cell indices, since centreX and
			// centreY add the full px and py back.
			int row = r - baseRow * 2 - 1;
			for (int c = -cols; c <= cols; c++) {
				int col = c - baseCol - 1;
				canvas.save();
				canvas.translate(cx + (float) BananaGrid.centreX(row, col, stepX, px),
				                 cy + (float) BananaGrid.centreY(row, rowY, py));
				drawBanana(canvas, b, bp, popped.isEmpty() ? null :
				                popped.get(BananaGrid.key(row, col)), now, BananaGrid.odd(row));
				canvas.restore();
			}
		}
		canvas.restore();
	}

	/** Pops the banana under this point; returns whether one was hit. */
	public boolean popAt(float x, float y) {
		int w = getWidth(), h = getHeight();
		// The drift passed here equals onDraw's px and py (9 and 6 dp/s), so the key found matches
		// a drawn cell.
		long nearest = BananaGrid.hit(x, y, w, h, 9.0 * phase * density, 6.0 * phase * density, density);
		if (mode != 0 || nearest == BananaGrid.NONE) return false;
		long now = SystemClock.uptimeMillis();
		Long popT = popped.get(nearest);
		// Taps on a banana that is still gone or regrowing are ignored, and the original pop time
		// is kept.
		if (popT != null && now - popT < RESPAWN_MS + GROW_MS) return false; // still regrowing
		popped.put(nearest, now);
		invalidate();
		// With no frame callback running, one delayed redraw brings the banana back once its span
		// has passed.
		if (!running()) postInvalidateDelayed(RESPAWN_MS + GROW_MS);
		if (onPop != null) onPop.run();
		return true;
	}

	/**
	 * Applies a background look: 0 the animated bananas, 1 a solid background, 2 the user's
	 * photograph (out of {@link UiLook#backgroundFile(Context)}), falling back to look 1 when the
	 * photo does not decode.
	 */
	public void setLook(int look) {
		// Set before decoding so a failed photo can drop to look 1, and update stops or starts the
		// frame callback for the new mode.
		mode = look;
		picture = null;
		if (look == 2) {
			File f = UiLook.backgroundFile(getContext());
			if (f.isFile()) picture = BitmapFactory.decodeFile(f.getPath());
			if (picture == null) mode = 1;
		}
		scrim.setColor(getContext().getColor(R.color.bn_bg));
		// 150 of 255 gives a scrim of about 59% opacity over the photograph.
		scrim.setAlpha(150);
		update();
		invalidate();
	}

	public void setOnPop(Runnable onPop) {this.onPop = onPop;}

	public void setRunning(boolean on) {
		// Only records the wish; frames run only if the view is also attached, the look is 0 and
		// animations are enabled.
		wanted = on;
		update();
	}

	/** Whether a popped banana has grown back by now (Ondevice$$ExternalSyntheticLambda2, default id). */
	static boolean hasGrownBack(long now, Long t) {
		return now - t >= RESPAWN_MS + GROW_MS;
	}
}
