/*
 * Wraps a long setting as a settings-list item titled with the custom clock string and with no
 * description.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import dev.lichii.android.R
import org.galsatia.yuzu_emu.features.settings.model.LongSetting

class DateTimeSetting(val longSetting: LongSetting) :
    SettingsItem(
        setting = longSetting,
        titleId = R.string.set_custom_rtc,
        descriptionId = 0
    ) {
    override val type = 6
}
