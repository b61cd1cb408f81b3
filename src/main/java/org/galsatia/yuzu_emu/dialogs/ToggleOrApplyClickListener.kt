/*
 * One click handler with two modes that the constructor chooses. Mode 0 flips a shared expanded
 * flag, shows or hides a section and records its index in an open set held by quickSettings. Mode
 * 1 combines the date and time picker selections into seconds and stores the result under
 * custom_rtc. The private constructor packs each mode's objects into untyped slots, and onClick
 * casts them back by kind, so each public constructor's slot order must match its branch.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.fragments.QuickSettings
import org.galsatia.yuzu_emu.features.settings.model.AbstractLongSetting
import org.galsatia.yuzu_emu.features.settings.model.view.DateTimeSetting
import org.galsatia.yuzu_emu.features.settings.ui.SettingsAdapter
import org.galsatia.yuzu_emu.utils.NativeConfig

class ToggleOrApplyClickListener private constructor(
    private val kind: Int,
    private val first: Any,
    private val second: Any,
    private val index: Int,
    private val third: Any,
    private val fourth: Any,
) : View.OnClickListener {
    constructor(expanded: Ref.BooleanRef, quickSettings: QuickSettings, index: Int, group: ViewGroup, view: ImageView) :
        this(0, expanded, quickSettings, index, group, view)

    constructor(
        datePicker: MaterialDatePicker<Long>,
        timePicker: MaterialTimePicker,
        setting: DateTimeSetting,
        adapter: SettingsAdapter,
        index: Int,
    ) : this(1, datePicker, timePicker, index, setting, adapter)

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val expanded = first as Ref.BooleanRef
                val quickSettings = second as QuickSettings
        
                val postOpen = expanded.element
                expanded.element = !postOpen
                // The open set tracks which sections are expanded. LinkedHashSet ignores a
                // duplicate add and the removal of an absent index.
                val open = quickSettings.openSections
                val group = third as ViewGroup
                val imageView = fourth as ImageView
                if (!postOpen) {
                    open.add(index)
                    group.visibility = View.VISIBLE
                    // Rotation is absolute, so repeated clicks swing the arrow between 0 and 180
                    // degrees instead of accumulating.
                    imageView.animate().rotation(180f).setDuration(200).start()
                } else {
                    open.remove(index)
                    group.visibility = View.GONE
                    imageView.animate().rotation(0f).setDuration(200).start()
                }
            }
            else -> {
                val datePicker = first as MaterialDatePicker<Long>
                val timePicker = second as MaterialTimePicker
                val setting = third as DateTimeSetting
                val adapter = fourth as SettingsAdapter
                // The date picker's selection is in UTC milliseconds and must be non-null here, or
                // !! throws.
                val date = datePicker.selection!!
                val dateOffset = date / 1000
                val hour = timePicker.hour
                val hourOffset = (hour % 24) * 60 * 60
                val minute = timePicker.minute
                val minuteOffset = minute * 60
                // Example: a selection of 86,400,000 ms gives 86,400 s; 13:30 adds 46,800 and
                // 1,800, so the result is 135,000 seconds.
                val result = dateOffset + hourOffset + minuteOffset

                val previousResult = NativeConfig.getLong("custom_rtc", false)

                // Nothing is redrawn or written when the new time equals the stored one.
                if (previousResult != result) {
                    adapter.notifyItemChanged(index)
        
                    (setting.setting as AbstractLongSetting).apply {
                        val isPerGame = NativeConfig.isPerGameConfigLoaded()
                        // setGlobal is called with false before the value is stored, and only
                        // while a per-game config is loaded.
                        if (isPerGame) {
                            NativeConfig.setGlobal("custom_rtc", false)
                        }
                        NativeConfig.setLong("custom_rtc", result)
                    }
                }
            }
        }
    }
}
