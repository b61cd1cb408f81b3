/*
 * Hosts the emulation screen for one game: the "game" extra, or the file the intent's data names
 * (home-screen shortcuts). "overlayGamelessEditMode" opens the touch overlay without a game.
 */
package org.galsatia.yuzu_emu.activities

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.galsatia.yuzu_emu.fragments.EmulationFragment
import org.galsatia.yuzu_emu.model.Game

class EmulationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this).apply { id = android.view.View.generateViewId() }
        setContentView(frame)
        if (savedInstanceState != null) return
        val game = intent.getSerializableExtra("game") as Game?
            ?: intent.data?.let { Game(title = it.lastPathSegment.orEmpty(), path = it.toString()) }
        supportFragmentManager.beginTransaction()
            .add(frame.id, EmulationFragment.newInstance(game, intent.getBooleanExtra("overlayGamelessEditMode", false)))
            .commit()
    }
}
