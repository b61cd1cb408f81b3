/*
 * The settings screen's state and list: what the presenter has open, what the view model tells the
 * list to redraw, the list's adapter and the two dialogs of input profiles and texture unswizzling.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.MutableStateFlow
import org.galsatia.yuzu_emu.databinding.DialogEditTextBinding
import org.galsatia.yuzu_emu.databinding.FragmentAboutBinding
import org.galsatia.yuzu_emu.dialogs.OptionClickListener
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.view.GpuUnswizzleSetting
import org.galsatia.yuzu_emu.features.settings.model.view.InputProfileSetting
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.ui.GamesFragmentExternalSyntheticLambda8

typealias PostProcessingAction = () -> Unit
typealias PostProcessingToggle = (Boolean) -> Unit

/**
 * The dialogs get this model through activityViewModels, so they share one instance per activity
 * with the settings list that observes these flows.
 */
class SettingsViewModel : ViewModel() {
    val reloadListAndNotifyDataset = MutableStateFlow(false)
    /**
     * -1 names no row. Because a StateFlow skips a value equal to its current one, setting the
     * same position twice in a row emits only once.
     */
    val adapterItemChanged = MutableStateFlow(-1)
    val _shouldShowResetInputDialog = MutableStateFlow(false)
    val _shouldShowResetSettingsDialog = MutableStateFlow(false)
    /** The input device the mapping list is filtered to. */
    var currentDevice = 0
    var shouldReloadSettingsList = false

    fun setReloadListAndNotifyDataset(value: Boolean) {
        reloadListAndNotifyDataset.value = value
    }

    fun setAdapterItemChanged(position: Int) {
        adapterItemChanged.value = position
    }
}

/**
 * Holds which parts of the screen are open or expanded. The LinkedHashSet keeps expanded slots in
 * the order they were added.
 */
class SettingsFragmentPresenter(val settingsViewModel: SettingsViewModel) {
    /** Shader slots of the post-processing chain shown with their uniforms. */
    val expandedShaderSlots: MutableSet<Int> = LinkedHashSet()
    var shaderPickerOpen = false
    var presetPickerOpen = false
}

/** The settings list: a row per item, showing its title, description and current value. */
class SettingsAdapter(private val items: List<SettingsItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every row is a plain TextView, whatever the viewType. The padding is in pixels.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(48, 24, 48, 24) }) {}

    /**
     * The title, description and the setting's value text are joined one per line, and empty parts
     * are dropped. A row with no description therefore shows two lines.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = listOf(item.title, item.description, item.setting.getValueAsString())
            .filter { it.isNotEmpty() }.joinToString("\n")
    }

    /**
     * The row's type, e.g. 19 for GpuUnswizzleSetting and 20 for InputProfileSetting, is returned
     * as the view type, though onCreateViewHolder builds the same view for all.
     */
    override fun getItemViewType(position: Int) = items[position].type
    override fun getItemCount() = items.size
}

/** Names a new input profile for a player (the setting's row at position). */
class NewInputProfileDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateDialog and valid only after it has run.
     */
    lateinit var binding: DialogEditTextBinding
    val settingsViewModel: SettingsViewModel by activityViewModels()
    var position = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogEditTextBinding.inflate(layoutInflater, null, false)
        // Arguments must be set (requireArguments throws otherwise), and a missing "Position" or
        // "PlayerIndex" reads as 0.
        position = requireArguments().getInt("Position")
        // This row object for the player is handed to the OK button's listener along with this
        // fragment.
        val setting = InputProfileSetting(requireArguments().getInt("PlayerIndex"))
        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok, GamesFragmentExternalSyntheticLambda8(this, 2, setting))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}

/** Texture, stream buffer and chunk sizes of GPU unswizzling, with a reset to the defaults. */
class GpuUnswizzleDialogFragment : DialogFragment() {
    lateinit var binding: FragmentAboutBinding
    val settingsViewModel: SettingsViewModel by activityViewModels()
    var position = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        position = requireArguments().getInt("Position")
        // Stored values are indexes into names: a stored 2, the default of all three settings,
        // shows "256 MB", and 4 shows "1 GB".
        val sizes = intArrayOf(0, 1, 2, 3, 4)
        val names = arrayOf("64 MB", "128 MB", "256 MB", "512 MB", "1 GB")
        // The box helper wraps a field in a TextInputLayout. The three fields are built first
        // because the binding's constructor takes them and their boxes.
        fun field() = MaterialAutoCompleteTextView(context)
        fun box(field: MaterialAutoCompleteTextView) = TextInputLayout(context).apply { addView(field) }
        val texture = field(); val stream = field(); val chunk = field()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        // The binding is assembled from views built in code. Its root is a ScrollView around the
        // vertical list that receives the rows.
        binding = FragmentAboutBinding(ScrollView(context).apply { addView(list) }, MaterialButton(context), MaterialButton(context),
            MaterialButton(context), chunk, stream, texture, box(texture), box(stream), box(chunk), SwitchMaterial(context))
        // Each field is paired with its setting, in texture, stream, chunk order. The map yields
        // their adapters in that same order for the reset listener.
        val adapters = listOf(texture to IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE, stream to IntSetting.GPU_UNSWIZZLE_STREAM_SIZE,
            chunk to IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE).map { (view, setting) ->
            // The layout keeps its field in an inner frame, so the field's parent is not the layout itself.
            list.addView(generateSequence(view.parent) { it.parent }.first { it is TextInputLayout } as TextInputLayout)
            // A stored value outside sizes gives indexOf -1, so getOrElse leaves the field blank.
            // Passing false stops setText from filtering the dropdown to the new text.
            view.setText(names.getOrElse(sizes.indexOf(setting.getInt(false))) { "" }, false)
            ArrayAdapter(context, android.R.layout.simple_list_item_1, names).also { adapter ->
                view.setAdapter(adapter)
                // which is the tapped position in names, which is also the index in sizes, so
                // picking "512 MB" stores 3.
                view.setOnItemClickListener { _, _, which, _ ->
                    setting.setInt(sizes[which])
                    // After the write, the settings row at this dialog's position is told to
                    // redraw with the new value.
                    settingsViewModel.setAdapterItemChanged(position)
                }
            }
        }
        // A row object with title id 0, so its title falls back to the empty titleString. It is
        // built only for the reset listener.
        val item = GpuUnswizzleSetting(IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE, 0)
        // The binding's buttonGithub is used as the reset button and added below the three fields.
        list.addView((binding.buttonGithub as MaterialButton).apply {
            setText(dev.lichii.android.R.string.game_reset_to_defaults)
            // The listener gets the row, the size and name arrays, this fragment and the three
            // adapters in texture, stream, chunk order.
            setOnClickListener(OptionClickListener(item, sizes, this@GpuUnswizzleDialogFragment, names, sizes, names, sizes, names,
                adapters[0], adapters[1], adapters[2]))
        })
        // OK has no listener, so it only closes the dialog; each choice is already written when it
        // is picked.
        return MaterialAlertDialogBuilder(context).setView(binding.root).setPositiveButton(android.R.string.ok, null).create()
    }
}
