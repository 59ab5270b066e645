/*
 * Wraps one typed setting tied to an alarm and reads and writes it through a PreferenceManager,
 * addressing it by key, alarm id and snooze value. The TYPE_ code given at construction decides
 * which typed getter or setter is called and what the value is cast to, so a value of the wrong
 * class throws ClassCastException. preferenceChanged writes first and only then notifies the
 * optional listener. commit is a separate call forwarded to the manager.
 */
package com.cyrovik.wecker.preferences;

import android.content.Context;

import java.util.Set;

public class Preference {
    public static final int TYPE_INT=0;
    /**
     * The type codes are consecutive from 0: INT 0, LONG 1, FLOAT 2, STRING 3, STRING_SET 4,
     * BOOLEAN 5.
     */
    public static final int TYPE_LONG=Preference.TYPE_INT+1;
    public static final int TYPE_FLOAT=Preference.TYPE_LONG+1;
    public static final int TYPE_STRING=Preference.TYPE_FLOAT+1;
    public static final int TYPE_STRING_SET=Preference.TYPE_STRING+1;
    public static final int TYPE_BOOLEAN=Preference.TYPE_STRING_SET+1;

    private String prefKey;
    /**Defaultvalue when not set in preferences */
    private Object defValue;
    private int prefType;
    private ValueChangedListener valueChangedListener;
    private int alarmId;
    private PreferenceManager preferenceManager;
    /**snooze values*/
    private int snooze;
    /**
     * defValue must match the class for prefType, because getValue casts it; for TYPE_INT it must
     * be an Integer, for TYPE_LONG a Long, and so on.
     */
    public Preference(Context context, String prefKey, int prefType, Object defValue, int alarmId,int snooze, PreferenceManager preferenceManager) {
        this.alarmId=alarmId;
        this.prefKey = prefKey;
        this.prefType = prefType;
        this.defValue = defValue;
        this.preferenceManager=preferenceManager;
        this.snooze=snooze;

    }

    public void preferenceChanged(Object newValue){

        switch (prefType){
            case TYPE_INT:
                preferenceManager.setInt(prefKey,(Integer)newValue,alarmId,snooze);
                break;
            case TYPE_LONG:
                preferenceManager.setLong(prefKey,(Long)newValue,alarmId,snooze);
                break;
            case TYPE_FLOAT:
                preferenceManager.setFloat(prefKey,(Float)newValue,alarmId,snooze);
                break;
            case TYPE_BOOLEAN:
                preferenceManager.setBoolean(prefKey,(Boolean)newValue,alarmId,snooze);
                break;
            case TYPE_STRING:
                preferenceManager.setString(prefKey,(String) newValue,alarmId,snooze);
                break;
            case TYPE_STRING_SET:
                // The cast is unchecked, so a set with non-String elements is not caught here.
                preferenceManager.setStringSet(prefKey,(Set<String>) newValue,alarmId,snooze);
                break;
            default:
                throw new IllegalArgumentException("Illegale type " + prefType);

        }

        // The listener runs only after the manager call returns; an unknown type throws before the
        // listener is reached.
        if(valueChangedListener!=null) valueChangedListener.valueChanged(newValue);

    }

    public void setValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    /**
     * Each read passes -1 as the manager's last argument, while writes pass the snooze value
     * stored at construction.
     */
    public Object getValue(){
        Object value;

        switch (prefType){
            case TYPE_INT:
                value = preferenceManager.getInt(prefKey,(Integer)defValue,alarmId,-1);
                break;
            case TYPE_LONG:
                value = preferenceManager.getLong(prefKey,(Long)defValue,alarmId,-1);
                break;
            case TYPE_FLOAT:
                value = preferenceManager.getFloat(prefKey,(Float)defValue,alarmId,-1);
                break;
            case TYPE_BOOLEAN:
                value = preferenceManager.getBoolean(prefKey,(Boolean)defValue,alarmId,-1);
                break;
            case TYPE_STRING:
                value = preferenceManager.getString(prefKey,(String) defValue,alarmId,-1);
                break;
            case TYPE_STRING_SET:
                value = preferenceManager.getStringSet(prefKey,(Set<String>) defValue,alarmId,-1);
                break;
            default:
                throw new IllegalArgumentException("Illegale type "+ prefType);
        }
        return value;
    }

    public void commit() {
             preferenceManager.commit();
    }
}
