/*
 * Names the controller buttons, each with a fixed integer code in int_.
 */
package org.galsatia.yuzu_emu.features.input.model;

public enum NativeButton {
    A(0),
    B(1),
    X(2),
    Y(3),
    LStick(4),
    RStick(5),
    L(6),
    R(7),
    ZL(8),
    ZR(9),
    Plus(10),
    Minus(11),
    DLeft(12),
    DUp(13),
    DRight(14),
    DDown(15),
    SLLeft(16),
    SRLeft(17),
    Home(18),
    Capture(19),
    SLRight(20),
    SRRight(21);
    
    /**
     * Codes run from 0 to 21 in declaration order, so int_ equals ordinal() for every constant.
     */
    public final int int_;

    NativeButton(int i) {
        this.int_ = i;
    }
}
