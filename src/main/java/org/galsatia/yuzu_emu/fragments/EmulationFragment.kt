/*
 * The emulation screen: the core runs the game on its own thread while the screen is shown, with
 * the touch overlay drawn over its surface. Leaving the screen stops the core.
 */
package org.galsatia.yuzu_emu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.databinding.FragmentEmulationBinding
import org.galsatia.yuzu_emu.model.Game

class EmulationFragment : Fragment() {
    private var _binding: FragmentEmulationBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    val binding get() = _binding!!
    private var emulation: Thread? = null
    val quickSettings = QuickSettings(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentEmulationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The overlay is refreshed before the argument checks, so it is drawn even without a game
        // or in edit mode.
        binding.surfaceInputOverlay.refreshControls(true)
        // With no game argument, the screen shows the overlay and starts no thread.
        val game = requireArguments().getSerializable("game") as Game? ?: return
        // Edit mode shows only the overlay for editing, with nothing running.
        if (requireArguments().getBoolean("overlayGamelessEditMode")) return
        // The core runs the game's path on a thread named "emulation", which is kept so that
        // onDestroyView can stop and join it.
        emulation = Thread({ NativeLibrary.run(game.path) }, "emulation").apply { start() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The core is asked to stop only if a thread was started. The join waits at most 3
        // seconds, and the reference is dropped either way.
        if (emulation != null) NativeLibrary.stopEmulation()
        emulation?.join(3000)
        emulation = null
        _binding = null
    }

    companion object {
        /**
         * game may be null, in which case onViewCreated returns before starting anything.
         */
        fun newInstance(game: Game?, overlayEditMode: Boolean) = EmulationFragment().apply {
            arguments = Bundle().apply {
                putSerializable("game", game)
                putBoolean("overlayGamelessEditMode", overlayEditMode)
            }
        }
    }
}
