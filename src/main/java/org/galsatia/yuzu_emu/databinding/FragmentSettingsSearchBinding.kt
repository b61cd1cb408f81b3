/*
 * Holds nine untyped fields that one of two constructors fills. One constructor stores the views
 * of a settings-search screen. The other stores the parts of a metadata deserializer (components,
 * name resolver, declaration, tables, version and container source) and then builds a Start and a
 * MemberDeserializer from the new instance. getRoot reads the fields as views, while childContext
 * reads them as deserializer parts, so each method works only on instances built by the matching
 * constructor and otherwise fails with a ClassCastException. childContext chains instances by
 * giving each child this instance's Start as its parent.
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
import com.google.android.material.divider.MaterialDivider
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.load.kotlin.JvmPackagePartSource
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.NameResolver
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.VersionRequirementTable
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.DeserializationComponents
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer
import org.galsatia.yuzu_emu.banana.BananaLauncher.Start

public class FragmentSettingsSearchBinding : ViewBinding {
    /**
     * Typed Any so both constructors can store into the same slots: the view constructor puts a
     * ConstraintLayout here, and the deserializer constructor puts DeserializationComponents.
     */
    @JvmField
    public val rootView: Any

    @JvmField
    public val backButton: Any

    @JvmField
    public val clearButton: Any

    /**
     * Nullable because the deserializer constructor stores a TypeTable here that may be null.
     */
    @JvmField
    public val divider: Any?

    @JvmField
    public val frameSearch: Any

    @JvmField
    public val noResultsView: Any

    /**
     * Holds the nullable JvmPackagePartSource in the deserializer case, and that value also picks
     * the container label passed to Start.
     */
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
        divider: MaterialDivider,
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

    /**
     * Succeeds only for instances made by the view constructor.
     */
    override fun getRoot(): View = rootView as ConstraintLayout

    /**
     * Every default is read from this instance's fields, so a child inherits the resolver, type
     * table, requirement table and version unless the caller overrides them.
     */
    public fun childContext(
        descriptor: DeclarationDescriptor,
        typeParameterProtos: List<ProtoBuf.TypeParameter>,
        nameResolver: NameResolver = this.backButton as NameResolver,
        typeTable: TypeTable? = this.divider as TypeTable?,
        versionRequirementTable: VersionRequirementTable =
            this.frameSearch as VersionRequirementTable,
        metadataVersion: BinaryVersion = this.noResultsView as BinaryVersion,
    ): FragmentSettingsSearchBinding {
        // && binds before ||, so the passed table is used only for metadata version 1.4 and up:
        // 1.3 keeps this instance's table, while 1.4 or 2.0 take the new one.
        val useTable =
            if (metadataVersion.major == 1 && metadataVersion.minor >= 4 || metadataVersion.major > 1)
                versionRequirementTable
            else this.frameSearch as VersionRequirementTable
        // The child shares this instance's components and container source and gets this
        // instance's Start as its parent type deserializer.
        return FragmentSettingsSearchBinding(this.rootView as DeserializationComponents, nameResolver, descriptor, typeTable, useTable, metadataVersion, this.searchBackground as JvmPackagePartSource?, this.searchText as Start, typeParameterProtos)
    }

    public constructor(
        components: DeserializationComponents,
        nameResolver: NameResolver,
        containingDeclaration: DeclarationDescriptor,
        typeTable: TypeTable?,
        versionRequirementTable: VersionRequirementTable,
        metadataVersion: BinaryVersion,
        containerSource: JvmPackagePartSource?,
        parentTypeDeserializer: Start?,
        typeParameterProtos: List<ProtoBuf.TypeParameter>,
    ) {
        this.rootView = components
        this.backButton = nameResolver
        this.clearButton = containingDeclaration
        this.divider = typeTable
        this.frameSearch = versionRequirementTable
        this.noResultsView = metadataVersion
        this.searchBackground = containerSource
        val debugName = "Deserializer for \"${containingDeclaration.name}\""
        // Start receives this while settingsList is still unassigned; the label is "Class '<fq
        // name>'" when a JvmPackagePartSource is present, else "[container not found]".
        this.searchText = Start(this@FragmentSettingsSearchBinding, parentTypeDeserializer, typeParameterProtos, debugName, (searchBackground as? JvmPackagePartSource)?.let { "Class '${it.classId.asSingleFqName().asString()}'" } ?: "[container not found]")
        this.settingsList = MemberDeserializer(this@FragmentSettingsSearchBinding)
    }
}
