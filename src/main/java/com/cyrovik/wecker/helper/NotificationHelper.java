/*
 * Creates the app's notification channels and builds, posts or cancels three kinds of
 * notifications. These are an ongoing snooze notice that can carry a progress bar, an ongoing
 * notice naming the next alarm or snooze time, and a full-screen alarm notification. The alarm
 * notification's buttons send stop, open and snooze requests to AlarmBackgroundService. The two
 * notices this class posts use fixed ids, so posting again replaces them and the matching cancel
 * methods remove them. The channel ids are shared between createNotificationChannels and the
 * builders, so on Android 8 and later the channels must exist before anything is posted to them.
 * Settings come from default SharedPreferences keys and a separate snooze preferences file.
 */
package com.cyrovik.wecker.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.activity.AlarmActivity;
import com.cyrovik.wecker.activity.MainActivity;
import com.cyrovik.wecker.activity.NotificationActivity;
import com.cyrovik.wecker.alarm.Alarm;
import com.cyrovik.wecker.alarm.AlarmManager;
import com.cyrovik.wecker.service.AlarmBackgroundService;

import java.util.Calendar;

public class NotificationHelper {
	
	private static final String CHANNEL_SNOOZE = "snoozeChannel";
	private static final String CHANNEL_ALARMS_ACTIVE = "alarmsActiveChannel";
	public static final String CHANNEL_ALARM = "alarmChannel";
	/**
	 * cancelSnoozeNotification removes the snooze notification by this id.
	 */
	public static final int SNOOZE_NOTIFICATION_CODE = 587;
	private static final int ALARMS_ARE_ACTIVE_NOTIFICATION_CODE = 777;
	
