/*
 * Contract for a wizard page: InstallationsActivity.next calls save on the page being left before
 * it shows the next one.
 */
package com.cyrovik.wecker.setup;

public interface SetupFragment {

    void save();
}
