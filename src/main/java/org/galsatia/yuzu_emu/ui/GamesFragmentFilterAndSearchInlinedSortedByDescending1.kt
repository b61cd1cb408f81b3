/*
 * Sorts games newest first by a timestamp kept in the fragment's preferences: c 0 uses last-played
 * time, any other value uses added-to-library time.
 */
package org.galsatia.yuzu_emu.ui

import org.galsatia.yuzu_emu.model.Game

class GamesFragmentFilterAndSearchInlinedSortedByDescending1(private val fragment: GamesFragment, private val c:Int) : Comparator<Any?> {
    // Both orders are descending, newest first
    override fun compare(o1: Any?, o2: Any?): Int = when(c){
        0 -> {
            // o2 comes first, so times 200 and 100 put the 200 game ahead; a missing key reads as
            // 0 and sorts last.
            compareValues(
                fragment.preferences.getLong((o2 as Game).keyLastPlayedTime, 0),
                fragment.preferences.getLong((o1 as Game).keyLastPlayedTime, 0)
            )
        }
        else -> compareValues(
            fragment.preferences.getLong((o2 as Game).keyAddedToLibraryTime, 0),
            fragment.preferences.getLong((o1 as Game).keyAddedToLibraryTime, 0)
        )
    }
}
