/*
 * Two shared function objects chosen by a private id: UNIT returns Unit, and RANDOM_NAME returns a
 * new 48-letter lowercase string on each call.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import kotlin.random.Random

class FxPresetSettingLambda private constructor(private val classId: Int) : () -> Any {
    /**
     * Any id other than 0 gives a random name; only ids 0 and 1 exist, because the constructor is
     * private.
     */
    override fun invoke(): Any = when(classId) {
        0 -> Unit
        // 48 random lowercase letters
        else -> ((1..48).map {
            'a' + Random.nextInt(26)
        }).joinToString("")
    }

    companion object {
        val UNIT = FxPresetSettingLambda(0)
        val RANDOM_NAME = FxPresetSettingLambda(1)
    }
}
