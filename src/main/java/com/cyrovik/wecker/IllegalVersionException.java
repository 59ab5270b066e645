/*
 * Signals an invalid app version, giving both its code and name in the message.
 */
package com.cyrovik.wecker;

public class IllegalVersionException extends IllegalArgumentException{
    public IllegalVersionException(int versionCode, String versionName)
    {
        super("Illegal version: code: "+versionCode+" name: "+versionName);
    }
}
