/*
 * Installs an update by streaming its first asset from a URL into a PackageInstaller session, then
 * committing the session with a PendingIntent back to MainActivity, whose onCreate handles the
 * pending-confirmation status.
 */
package org.galsatia.yuzu_emu.ui.main

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.galsatia.yuzu_emu.NativeLibrary

/** Downloads the update's first asset into an install session and asks the system to install it. */
class MainActivityDownloadAndInstallUpdate1(private val activity: MainActivity, private val result: NativeLibrary.UpdateResult) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val installer = activity.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            try {
                // An empty asset list or a failed download throws here. The catch then abandons
                // the session and rethrows.
                URL(result.assets.first()).openStream().use { input ->
                    session.openWrite("update.apk", 0, -1).use { out -> input.copyTo(out); session.fsync(out) }
                }
            } catch (e: Throwable) {
                session.abandon()
                throw e
            }
            // FLAG_MUTABLE lets the installer add its status extras to this intent.
            val done = PendingIntent.getActivity(activity, id, Intent(activity, MainActivity::class.java), PendingIntent.FLAG_MUTABLE)
            session.commit(done.intentSender)
        }
    }
}
