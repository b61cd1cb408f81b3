/*
 * Shows and stores the binding for one direction of one player's analog stick. getSelectedValue
 * reads the stick's ParamPackage from NativeInput, picks a readable description based on the
 * package's engine and keys, and passes both to getDisplayString. setSelectedValue writes a whole
 * package back under the same playerIndex and nativeAnalog, so the next read sees it.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import dev.lichii.android.R
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.input.model.AnalogDirection
import org.galsatia.yuzu_emu.features.input.model.InputType
import org.galsatia.yuzu_emu.features.input.model.NativeAnalog
import org.galsatia.yuzu_emu.utils.ParamPackage

class AnalogInputSetting(
    override val playerIndex: Int,
    val nativeAnalog: NativeAnalog,
    val analogDirection: AnalogDirection,
    bindDialogTitleId: Int
) : InputSetting(bindDialogTitleId, "") {
    override val inputType: InputType = InputType.Stick
    override val type: Int = 8

    override fun getSelectedValue(): String {
        val analogParam = NativeInput.getStickParam(playerIndex, nativeAnalog)
        val direction = analogDirection.param

        // An empty package, or one with no engine key, counts as unbound.
        val description = if (analogParam.data.isEmpty() ||
            !analogParam.data.containsKey("engine")
        ) {
            YuzuApplication.appContext.getString(R.string.not_set)
        } else if (analogParam.get("engine", "") == "analog_from_button") {
            buttonToText(ParamPackage(analogParam.get(direction, "")))
        } else if (analogParam.data.containsKey("axis_x") &&
            analogParam.data.containsKey("axis_y")
        ) {
            val xAxisName = analogParam.get("axis_x", "")
            val yAxisName = analogParam.get("axis_y", "")
            // Any invert value other than "-" counts as "+".
            val xAxisDirection = if (analogParam.get("invert_x", "+") == "-") "-" else "+"
            val yAxisDirection = if (analogParam.get("invert_y", "+") == "-") "-" else "+"

            when (direction) {
                "modifier" -> {
                    YuzuApplication.appContext.getString(R.string.unused)
                }

                "right" -> {
                    YuzuApplication.appContext.getString(
                        R.string.qualified_axis,
                        xAxisName,
                        xAxisDirection
                    )
                }

                "left" -> {
                    YuzuApplication.appContext.getString(
                        R.string.qualified_axis,
                        xAxisName,
                        if (xAxisDirection == "-") "+" else "-"
                    )
                }

                "down" -> {
                    YuzuApplication.appContext.getString(
                        R.string.qualified_axis,
                        yAxisName,
                        if (yAxisDirection == "-") "+" else "-"
                    )
                }

                "up" -> {
                    YuzuApplication.appContext.getString(
                        R.string.qualified_axis,
                        yAxisName,
                        yAxisDirection
                    )
                }

                else -> {
                    YuzuApplication.appContext.getString(R.string.unknown)
                }
            }
        } else {
            // An engine is set, but it is not button-based and lacks axis_x or axis_y.
            YuzuApplication.appContext.getString(R.string.unknown)
        }
        return getDisplayString(analogParam, description)
    }

    override fun setSelectedValue(pp: ParamPackage) {
        NativeInput.setStickParam(playerIndex, nativeAnalog, pp)
    }
}
