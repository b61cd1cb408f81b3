/*
 * Bundles six one-argument callbacks into one class, with a shared invoke that dispatches on
 * classId. Each behaviour is reached through its companion singleton. The untyped argument is cast
 * differently per branch: a path string for the three directory setters, a Context for the intent
 * factory, a player index for the icon picker, and a nullable string for the validity check.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.content.Context
import android.content.Intent
import dev.lichii.android.R
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.galsatia.yuzu_emu.activities.EmulationActivity
import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.utils.NativeConfig

// One-argument actions shared as singletons; classId selects the behaviour.
class CustomPathsAction(arity: Int, private val classId: Int) : Lambda<Any?>(arity), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId) {
        // Branches compare against the singletons' own ids, so each companion id must stay unique.
        // classId 5, and any id not listed, falls through to the validity check.
        sdmcDirSetter.classId -> { NativeConfig.setSdmcDir(p1 as String) }
        nandDirSetter.classId -> { NativeConfig.setNandDir(p1 as String) }
        saveDirSetter.classId -> { NativeConfig.setSaveDir(p1 as String) }
        emulationIntentFactory.classId -> {
            val context = p1 as Context
            val intent = Intent(context, EmulationActivity::class.java)
            // Only the Intent is built and returned here, so the caller must start it to open
            // EmulationActivity.
            intent.putExtra("overlayGamelessEditMode", true)
            intent
        }
        controllerIconPicker.classId -> {
            val index = (p1 as Number).toInt()
            // Returns a drawable resource id, not a Drawable, chosen by the native connection
            // state of that player index.
            if (NativeInput.getIsConnected(index)) R.drawable.ic_controller
            else R.drawable.ic_controller_disconnected
        }
        else -> {
            // Valid only when non-blank and free of '='
            val value = p1 as String?
            !(value.isNullOrBlank() || value.contains('='))
        }
    }

    /**
     * The first constructor argument is the arity handed to Lambda, which is 1 for every
     * singleton.
     */
    companion object {
        val saveDirSetter = CustomPathsAction(1, 0)
        val nandDirSetter = CustomPathsAction(1, 1)
        val sdmcDirSetter = CustomPathsAction(1, 2)
        val emulationIntentFactory = CustomPathsAction(1, 3)
        val controllerIconPicker = CustomPathsAction(1, 4)
        val pathValidityCheck = CustomPathsAction(1, 5)
    }
}
