/*
 * Callback receiving one changed value of any type as Object.
 */
package com.cyrovik.wecker.preferences;

public interface ValueChangedListener {
	void valueChanged(Object newValue);
}
