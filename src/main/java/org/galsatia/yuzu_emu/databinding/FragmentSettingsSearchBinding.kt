/*
 * View binding of the settings search screen: its root and the views the code reaches by id.
 */
package org.galsatia.yuzu_emu.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView

public class FragmentSettingsSearchBinding : ViewBinding {
    @JvmField
    public val rootView: Any

    @JvmField
    public val backButton: Any

    @JvmField
    public val clearButton: Any

    @JvmField
    public val divider: Any?

    @JvmField
    public val frameSearch: Any

    @JvmField
    public val noResultsView: Any

    @JvmField
    public val searchBackground: Any?

    @JvmField
    public val searchText: Any

    @JvmField
    public val settingsList: Any

    public constructor(
        rootView: ConstraintLayout,
        backButton: Button,
        clearButton: Button,
        divider: View,
        frameSearch: FrameLayout,
        noResultsView: LinearLayout,
        searchBackground: MaterialCardView,
        searchText: EditText,
        settingsList: RecyclerView,
    ) {
        this.rootView = rootView
        this.backButton = backButton
        this.clearButton = clearButton
        this.divider = divider
        this.frameSearch = frameSearch
        this.noResultsView = noResultsView
        this.searchBackground = searchBackground
        this.searchText = searchText
        this.settingsList = settingsList
    }

    override fun getRoot(): View = rootView as ConstraintLayout
}
