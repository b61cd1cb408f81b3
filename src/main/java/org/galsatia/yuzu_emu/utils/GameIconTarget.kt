package org.galsatia.yuzu_emu.utils

import org.galsatia.yuzu_emu.model.Game

/**
 * Wraps a Game object together with an optional icon hash.
 */
data class GameIconTarget(val game: Game, var iconHash: Int? = null)
