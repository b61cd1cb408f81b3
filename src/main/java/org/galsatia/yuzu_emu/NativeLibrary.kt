/*
 * JNI bridge to the emulator core: the running game and the console's user profiles.
 */
package org.galsatia.yuzu_emu

object NativeLibrary {
    init { System.loadLibrary("yuzu-android") }

    /** Runs the game at path on the calling thread until stopEmulation. */
    external fun run(path: String)
    external fun stopEmulation()
    external fun isRunning(): Boolean
    external fun getCurrentUser(): String?
    external fun getAllUsers(): Array<String>?
    external fun setCurrentUser(uuid: String)
    external fun removeUser(uuid: String): Boolean

    /** A newer release of the app: its download assets and its page. */
    class UpdateResult(val assets: List<String>, val url: String)
}
