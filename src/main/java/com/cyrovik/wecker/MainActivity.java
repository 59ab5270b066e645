/*
 * Wires the main screen's two buttons to their click listeners and, on every onCreate, schedules a
 * daily wake-up broadcast to AlarmRepeaterReceiver. It also watches raw touch events for a
 * multi-finger leftward swipe that opens ErrorReportActivity. Two fields carry state between touch
 * events: the start X from ACTION_DOWN, and a flag that limits the error screen to one opening per
 * gesture.
 */
package com.cyrovik.wecker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.Calendar;

/**
 * Shows the user interface for managing the alarms. 
 * 
 *(The user can create new alarms or go to the alarm list.)
 */

public class MainActivity extends Activity {
	private Button mAddAlarm;
	private Button mShowAlarm;
	private float touchStartX = -1;
	private boolean errorScreenShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_l);
		// wecker erstellen
		mAddAlarm = (Button) findViewById(R.id.button1);
		// wecker anzeigen
		mShowAlarm = (Button) findViewById(R.id.button2);

		// button 1
		mAddAlarm.setOnClickListener(new MainAddAlarmClickListener(this));
		// button 2
		mShowAlarm.setOnClickListener(new MainShowAlarmClickListener(this));

		// setze AlarmManager!
		AlarmManager am = (AlarmManager) MainActivity.this
				.getSystemService(ALARM_SERVICE);
		// The first trigger is 12:00 today, keeping the current seconds and milliseconds. At 09:30
		// it stays today; at 14:00 the check below moves it to tomorrow.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);

		if (calendar.getTimeInMillis() < System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_YEAR, 1);

		Intent intent = new Intent(MainActivity.this, AlarmRepeaterReceiver.class);
		// The fixed request code and equal intent make getBroadcast return the same PendingIntent
		// on each onCreate, so AlarmManager replaces the earlier alarm rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				MainActivity.this, 67845636, intent, 0);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				pendingIntent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		int pointerIndex = ev.getActionIndex();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = ev.getX(pointerIndex);
			break;
		case MotionEvent.ACTION_UP:
			touchStartX = -1;
			errorScreenShown = false;
			break;
		// Compares the first pointer's X with the start X. With two or more fingers down, any move
		// left of the start opens the report, and only once until ACTION_UP clears the flag.
		case MotionEvent.ACTION_MOVE:
			// multi-finger swipe to the left opens the error report
			if (ev.getPointerCount() > 1 && ev.getX() < touchStartX
					&& !errorScreenShown) {
				errorScreenShown = true;
				startActivity(new Intent(this, ErrorReportActivity.class));
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
