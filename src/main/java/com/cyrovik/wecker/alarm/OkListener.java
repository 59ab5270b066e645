/*
 * Callback interface that receives an Alarm through its ok method.
 */
package com.cyrovik.wecker.alarm;

public interface OkListener {
    void ok(Alarm alarm);
}
