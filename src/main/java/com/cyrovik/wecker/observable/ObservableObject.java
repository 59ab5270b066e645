/*
 * Keeps one process-wide Observable that observers register on; updateAlarms marks it changed and
 * notifies every registered observer in one step.
 */
package com.cyrovik.wecker.observable;

import java.util.Observable;

public class ObservableObject extends Observable {
    private static ObservableObject instance;

    public static ObservableObject getInstance(){
        if(instance==null){
            instance=new ObservableObject();
        }
        return instance;
    }

    public void updateAlarms(){
        // setChanged must come before notifyObservers, because Observable skips notification when
        // no change is flagged.
        synchronized (this) {
            setChanged();
            notifyObservers();
        }
    }
}
