/*
 * Reads every render-settings label once from the context's resources into final fields. It then
 * passes the matching strings to Profile's label builders, which receive text that is already
 * resolved.
 */
package dev.daltavik.android;

import android.content.Context;

/** Labels for the render settings, read from resources. */
final class RenderLabels {
    final String resTitle;
    final String upscaleTitle;
    final String gfxTitle;
    final String height;
    final String original;
    final String heavy;
    final String restartNote;
    final String[] upscale;
    final String[] gfx;

    public RenderLabels(Context context) {
        resTitle = context.getString(R.string.render_res_title);
        upscaleTitle = context.getString(R.string.render_upscale_title);
        gfxTitle = context.getString(R.string.render_gfx_title);
        height = context.getString(R.string.render_res_height);
        original = context.getString(R.string.render_res_original);
        heavy = context.getString(R.string.render_heavy);
        restartNote = context.getString(R.string.render_restart_note);
        upscale = context.getResources().getStringArray(R.array.render_upscale);
        gfx = context.getResources().getStringArray(R.array.render_gfx);
    }

    /**
     * The output label depends on the game. height, original and heavy are the pieces
     * Profile.renderOutLabel combines.
     */
    public String out(Profile profile, String game) {
        return profile.renderOutLabel(game, height, original, heavy);
    }

    /**
     * The percentage label needs no profile, only the upscale names and the heavy marker.
     */
    public String pct(int percent) { return Profile.renderPctLabel(percent, upscale, heavy); }
}
