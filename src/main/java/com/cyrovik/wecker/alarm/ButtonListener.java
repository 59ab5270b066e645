/*
 * Callback interface whose single method takes a modifier string.
 */
package com.cyrovik.wecker.alarm;

public interface ButtonListener {
    void pasteModifier(String modifier);
}
