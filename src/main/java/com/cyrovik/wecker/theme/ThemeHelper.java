/*
 * Base for alarm themes: it keeps the context from construction and the activity from onStart,
 * turns raw touch events into swipe callbacks, and offers background loaders, holiday date checks
 * and event-type labels. setBackground posts through activity.runOnUiThread, so subclasses must
 * call super.onStart before using it.
 */
package com.cyrovik.wecker.theme;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.MotionEvent;
import android.view.View;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.AlarmActivity;

import java.util.Calendar;

public abstract class ThemeHelper implements Theme {
    private static final String TAG = "ThemeHelper";

    protected AlarmActivity activity;
    protected Context context;
    /**
     * Position of the last ACTION_DOWN, kept until the matching ACTION_UP reads it.
     */
    private float xDown, yDown;

    public ThemeHelper(Context context) {
        this.context = context;
    }

    @Override
    public void onStart(AlarmActivity activity, String alarmName, String userName, boolean canSnooze) {
        this.activity = activity;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only down and up are handled; every up reports a swipe, even a tap where start equals
        // end.
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                xDown = event.getX();
                yDown = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                float xUp = event.getX();
                float yUp = event.getY();

                onSwipeGesture(xDown, yDown, xUp, yUp);
                break;
        }
    }

    /**
     * Decodes a drawable resource on the UI thread; both branches decode alike and differ only in
     * the setter, since setBackground exists from API 16. An OutOfMemoryError is logged and the
     * old background stays.
     */
    protected void setBackground(final int res, final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // These options let older platforms free and re-decode the pixel data; newer
                    // platforms ignore them.
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        BitmapDrawable draw = new BitmapDrawable(
                                context.getResources(),
                                BitmapFactory.decodeResource(
                                        context.getResources(),
                                        res, opt));

                        view.setBackground(draw);
                    } else {
                        BitmapDrawable draw = new BitmapDrawable(
                                context.getResources(),
                                BitmapFactory.decodeResource(
                                        context.getResources(),
                                        res, opt));

                        view.setBackgroundDrawable(draw);
                    }

                } catch (OutOfMemoryError ex) {
                    Log_.e(ex, context);
                }
            }
        });
    }

    /**
     * Same as the resource version but decodes an image file from the given path.
     */
    protected void setBackground(final String path, final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        BitmapDrawable draw = new BitmapDrawable(
                                context.getResources(),
                                BitmapFactory.decodeFile(path, opt));

                        view.setBackground(draw);
                    } else {
                        BitmapDrawable draw = new BitmapDrawable(
                                context.getResources(),
                                BitmapFactory.decodeFile(path, opt));

                        view.setBackgroundDrawable(draw);
                    }

                } catch (OutOfMemoryError ex) {
                    Log_.e(ex, context);
                }
            }
        });
    }

    protected boolean isChristmas() {
        // Uses the default calendar of the device; true only from Dec 24 to Dec 26 inclusive.
        Calendar c = Calendar.getInstance();

        if(c.get(Calendar.MONTH) != Calendar.DECEMBER)
            return false;

        int day = c.get(Calendar.DAY_OF_MONTH);
        if(day >= 24 && day <= 26)
            return true;

        return false;
    }

    protected boolean isSilvester() {
        Calendar c = Calendar.getInstance();

        if(c.get(Calendar.MONTH) != Calendar.DECEMBER)
            return false;

        // True only on Dec 31.
        return c.get(Calendar.DAY_OF_MONTH) == 31;
    }

    protected boolean isNewYearsDay() {
        Calendar c = Calendar.getInstance();

        if(c.get(Calendar.MONTH) != Calendar.JANUARY)
            return false;

        // True only on Jan 1.
        return c.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * A custom type returns the caller's label, the other known types fixed strings, any other
     * type null.
     */
    protected String eventTypeToHumanReadableString(int type, String label) {
        switch(type) {
            case Event.TYPE_CUSTOM:
                return label;

            case Event.TYPE_ANNIVERSARY:
                return context.getResources().getString(R.string.jahrestag);

            case Event.TYPE_OTHER:
                return context.getResources().getString(R.string.irgendetwas);

            case Event.TYPE_BIRTHDAY:
                return context.getResources().getString(R.string.birthday);
        }

        return null;
    }

    /**
     * Receives the start and end points of one touch; the subclass decides what the direction
     * means.
     */
    protected abstract void onSwipeGesture(float xStart, float yStart, float xEnd, float yEnd);
}
