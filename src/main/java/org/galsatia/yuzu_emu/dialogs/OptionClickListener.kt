/*
 * Click handler shared by three controls, with the kind set by each public constructor. The kinds
 * toggle frame generation, enable automatic flow scale, or reset the GPU unswizzle dialog.
 * Arguments are packed into numbered slots, and onClick casts them back per kind before calling
 * one private method. The frame-generation kinds save through quickSettings and rebuild the
 * controls with addFrameGen$refresh. The reset kind rewrites three dropdowns and flags the
 * settings list for reload.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.view.GpuUnswizzleSetting
import org.galsatia.yuzu_emu.features.settings.ui.GpuUnswizzleDialogFragment

/**
 * For kinds 0 and 1, first is quickSettings, third through ninth are the views and lists in
 * parameter order, and the three IntArrays are the option arrays. For kind 2, values, secondValues
 * and thirdValues hold texture, stream and chunk sizes. Their name arrays sit in eighth, fourth
 * and sixth, and their adapters in ninth, fifth and seventh.
 */
class OptionClickListener private constructor(
    private val kind: Int,
    private val values: IntArray,
    private val first: Any,
    private val third: Any,
    private val fourth: Any,
    private val fifth: Any,
    private val sixth: Any,
    private val seventh: Any,
    private val eighth: Any,
    private val ninth: Any,
    private val secondValues: IntArray,
    private val thirdValues: IntArray
) : View.OnClickListener {
    /**
     * The two frame-generation constructors take the same types and differ only in where values
     * sits. Here it comes first; in the next constructor it follows timestampsView. That
     * difference is what lets the overloads pick kind 0 or 1.
     */
    constructor(values: IntArray, quickSettings: QuickSettings, view: TextView, fragView: ArrayList<*>, linearLayout: ViewGroup, everyFrameView: ArrayList<*>, midFrameLayout: ViewGroup, timestampView: TextView, timestampsView: ArrayList<*>, slowerRates: IntArray, rates: IntArray) :
        this(0, values, quickSettings, view, fragView, linearLayout, everyFrameView, midFrameLayout, timestampView, timestampsView, slowerRates, rates)

    constructor(quickSettings: QuickSettings, view: TextView, fragView: ArrayList<*>, linearLayout: ViewGroup, everyFrameView: ArrayList<*>, midFrameLayout: ViewGroup, timestampView: TextView, timestampsView: ArrayList<*>, values: IntArray, slowerRates: IntArray, rates: IntArray) :
        this(1, values, quickSettings, view, fragView, linearLayout, everyFrameView, midFrameLayout, timestampView, timestampsView, slowerRates, rates)

    constructor(
        setting: GpuUnswizzleSetting,
        textureSizes: IntArray,
        fragment: GpuUnswizzleDialogFragment,
        textureSizeNames: Array<String>,
        streamSizes: IntArray,
        streamSizeNames: Array<String>,
        chunkSizes: IntArray,
        chunkSizeNames: Array<String>,
        textureSizeAdapter: ArrayAdapter<*>,
        streamSizeAdapter: ArrayAdapter<*>,
        chunkSizeAdapter: ArrayAdapter<*>,
    ) : this(2, textureSizes, setting, fragment, streamSizeNames, streamSizeAdapter, chunkSizeNames, chunkSizeAdapter, textureSizeNames, textureSizeAdapter, streamSizes, chunkSizes)

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                frameGen(
                    // Toggle Fragen
                    first as QuickSettings,

                    third as TextView,
                    fourth as ArrayList<*>,
                    fifth as ViewGroup,
                    
                    sixth as ArrayList<*>,

                    seventh as ViewGroup,
                    
                    eighth as TextView,
                    ninth as ArrayList<*>,
                    
                    values,
                    
                    secondValues,
                    thirdValues
                )
            }
            1 -> {
                frameGenAuto(
                    first as QuickSettings,

                    third as TextView,
                    fourth as ArrayList<*>,
                    fifth as ViewGroup,
                    
                    sixth as ArrayList<*>,

                    seventh as ViewGroup,
                    
                    eighth as TextView,
                    ninth as ArrayList<*>,
                    
                    values,
                    
                    secondValues,
                    thirdValues
                )
            }
            else -> {
                // Named arguments route each slot to its role: texture names and adapter come from
                // eighth and ninth, stream from fourth and fifth, and chunk from sixth and
                // seventh.
                resetGpuUnswizzleDialog(
            item = first as GpuUnswizzleSetting,
                    textureSizes = values,
                    fragment = third as GpuUnswizzleDialogFragment,
                    contentAboutOptions = eighth as Array<String>,
                    contentSettingsOptions = fourth as Array<String>,
                    buttonLicensesOptions = sixth as Array<String>,
                    contentSettingsAdapter = fifth as ArrayAdapter<*>,
                    contentAboutAdapter = ninth as ArrayAdapter<*>,
                    buttonLicensesAdapter = seventh as ArrayAdapter<*>,
                    streamSizes = secondValues,
                    chunkSizes = thirdValues
                )
            }
        }
    }

    // Toggle frame generation
    private fun frameGen(quickSettings: QuickSettings, timestamp1: TextView, timestamps1: ArrayList<*>, individualRate: ViewGroup, slowRates: ArrayList<*>, slower: ViewGroup, rates: TextView, fragen: ArrayList<*>, fragmentRefresh: IntArray, timestampRefresh: IntArray, rateRefresh: IntArray) {
        // Toggle Fragen
        val enabled = BooleanSetting.RENDERER_FRAME_GEN.getBoolean(false)
        // Turning frame generation off only clears the flag. Turning it on always resets the
        // multiplier to the first option and the target rate to 0, and first() throws if that
        // array is empty.
        if(enabled){
            BooleanSetting.RENDERER_FRAME_GEN.setBoolean(false)
        } else {
            // Enabled the setting, along with defaults
            IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.setInt(fragmentRefresh.first())
            IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(0)

            BooleanSetting.RENDERER_FRAME_GEN.setBoolean(true)
        }

        quickSettings.saveSettings()

        // The refresh receives the views and arrays in the same order as frameGen's parameters, so
        // the rebuilt controls show the value just saved.
        QuickSettings.refreshFrameGen(timestamp1, timestamps1, individualRate, slowRates, slower, rates, fragen, fragmentRefresh, timestampRefresh, rateRefresh)
    }

    // Enable automatic flow scale
    private fun frameGenAuto(quickSettings: QuickSettings, timestamp1: TextView, timestamps1: ArrayList<*>, individualRate: ViewGroup, slowRates: ArrayList<*>, slower: ViewGroup, rates: TextView, fragen: ArrayList<*>, fragmentRefresh: IntArray, timestampRefresh: IntArray, rateRefresh: IntArray) {
            // This only ever turns automatic flow scale on; FrameGenOptionClickListener's
            // flow-scale choice is what turns it off.
            BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.setBoolean(true)

            quickSettings.saveSettings()

            QuickSettings.refreshFrameGen(timestamp1, timestamps1, individualRate, slowRates, slower, rates, fragen, fragmentRefresh, timestampRefresh, rateRefresh)
        }

    private fun resetGpuUnswizzleDialog(
        item: GpuUnswizzleSetting,
        textureSizes: IntArray,
        fragment: GpuUnswizzleDialogFragment,
        contentAboutOptions: Array<String>,
        contentSettingsOptions: Array<String>,
        buttonLicensesOptions: Array<String>,
        contentSettingsAdapter: ArrayAdapter<*>,
        contentAboutAdapter: ArrayAdapter<*>,
        buttonLicensesAdapter: ArrayAdapter<*>,
        streamSizes: IntArray,
        chunkSizes: IntArray
    ) {
        // Resetting first means the three getInt reads below return the restored values, which the
        // dropdowns are then synced to.
        item.setting.reset()

        // indexOf returns -1 when the stored value is not among the options, and that field then
        // keeps its text. For example, sizes [128, 256, 512] with 256 stored give index 1 and show
        // contentAboutOptions[1].
        val newItemCurrentValueIndex = textureSizes.indexOf(
            IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE.getInt(false)
        )
        // setText's false argument skips filtering, so the dropdown list does not narrow or pop up
        // while the text changes.
        if (newItemCurrentValueIndex >= 0) {
            (fragment.binding.contentAbout as MaterialAutoCompleteTextView).setText(
                contentAboutOptions[newItemCurrentValueIndex],
                false
            )
        }

        // The stream size goes into buttonVersionName and the chunk size into buttonLicenses, each
        // indexed into its own names array.
        val newStreamBufferSizeCurrentValueIndex = streamSizes.indexOf(
            IntSetting.GPU_UNSWIZZLE_STREAM_SIZE.getInt(false)
        )
        if (newStreamBufferSizeCurrentValueIndex >= 0) {
            (fragment.binding.buttonVersionName as MaterialAutoCompleteTextView).setText(
                contentSettingsOptions[newStreamBufferSizeCurrentValueIndex],
                false
            )
        }

        val newChunkNumberCurrentValueIndex = chunkSizes.indexOf(
            IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE.getInt(false)
        )
        if (newChunkNumberCurrentValueIndex >= 0) {
            (fragment.binding.buttonLicenses as MaterialAutoCompleteTextView).setText(
                buttonLicensesOptions[newChunkNumberCurrentValueIndex],
                false
            )
        }

        // A null constraint clears any earlier filtering, so each dropdown offers its full option
        // list again.
        contentAboutAdapter.filter.filter(null)
        contentSettingsAdapter.filter.filter(null)
        buttonLicensesAdapter.filter.filter(null)

        // Marking the item changed and setting shouldReloadSettingsList lets the settings screen
        // redraw with the reset values.
        fragment.settingsViewModel.setAdapterItemChanged(fragment.position)
        fragment.settingsViewModel.shouldReloadSettingsList = true
    }
}
