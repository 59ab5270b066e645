/*
 * Callback that receives whether a purchase went through.
 */
package com.cyrovik.wecker.buy;

public interface boughtListener {

    void bought(boolean isBought);

}