	/**
	 * NotificationChannel needs API 26, so this must only run on Android 8 or later. The snooze
	 * and active-alarms channels are low importance, with lights, vibration and sound turned off.
	 * The alarm channel is high importance without a channel sound and is only created on API 28
	 * and later.
	 */
	public static void createNotificationChannels(Context context) {
		NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(
						Context.NOTIFICATION_SERVICE);
		NotificationChannel snoozeChannel = new NotificationChannel(CHANNEL_SNOOZE, context.getString(R.string.snoozeNotification), 
				NotificationManager.IMPORTANCE_LOW);
		snoozeChannel.enableLights(false);
		snoozeChannel.enableVibration(false);
		snoozeChannel.setSound(null,null);
		snoozeChannel.setDescription(context.getString(R.string.snoozeNotificationDescription));
		mNotificationManager.createNotificationChannel(snoozeChannel);
		NotificationChannel alarmsActiveChannel = new NotificationChannel(CHANNEL_ALARMS_ACTIVE, 
				context.getString(R.string.alarmsNotification),
				NotificationManager.IMPORTANCE_LOW);
		alarmsActiveChannel.enableLights(false);
		alarmsActiveChannel.enableVibration(false);
		alarmsActiveChannel.setSound(null,null);
		alarmsActiveChannel.setDescription(context.getString(R.string.alarmsNotificationDescription));
		mNotificationManager.createNotificationChannel(alarmsActiveChannel);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ALARM, 
					context.getString(R.string.alarmNotificationTitle), NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(context.getString(R.string.alarmNotificationDescription));
			channel.setSound(null, null);
			mNotificationManager.createNotificationChannel(channel);
		}
	}
	
	public static Notification showSnoozeNotification(Context context, String alarmName, int alarmCode) {
		// A progress of -1 means no progress bar.
		return showSnoozeNotificationWithProgress(context, alarmName, alarmCode, -1, -1);
	}

	public static Notification showSnoozeNotificationWithProgress(Context context, String alarmName, int alarmCode,
			int progress, int maxProgress) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder mBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder = new Notification.Builder(context, CHANNEL_SNOOZE);
		} else {
			mBuilder = new Notification.Builder(context);
		}

		Intent resultIntent = new Intent(context, NotificationActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		resultIntent.putExtra("AlarmId", alarmCode);
		resultIntent.putExtra("name", alarmName);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 36564, so the
		// alarm id and name extras are those of the latest call.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 36564, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// A null alarm name falls back to the generic alarm string.
		mBuilder.setContentTitle(context.getString(R.string.weckerdp,
				alarmName == null ? context.getString(R.string.alarm) : alarmName))
				.setContentText(context.getString(R.string.snooze));

		mBuilder.setSmallIcon(R.drawable.app_ic_launcher);

		mBuilder.setContentIntent(contentIntent);

		// Negative progress leaves out the bar; setProgress takes the maximum before the current
		// value.
		if (progress >= 0) {
			mBuilder.setProgress(maxProgress,progress, false);
		}
		// Ongoing and not auto-cancelled, so it stays until cancelSnoozeNotification runs.
		mBuilder.setOngoing(true);
		mBuilder.setAutoCancel(false);

		Notification notification;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = mBuilder.build();
		} else {
			notification = mBuilder.getNotification();
		}
		// Posting under the fixed id replaces the previous snooze notification, so repeated calls
		// update the progress in place.
		mNotificationManager.notify(SNOOZE_NOTIFICATION_CODE, notification);
		return notification;
	}

	public static void cancelSnoozeNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SNOOZE_NOTIFICATION_CODE);
	}

	public static void showAlarmsAreActiveNotification(Context context) {
		Notification.Builder mBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder = new Notification.Builder(context, CHANNEL_ALARMS_ACTIVE);
		} else {
			mBuilder = new Notification.Builder(context);
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The notice is shown only when "ShowNotification" is true, which defaults to false.
		boolean showNotification = settings.getBoolean("ShowNotification", false);

		AlarmManager alarmManager = new AlarmManager(context);
		Alarm nextAlarm = alarmManager.getNextRingingAlarm();
		long snoozeTime = settings.getLong("snoozeWakeUpTime", 0);
		long nextRingingTime = 0;
		if(nextAlarm != null && nextAlarm.getNextAlarm() != null) {
			nextRingingTime = nextAlarm.getNextAlarm().getTimeInMillis();
		}
		
		// Chooses the time to show: the stored snooze time, unless it lies in the past or is not
		// earlier than the next alarm, in which case the alarm wins. With no ringing alarm, the
		// snooze time is kept even if it is 0. For example, with now at 7:05, a snooze at 7:10 and
		// an alarm at 7:30, the result is 7:10; a snooze at 6:50 instead gives 7:30.
		long nextTime = snoozeTime;
		if(nextRingingTime != 0) {
			if(snoozeTime < System.currentTimeMillis() || snoozeTime >= nextRingingTime) {
				nextTime = nextRingingTime;				
			}
		}
		
		Calendar nextCalendar = Calendar.getInstance();
		nextCalendar.setTimeInMillis(nextTime);
		// Before Android 5 the next alarm is published through Settings.System and the
		// ALARM_CHANGED broadcast, if the "ShowAlarmIcon" preference (default true) allows it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && nextTime >= System.currentTimeMillis()) {
			boolean showAlarmIcon = settings.getBoolean("ShowAlarmIcon", true);
			if(showAlarmIcon) {
				Settings.System.putString(context.getContentResolver(),
						Settings.System.NEXT_ALARM_FORMATTED, 
						getFormattedTime(context, nextCalendar));
				Intent alarmChanged = new Intent(
						"android.intent.action.ALARM_CHANGED");
				alarmChanged.putExtra("alarmSet", true);
				context.sendBroadcast(alarmChanged);
			}
		}

		if (nextTime >= System.currentTimeMillis() && showNotification) {
			String text = LanguageHelper.getFutureTime(context, nextCalendar);

			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code.
			PendingIntent intent = PendingIntent.getActivity(context, 777, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			mBuilder.setContentTitle(context.getString(R.string.notiTitle))
			.setContentText(context.getString(R.string.notiText, text));
			mBuilder.setSmallIcon(R.drawable.app_ic_launcher);
			mBuilder.setContentIntent(intent);
			mBuilder.setOngoing(true);
			mBuilder.setAutoCancel(false);
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(ALARMS_ARE_ACTIVE_NOTIFICATION_CODE, mBuilder.build());
		} else {
			// The notice is removed whenever it is not shown, but the old-style alarm icon is only
			// cleared when the chosen time has already passed.
			if(nextTime < System.currentTimeMillis()) {
				cancelKitKatAlarmIcon(context);
			}
			cancelAlarmsAreActiveNotification(context);
		}
	}

	/**
	 * Follows the system 24-hour setting, not the app's "24h" preference; a null time gives an
	 * empty string.
	 */
	private static String getFormattedTime(Context context, Calendar time) {
		String FORMAT_24_HOUR = "E k:mm";
		String FORMAT_12_HOUR = "E h:mm aa";

		String skeleton = DateFormat.is24HourFormat(context) ? FORMAT_24_HOUR
				: FORMAT_12_HOUR;
		return (time == null) ? "" : (String) DateFormat.format(skeleton, time);
	}

	public static void cancelAlarmsAreActiveNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ALARMS_ARE_ACTIVE_NOTIFICATION_CODE);
	}

	/**
	 * Does nothing on Android 5 and later. On earlier versions it clears NEXT_ALARM_FORMATTED and
	 * broadcasts alarmSet false, unless the "ShowAlarmIcon" preference is off.
	 */
	public static void cancelKitKatAlarmIcon(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showAlarmIcon = sharedPreferences.getBoolean("ShowAlarmIcon", true);
			if(showAlarmIcon) {
				Settings.System.putString(context.getContentResolver(),
						Settings.System.NEXT_ALARM_FORMATTED, 
						"");
				Intent alarmChanged = new Intent(
						"android.intent.action.ALARM_CHANGED");
				alarmChanged.putExtra("alarmSet", false);
				context.sendBroadcast(alarmChanged);
			}
		}
	}

	/**
	 * Builds the alarm notification but does not post it; the caller does that. The full-screen
	 * intent opens AlarmActivity, and the actions reach AlarmBackgroundService with an "action"
	 * extra of snooze, open or stop.
	 */
	public static Notification getAlarmNotification(Context context, int alarmCode) {
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


		PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent stopIntent = new Intent(context, AlarmBackgroundService.class);
		stopIntent.putExtra("action", "stop");

		Intent showIntent = new Intent(context, AlarmBackgroundService.class);
		showIntent.putExtra("action", "open");

		Intent snoozeIntent = new Intent(context, AlarmBackgroundService.class);
		snoozeIntent.putExtra("action", "snooze");

		SharedPreferences snoozePrefs = context.getSharedPreferences("com.cyrovik.schlummern",
				Context.MODE_PRIVATE);
		com.cyrovik.wecker.preferences.PreferenceManager preferenceManager =
				new com.cyrovik.wecker.preferences.PreferenceManager(context);
		// The snooze count comes from the "com.cyrovik.schlummern" file, defaulting to 0; the repeat
		// limit defaults to DEFAULT_WIEDERHOLEN.
		int snoozeId = snoozePrefs.getInt("Alarm" + alarmCode + "Schlummer", 0);
		int repeat = preferenceManager.getInt("Wiederholen", Var.DEFAULT_WIEDERHOLEN, alarmCode, -1);
		// The snooze count read above is handed to the Alarm along with the alarm code.
		Alarm alarm = new Alarm(alarmCode, snoozeId, context, false);

		Calendar currentTime = Calendar.getInstance();
		String timeString = LanguageHelper.getTimeOfDayWritten(context,
				currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE));

		// A Builder with a channel id requires API 26 or higher.
		Notification.Builder builder =
				new Notification.Builder(context, CHANNEL_ALARM)
						.setSmallIcon(R.drawable.app_ic_launcher)
						.setContentTitle(alarm.getDisplayName())
						.setContentText(timeString)
						.setPriority(Notification.PRIORITY_HIGH)
						.setCategory(Notification.CATEGORY_ALARM);
		// The snooze button is left out once the snooze count equals the repeat limit. With a
		// limit of 3 and 3 snoozes taken, only the open and stop buttons remain.
		if(repeat != snoozeId) {
			// Request codes 9, 8 and 7 keep the three service PendingIntents apart. The intents
			// differ only in extras, which PendingIntent matching ignores, so a shared code would
			// make every button send the same action.
			Notification.Action snoozeAction =
					new Notification.Action.Builder(R.drawable.app_ic_launcher,
							context.getString(R.string.snooze), PendingIntent.getService(context,
							9, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
			builder.addAction(snoozeAction);
		}
		Notification.Action showAction =
				new Notification.Action.Builder(R.drawable.app_ic_launcher,
						context.getString(R.string.maximize), PendingIntent.getService(context,
						8, showIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		Notification.Action stopAction =
				new Notification.Action.Builder(R.drawable.app_ic_launcher,
						context.getString(R.string.turnOff), PendingIntent.getService(context,
						7, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		// Open and stop are always present and follow snooze when it is added; ongoing keeps the
		// notification from being swiped away.
		builder.addAction(showAction).addAction(stopAction)
				.setOngoing(true)
				.setFullScreenIntent(fullScreenIntent, true);

		return builder.build();
	}

	/**
	 * Removes only a notification this app posted under id 56456.
	 */
	public static void canelAlarmNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(56456);
	}
}
