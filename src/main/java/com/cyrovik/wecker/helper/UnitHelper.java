/*
 * Converts an integer Celsius temperature into one of eight scales picked by a short code string,
 * and gives the display symbol and the spoken unit word for the same codes. All three static
 * methods switch on the same codes ("c", "f", "k", "ra", "d", "n", "re", "ro") and throw
 * IllegalArgumentException for any other code, so a caller must pass a code that all three accept.
 */
package com.cyrovik.wecker.helper;

import android.content.Context;

import com.cyrovik.wecker.R;

public class UnitHelper {

    /**
     * Each conversion is done in double and rounded half-up by Math.round before the cast back to
     * int, so 21 with "f" gives 21 * 1.8 + 32 = 69.8, which becomes 70.
     */
    public static int convertTemperatureUnit(String selectedUnit, int temp) {
        long result;
        // A null code throws NullPointerException from the string switch before any case is
        // tested.
        switch (selectedUnit) {
            case "c":
                //do nothing
                return temp;
            case "f":
                result = Math.round((temp * 1.8) + 32);
                break;
            case "k":
                result = Math.round(temp + 273.15);
                break;
            case "ra":
                result = Math.round((temp * 1.8) + 491.67);
                break;
            case "d":
                // This scale is inverted, so higher temperatures give lower results: 21 gives (100
                // - 21) * 1.5 = 118.5, which rounds to 119.
                result = Math.round((100 - temp) * 1.5);
                break;
            case "n":
                result = Math.round(temp * 0.33);
                break;
            case "re":
                result = Math.round(temp * 0.8);
                break;
            case "ro":
                result = Math.round((temp * 0.525) + 7.5);
                break;
            default:
                throw new IllegalArgumentException("illegal unity " + selectedUnit);
        }
        return (int) result;

    }

    public static String getUnitSymbol(String selectedUnit) {
        switch (selectedUnit) {
            case "c":
                return "°C";
            case "f":
                return "°F";
            case "k":
                return "K";
            case "ra":
                return "°Ra";
            case "n":
                return "°N";
            case "d":
                return "°D";
            case "re":
                return "°Re";
            case "ro":
                return "°Rø";
            default:
                throw new IllegalArgumentException("Illegal unit " + selectedUnit);
        }
    }

    /**
     * Only "k" maps to the kelvin string; every other known code shares the degree string
     * resource.
     */
    public static String getUnitTalking(Context context,String selectedUnit){
        switch (selectedUnit){
            case "c":
                return context.getString(R.string.degree);
            case "f":
                return context.getString(R.string.degree);
            case "k":
                return context.getString(R.string.kelvin);
            case "ra":
                return context.getString(R.string.degree);
            case "n":
                return context.getString(R.string.degree);
            case "d":
                return context.getString(R.string.degree);
            case "re":
                return context.getString(R.string.degree);
            case "ro":
                return context.getString(R.string.degree);
            default:
                throw new IllegalArgumentException("Illegal unit " + selectedUnit);
        }
    }
}
