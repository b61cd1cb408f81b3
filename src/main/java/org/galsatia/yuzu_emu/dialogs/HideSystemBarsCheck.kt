/*
 * Reports whether the app should be treated as fullscreen: true when the "AppFullscreen"
 * preference is set or the activity's system bars are currently hidden.
 */
package org.galsatia.yuzu_emu.dialogs

import android.app.Activity
import android.content.Context
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.galsatia.yuzu_emu.utils.ContextUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.preference.PreferenceManager

public final class HideSystemBarsCheck(dialog: BottomSheetDialog, private val context: Context): Function0<Boolean> {
    /**
     * Missing insets count as bars shown; if finding the activity or reading insets throws, only
     * the preference read through context decides.
     */
    public override fun invoke(): Boolean = runCatching { val activity: Activity = ContextUtil.findActivity(context); val insets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(activity.window.decorView); val areBarsHidden: Boolean = insets?.isVisible(WindowInsetsCompat.Type.systemBars()) == false; val isFullscreenEnabled: Boolean = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AppFullscreen", false); return@runCatching isFullscreenEnabled || areBarsHidden }.getOrElse { PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AppFullscreen", false) }
}
