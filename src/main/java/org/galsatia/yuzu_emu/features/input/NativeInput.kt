/*
 * JNI bridge to the core's input: per-player stick bindings (a ParamPackage in text form),
 * connected controllers and their type, and named input profiles.
 */
package org.galsatia.yuzu_emu.features.input

import org.galsatia.yuzu_emu.features.input.model.NativeAnalog
import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex
import org.galsatia.yuzu_emu.utils.ParamPackage

object NativeInput {
    init { System.loadLibrary("yuzu-android") }

    private external fun getStickParam(playerIndex: Int, stick: Int): String
    private external fun setStickParam(playerIndex: Int, stick: Int, param: String)
    private external fun getNpadStyle(playerIndex: Int): Int
    private external fun setNpadStyle(playerIndex: Int, style: Int)
    external fun getIsConnected(playerIndex: Int): Boolean
    external fun connectControllers(playerIndex: Int, connected: Boolean)
    external fun isProfileNameValid(name: String): Boolean
    /** False when a profile of that name exists already. */
    external fun createProfile(name: String, playerIndex: Int): Boolean

    fun getStickParam(playerIndex: Int, stick: NativeAnalog) = ParamPackage(getStickParam(playerIndex, stick.int_))
    fun setStickParam(playerIndex: Int, stick: NativeAnalog, param: ParamPackage) =
        setStickParam(playerIndex, stick.int_, param.serialize())
    fun getStyleIndex(playerIndex: Int) = NpadStyleIndex.from(getNpadStyle(playerIndex))
    fun setStyleIndex(playerIndex: Int, style: NpadStyleIndex) = setNpadStyle(playerIndex, style.int)
}
