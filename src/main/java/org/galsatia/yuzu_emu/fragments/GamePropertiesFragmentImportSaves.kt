/*
 * Reports a save import once its folder holder has been filled: a dialog about an invalid zip
 * structure when the holder is empty, or a success toast and then a reload of the properties list.
 */
package org.galsatia.yuzu_emu.fragments

import android.widget.Toast
import dev.lichii.android.R
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.YuzuApplication

/**
 * Reports the outcome of importing the save files for a specific game
 */
internal class GamePropertiesFragmentImportSaves(
    private val fragment: GamePropertiesFragment,
    private val savesFolderFile: Ref.ObjectRef<*>,
) {
    operator fun invoke() {
        // A null element is reported as an invalid zip structure, and the method returns before
        // the reload.
        if (savesFolderFile.element == null) {
            MessageDialogFragment.newInstance(
                fragment.requireActivity(),
                R.string.save_file_invalid_zip_structure,
                R.string.save_file_invalid_zip_structure_description,
            ).show(fragment.parentFragmentManager, "MessageDialogFragment")
            return
        }

        Toast.makeText(
            YuzuApplication.appContext,
            fragment.getString(R.string.save_file_imported_success),
            Toast.LENGTH_LONG,
        ).show()
        fragment.homeViewModel.reloadPropertiesList(true)
    }
}
