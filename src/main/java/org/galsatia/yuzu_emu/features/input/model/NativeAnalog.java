/*
 * Names the left and right analog sticks, each with a fixed integer code.
 */
package org.galsatia.yuzu_emu.features.input.model;

public enum NativeAnalog {
    LStick(0),
    RStick(1);
    
    public final int int_;

    NativeAnalog(int i) {
        this.int_ = i;
    }
}
