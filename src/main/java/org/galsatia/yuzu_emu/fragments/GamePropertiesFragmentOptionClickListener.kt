/*
 * Writes a game's on/off option when its row in a multi-choice dialog is toggled, then re-reads
 * every option so the dialog's checkmarks show what is stored rather than what was clicked.
 */
package org.galsatia.yuzu_emu.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import dev.daltavik.android.HokkaidoBridge
import org.galsatia.yuzu_emu.utils.GameEngine
import org.galsatia.yuzu_emu.utils.GameEngine.GameOption

/**
 * Handles clicking the game options
 */
internal class GamePropertiesFragmentOptionClickListener(
    private val fragment: GamePropertiesFragment,
    private val options: List<GameOption>,
) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
        val context = fragment.requireContext()
        val game = fragment.args.game
        // which is the clicked row's position, so options must be in the same order as the
        // dialog's items.
        val option = options[which]
        // The write happens only when GameEngine.ui is set; otherwise nothing stored changes and
        // the refresh below returns the row to its stored state.
        if (GameEngine.ui != null) {
            HokkaidoBridge.setOption(
                context,
                GameEngine.titleIdOf(game),
                option.id,
                isChecked,
            )
        }

        // Refresh the checked state of every option
        val dialogAlert = dialog as AlertDialog
        val dialogListView = dialogAlert.listView
        for (i in options.indices) {
            dialogListView.setItemChecked(
                i,
                GameEngine.gameOption(
                    fragment.requireContext(),
                    fragment.args.game,
                    options[i],
                ),
            )
        }
    }
}
