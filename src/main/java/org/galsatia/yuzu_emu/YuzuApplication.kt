/*
 * The front end's Application. NxApp's setup runs first (the launcher's own start), then the front
 * end's: the app context, the bridge to the launcher's runner and its in-game menu.
 */
package org.galsatia.yuzu_emu

import android.content.Context
import dev.daltavik.android.HokkaidoBridge
import dev.daltavik.android.HokkaidoInGame
import dev.daltavik.android.NxApp
import org.galsatia.yuzu_emu.banana.InGameUi

class YuzuApplication : NxApp() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        HokkaidoBridge.install(this)
        HokkaidoInGame.set(InGameUi)
    }

    companion object {
        lateinit var appContext: Context
    }
}
