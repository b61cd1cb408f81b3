/*
 * Lists the kinds of input, each with a fixed integer code in int_.
 */
package org.galsatia.yuzu_emu.features.input.model;

public enum InputType {
    None(0),
    Button(1),
    Stick(2),
    Motion(3),
    Touch(4);
    
    public final int int_;

    InputType(int i) {
        this.int_ = i;
    }
}
