/*
 * Computes pixel insets that keep a block at a top corner of a layer out of the corner's curve:
 * the top inset is 0.3 of the radius, and the side inset is how far the circle still cuts in at
 * that depth. topLeft and topRight give the same pair, each raised to the caller's minimums.
 */
package dev.daltavik.android;

/** Clear a block placed at the layer's top corner from the rounded corner its radius cuts into it. */
final class OverlayInset {
  /** Top inset as a fraction of the corner radius. */
  static final float DOWN = 0.3f;

  private OverlayInset() {}

  /**
   * Side inset that clears a corner of the given radius at the depth of the top inset, plus one
   * pixel; 0 with no corner.
   */
  public static int side(int content) {
    if (content <= 0) {
      return 0;
    }
    final float inset = top(content);
    final float down = content - inset; // r - h
    // Example: radius 40 gives top 12, down 28, sqrt(1600 - 784) ≈ 28.57, bite ≈ 11.43, so side is
    // 12 + 1 = 13.
    final double bite = content - Math.sqrt(Math.max(0, (double) content * content - down * down));
    return (int) Math.ceil(bite) + 1;
  }

  /** Top inset, DOWN of the radius; 0 with no corner. */
  public static int top(int content) {
    return content > 0 ? Math.round(content * DOWN) : 0;
  }

  /** Top-left inset for a corner radius, floored at the given minimums. */
  public static int[] topLeft(int content, int minLeft, int minTop) {
    return new int[] { Math.max(side(content), minLeft), Math.max(top(content), minTop) };
  }

  /** The same insets for a block at the top-right corner, floored at the given minimums. */
  public static int[] topRight(int content, int minRight, int minTop) {
    return new int[] { Math.max(side(content), minRight), Math.max(top(content), minTop) };
  }
}
