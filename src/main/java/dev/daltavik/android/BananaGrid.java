/*
 * Holds the pure arithmetic behind the banana lattice: where a cell's centre lies for a given
 * drift, how a signed row and column pack into one long key, and which cell, if any, lies within
 * the hit radius of a tap. The view uses centreX, centreY, key and odd while drawing and hit when
 * tapped, so both sides agree on cell identity.
 */
package dev.daltavik.android;

/**
 * The banana background's tiling arithmetic: cell centres, cell keys and the tap hit test.
 *
 * <p>A 76dp banana on a {@code 124×96} dp grid drifting {@code 9dp/s} / {@code 6dp/s}, the whole
 * lattice tilted {@code -14°} about the canvas center.
 *
 * <p>The view delegates here; keep this class arithmetic-only.
 */
final class BananaGrid {
	/** Tile pitch, row pitch and tile size (dp), and the drift speeds (dp/s). */
	static final float STEP_DP = 124f, ROW_DP = 96f, TILE_DP = 76f;
	static final float SPEED_X_DP = 9f;
	static final float SPEED_Y_DP = 6f;
	/** A tap this close to a banana's center hits it. */
	static final float HIT_DP = 34f;
	/** The tiling is tilted a little so it is not an obvious grid. */
	static final float GRID_DEG = -14f;
	/** Alternate rows stagger by half a step. */
	public static boolean odd(int row) {return (row & 1) == 0;}

	/** The x of row {@code row}'s tile {@code column} at drift {@code px}. */
	public static double centreX(int row, int column, float stepX, double px) {
		// odd is true for even rows, so those rows get the extra half step; the drift px is added
		// in full, not reduced.
		return column * (double) stepX + (odd(row) ? stepX / 2.0 : 0.0) + px;
	}

	/** The y of row {@code row} at drift {@code py}. */
	public static double centreY(int row, float rowY, double py) {
		return (double) row * rowY + py;
	}

	/** Packs a signed grid cell into one identity; rows and columns are unbounded during the drift. */
	public static long key(int row, int column) {
		// The mask keeps a negative column from sign-extending over the row bits: row -1 and
		// column 2 give high word 0xffffffff and low word 2.
		return (long) row << 32 | column & 0xffffffffL;
	}

	/** Returned by {@link #hit} when no banana is under the tap. */
	static final long NONE = Long.MIN_VALUE;

	/**
	 * The banana whose ink covers {@code (x, y)} at drift {@code (px, py)} on a {@code w×h} canvas, or
	 * {@link #NONE} when the tap is in the gap between bananas. Rows are probed one either side of
	 * the nearest row, so a diagonal tap still finds its banana.
	 */
	public static long hit(float x, float y, float w, float h, double px, double py, float density) {
		float stepX = STEP_DP * density, rowY = ROW_DP * density;
		double theta = Math.toRadians(GRID_DEG);
		double cos = Math.cos(theta), sin = Math.sin(theta);
		double rx = x - w / 2.0, ry = y - h / 2.0;
		// Inverse-rotate the tap into grid space.
		double gx = rx * cos + ry * sin;
		double gy = -rx * sin + ry * cos;
		// Only the nearest row and its two neighbours are probed, each at its nearest column.
		int row0 = (int) Math.round((gy - py) / rowY);
		long best = NONE;
		// Starts at the hit radius squared, so only centres within 34dp win; ties go to the later
		// row. With zero drift at density 1, a tap at the canvas centre is 62px from row 0's
		// nearest centre, beyond the 34px radius, so it returns NONE.
		double bestD2 = (double) (HIT_DP * density) * (HIT_DP * density);
		for (int row = row0 - 1; row <= row0 + 1; row++) {
			int column = (int) Math.round((gx - px - (odd(row) ? stepX / 2.0 : 0.0)) / stepX);
			double dx = gx - centreX(row, column, stepX, px);
			double dy = gy - centreY(row, rowY, py);
			double d2 = dx * dx + dy * dy;
			if (d2 <= bestD2) {best = key(row, column); bestD2 = d2;}
		}
		return best;
	}

	private BananaGrid() {}
}
