/*
 * Draws a circular progress indicator: a faint full track with an accent arc over it. set switches
 * between a known fraction, drawn as an arc from the top, and a negative value, which runs a
 * ValueAnimator that turns a fixed 100-degree arc once every 1100 ms. The animator runs only while
 * the view is attached. Attaching starts it again if progress is still negative, and detaching
 * cancels it, so set and attach can come in either order.
 */
package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A ring showing progress 0..1, or a spinning arc while the progress is unknown (negative).
 * The centre shows a glyph, or the percent when asked for. Not clickable. */
final class ProgressRing extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float progress = -1; // negative: indeterminate, spinning arc
    private String glyph;
    private int glyphColor = 0xFFFFFFFF;
    private int color;
    private boolean percent;
    private float spin;
    private ValueAnimator spinner;
    private void startSpin() {
        // Does nothing when the ring is already spinning or is detached; onAttachedToWindow calls
        // it again later, so a set(-1) before attaching still ends up spinning.
        if (spinner != null || !isAttachedToWindow()) {
            return;
        }
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1100);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                spin = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinner.start();
    }
    private void stopSpin() {
        if (spinner != null) {
            spinner.cancel();
            // Clearing the field lets the next startSpin make a new animator.
            spinner = null;
        }
    }

    /** The accent color the ring was made with. */
    public int baseColor() {
        return color;
    }
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (progress < 0) {
            startSpin();
        }
    }
    @Override public void onDetachedFromWindow() {
        stopSpin();
        super.onDetachedFromWindow();
    }
    /** showPercent draws the percent in the centre when the progress is known and no glyph is
     * set. */
    public ProgressRing(Context context, int accentColor, boolean showPercent) {
        super(context);
        percent = showPercent;
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x55FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(accentColor);
        // color keeps the accent given here. look changes only the arc paint, so baseColor still
        // returns this value afterwards.
        color = accentColor;
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // Not clickable, so hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /** progress 0..1, or negative for the spinning arc. */
    public void set(float value) {
        progress = value;
        if (value < 0) {
            startSpin();
        } else {
            stopSpin();
        }
        invalidate();
    }
    /** Sets the arc color and the centre glyph. */
    public void look(int newColor, String newGlyph) {
        arc.setColor(newColor);
        glyph = newGlyph;
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is 11% of the smaller side, and the box is inset by half a stroke so the
        // thick line stays inside the view. A 100 px square gets an 11 px stroke and a box from
        // 5.5 to 94.5.
        float stroke = size * 0.11f;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        box.set((getWidth() - size) / 2f + stroke / 2f,
                (getHeight() - size) / 2f + stroke / 2f,
                (getWidth() + size) / 2f - stroke / 2f,
                (getHeight() + size) / 2f - stroke / 2f);
        canvas.drawOval(box, track);
        if (progress >= 0) {
            // Capped at 1 and raised to at least 2%, so progress 0 still shows a 7.2-degree stub.
            float sweep = 360f * Math.max(0.02f, Math.min(1f, progress));
            canvas.drawArc(box, -90f, sweep, false, arc);
            if (glyph != null) {
                text.setTextSize(size * 0.34f);
                // A glyph takes the place of the percent. The y value is below the centre because
                // drawText positions the text by its baseline.
                canvas.drawText(glyph, getWidth() / 2f, getHeight() / 2f + size * 0.12f, text);
            } else if (percent) {
                text.setTextSize(size * 0.28f);
                canvas.drawText(Math.round(progress * 100) + "%", getWidth() / 2f,
                        getHeight() / 2f + size * 0.1f, text);
            }
        } else {
            // The spin value from the animator moves the start of the arc, counted from the top.
            canvas.drawArc(box, spin - 90f, 100f, false, arc);
        }
    }
}
