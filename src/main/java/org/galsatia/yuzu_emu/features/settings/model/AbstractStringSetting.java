/*
 * Extends AbstractSetting with a way to set its value from a string.
 */
package org.galsatia.yuzu_emu.features.settings.model;

public interface AbstractStringSetting extends AbstractSetting {
    void setString(String str);
}
