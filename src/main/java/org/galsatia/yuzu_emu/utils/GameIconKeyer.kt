/*
 * Gives Coil an icon cache key for each Game, taken from iconCacheKey.
 */
package org.galsatia.yuzu_emu.utils

import coil.key.Keyer
import coil.request.Options
import org.galsatia.yuzu_emu.model.Game

class GameIconKeyer : Keyer<Game> {
    override fun key(data: Game, options: Options): String {
        return data.iconCacheKey()
    }
}
