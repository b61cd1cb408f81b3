/*
 * Exposes HokkaidoBridge.stopRunningGame as a top-level function for the given activity.
 */
package org.galsatia.yuzu_emu.banana

import androidx.appcompat.app.AppCompatActivity

import dev.daltavik.android.HokkaidoBridge

fun stopRunningGame(activity: AppCompatActivity) {
    HokkaidoBridge.stopRunningGame(activity)
}
