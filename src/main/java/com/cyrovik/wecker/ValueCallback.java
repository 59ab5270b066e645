/*
 * Callback that receives the position of the list item a user picked.
 */
package com.cyrovik.wecker;

public interface ValueCallback {
    void onValueSelected(int position);
}
