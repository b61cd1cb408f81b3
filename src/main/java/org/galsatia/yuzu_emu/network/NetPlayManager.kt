/*
 * JNI bridge to the core's netplay: the public rooms, joining one, the room we are in and its
 * moderation.
 */
package org.galsatia.yuzu_emu.network

object NetPlayManager {
    init { System.loadLibrary("yuzu-android") }

    const val JOIN_OK = 0
    const val WRONG_PASSWORD = 1
    const val ROOM_FULL = 2
    const val NO_SUCH_ROOM = 3
    const val NAME_TAKEN = 4

    /** The room we are in: "name|max players", then one member nickname a line; empty when none. */
    external fun netPlayRoomInfo(): Array<String>
    /** One of the codes above. */
    external fun netPlayJoinRoom(ip: String, port: Int, nickname: String, password: String?): Int
    external fun netPlayUnbanUser(name: String)
    /** The public rooms, each "name|ip|port|has password|members|max players". */
    private external fun netPlayGetPublicRooms(): Array<String>
    /** Hosts a room; listed among the public rooms until the process ends. */
    external fun netPlayCreateRoom(ip: String, port: Int, name: String, password: String, maxPlayers: Int): Int

    fun publicRooms(): List<RoomInfo> = netPlayGetPublicRooms().map { it.split('|') }.filter { it.size == 6 }.map {
        RoomInfo(it[0], it[1], it[2].toInt(), it[3] == "1", it[4].toInt(), it[5].toInt())
    }

    class RoomInfo(val name: String, val ip: String, val port: Int, val hasPassword: Boolean, val members: Int, val maxPlayers: Int)
}
