package org.galsatia.yuzu_emu.features.input.model

/** A stick direction and the key its binding has in the stick's ParamPackage. */
enum class AnalogDirection(val int: Int, val param: String) {
    Up(0, "up"), Down(1, "down"), Left(2, "left"), Right(3, "right"), Modifier(4, "modifier")
}

/** Controller types, by the core's numbers. */
enum class NpadStyleIndex(val int: Int) {
    None(0), Fullkey(3), Handheld(4), JoyconDual(5), JoyconLeft(6), JoyconRight(7);

    companion object {
        fun from(int: Int) = entries.firstOrNull { it.int == int } ?: None
    }
}
