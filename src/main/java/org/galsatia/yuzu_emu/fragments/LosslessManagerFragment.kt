/*
 * Shows a screen with two option cards: one picks a file to install and one removes the installed
 * file after a confirmation dialog. The list is rebuilt with a new adapter each time
 * LosslessScalingHelper.statusText emits, so the install card's description follows the current
 * status. A picked file becomes a LosslessDllTask stored in the activity-scoped TaskViewModel. A
 * non-cancellable progress dialog is then shown.
 */
package org.galsatia.yuzu_emu.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.transition.MaterialSharedAxis

import dev.lichii.android.R

import kotlinx.coroutines.launch

import org.galsatia.yuzu_emu.databinding.FragmentLosslessManagerBinding
import org.galsatia.yuzu_emu.features.fetcher.SpacingItemDecoration
import org.galsatia.yuzu_emu.model.TaskViewModel
import org.galsatia.yuzu_emu.utils.FileUtil.updateMargins
import org.galsatia.yuzu_emu.utils.LosslessScalingHelper

class LosslessManagerFragment : Fragment() {
    private var _binding: FragmentLosslessManagerBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED.
     */
    private val dllPickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { result ->
            if (result == null) {
                // A null Uri means the picker was closed without choosing a file, so no task or
                // dialog is created.
                return@registerForActivityResult
            }
            val resultsArray = resources.getStringArray(R.array.losslessDllResults)
            // Casting assumes an AppCompatActivity host; any other host fails with
            // ClassCastException. The activity scope lets the task outlive this fragment.
            val activity = requireActivity() as AppCompatActivity
            val progressDialog = ProgressDialogFragment()
            val args = Bundle()
            // The install task is handed over through the activity's shared view model
            ViewModelProvider(activity)[TaskViewModel::class.java].task =
                LosslessDllTask(
                    result,
                    this,
                    resultsArray
                )
            args.putInt("Title", R.string.lossless_scaling_installing)
            // Stops the user from dismissing the dialog while the install is running.
            args.putBoolean("Cancellable", false)
            progressDialog.arguments = args
            progressDialog.show(parentFragmentManager, "IndeterminateProgressDialogFragment")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward and backward slides on the X axis: entering and exiting move forward, while
        // returning and re-entering move back.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLosslessManagerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy once the view is gone. The binding accessor throws after
        // this point.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbarLossless.setNavigationOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        binding.losslessOptionsList.apply {
            layoutManager = GridLayoutManager(requireContext(), resources.getInteger(R.integer.grid_columns))
            addItemDecoration(
                SpacingItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.spacing_small),
                    0
                )
            )
        }

        viewLifecycleOwner.apply {
            lifecycleScope.launch {
                // Collection continues while the view lifecycle is at least CREATED, so it keeps
                // running while stopped. It is cancelled when the view is destroyed.
                whenCreated {
                    LosslessScalingHelper.statusText.collect {
                        // Each emission replaces the whole adapter with a fresh option list. There
                        // is no diffing against the previous list.
                        binding.losslessOptionsList.adapter = LosslessOptionAdapter(buildOptions(it))
                    }
                }
            }
        }

        // Handle edge to edge padding
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // Bar and cutout insets are added together per side. For example, a 0 px bar plus an
            // 80 px cutout on the left gives 80 px.
            val leftInsets = barInsets.left + cutoutInsets.left
            val rightInsets = barInsets.right + cutoutInsets.right

            binding.appbarLossless.updateMargins(left = leftInsets, right = rightInsets)
            // The bottom uses only the system bar inset. Cutouts are applied horizontally only.
            binding.scrollViewLossless.updatePadding(bottom = barInsets.bottom)
            binding.losslessOptionsList.updatePadding(
                left = leftInsets,
                right = rightInsets
            )

            // Returning the insets unconsumed lets child views still receive them.
            windowInsets
        }
    }

    /**
     * The status string becomes the install card's description. The remove card has no
     * description.
     */
    private fun buildOptions(status: String): List<LosslessOption> {
        val options = mutableListOf<LosslessOption>()
        options += LosslessOption(
            title = R.string.lossless_scaling_install_dll,
            description = status,
            icon = R.drawable.ic_plus,
            action = { dllPickerLauncher.launch(arrayOf("*/*")) }
        )
        options += LosslessOption(
            title = R.string.lossless_scaling_remove,
            icon = R.drawable.ic_delete,
            action = {
                MessageDialogFragment.newInstance(
                    requireActivity(),
                    R.string.lossless_scaling_remove,
                    R.string.lossless_scaling_remove_confirmation,
                    positiveButtonTitleId = R.string.lossless_scaling_remove,
                    positiveAction = { LosslessScalingHelper.removeDll() },
                    negativeAction = {}
                ).show(parentFragmentManager, "MessageDialogFragment")
            }
        )
        return options
    }
}
