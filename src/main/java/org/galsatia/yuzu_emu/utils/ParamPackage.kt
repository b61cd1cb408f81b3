/*
 * Parses input bindings held as comma-separated key:value pairs and writes them back in the same
 * order.
 */
package org.galsatia.yuzu_emu.utils

/** An input binding as key:value pairs, written "key:value,key:value". */
class ParamPackage(serialized: String) {
    /**
     * "engine:sdl,port:0,x" gives engine=sdl and port=0. x has no colon and is dropped, and a
     * repeated key keeps its last value.
     */
    val data: MutableMap<String, String> = serialized.split(',').filter { ':' in it }
        .associateTo(LinkedHashMap()) { it.substringBefore(':') to it.substringAfter(':') }

    fun get(key: String, default: String): String = data[key] ?: default

    fun serialize() = data.entries.joinToString(",") { "${it.key}:${it.value}" }
}
