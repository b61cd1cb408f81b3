/*
 * Supplies several zero-argument callbacks for the games screen, with c choosing which one. Case 0
 * rebuilds the games RecyclerView for the current view type: it detaches the adapter, clears
 * recycled views, sets the adapter's view type, picks a matching layout manager and attaches the
 * adapter again. The other cases return the hosting activity's ViewModel store, default creation
 * extras or default factory, so view models built from them belong to the activity rather than the
 * fragment (the creation extras being the activity's intent extras).
 */
package org.galsatia.yuzu_emu.ui

import android.content.res.Configuration

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dev.lichii.android.R

import kotlin.jvm.internal.Lambda

class GamesFragmentApplyGridGamesBinding1(private val fragment: GamesFragment, private val c: Int) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        when(c){
            0 -> {
                val gridView = fragment.binding.gridGames as? RecyclerView
                gridView?.let { view ->
                    val landscape = view.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    
                    // Determine current view type; the carousel is only used in landscape
                    val viewType = fragment.getCurrentViewType()

                    // Example: view type 3 in portrait becomes 0 and gets a grid, while in
                    // landscape it stays 3 and gets a horizontal list.
                    var newViewType = if (!landscape && viewType == 3) 0 else viewType

                    // Clear the current adapter and recycled views
                    view.adapter = null
                    view.recycledViewPool.clear()

                    // Update the adapter with the new view type
                    fragment.gameAdapter.viewType = newViewType
                    fragment.gameAdapter.notifyDataSetChanged()
                    // The saved sort type is read again here, with -1 when none has been stored.
                    fragment.currentFilter = fragment.preferences.getInt(
                        "GamesSortType",
                        -1
                    )

                    // Set the new layout manager based on the view type
                    val layoutManager = when (newViewType) {
                        // Types 0 and 1 share the grid column count and type 2 uses the list
                        // count; any type outside 0 to 3 throws, so the view type must stay in
                        // that range.
                        0, 1 -> GridLayoutManager(view.context, view.resources.getInteger(R.integer.game_columns_grid))
                        2 -> GridLayoutManager(view.context, view.resources.getInteger(R.integer.game_columns_list))
                        3 -> LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                        else -> throw IllegalArgumentException("Invalid view type: $newViewType")
                    }
                    view.layoutManager = layoutManager

                    // Reset the carousel for non-carousel view types
                    if(newViewType != 3){
                        (view as? CarouselRecyclerView)?.setupCarousel(false)
                    }

                    // Finally, set the adapter again
                    view.adapter = fragment.gameAdapter
                }
                // Returns the view, or null when gridGames is not a RecyclerView, in which case
                // nothing was changed.
                return gridView
            }
            // Cases 1 to 3 and cases 4 to 6 return the same three activity objects.
            1 -> return fragment.requireActivity().viewModelStore
            2 -> return fragment.requireActivity().intent?.extras
            3 -> return fragment.requireActivity().defaultViewModelProviderFactory
            4 -> return fragment.requireActivity().viewModelStore
            5 -> return fragment.requireActivity().intent?.extras
            else -> return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }
}
