/*
 * Picks a drawable resource id for a weather code by combining it with the current meteorological
 * season and the current light phase at a fixed location. Callers build an instance from
 * coordinates and a code, then call getImageResourceFromWeather. That method asks
 * getMetrologicalSeason for the month-based season and getLightTime for the day, night, sunrise or
 * sunset phase, which is computed with the sunrise-sunset library for today in the device's
 * default time zone. Both helpers read the system clock on each call, so one instance can yield
 * different images at different times. Any path not matched by a case ends at the default
 * drawable.
 */
package com.cyrovik.wecker.dataprovider;

import android.util.Log;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.cyrovik.wecker.R;

import java.util.Calendar;
import java.util.TimeZone;

public class Weather {

	/**
	 * Light phases returned by getLightTime and tested in getImageResourceFromWeather; TIME_DAY
	 * also serves as the fallback when a sun time cannot be computed.
	 */
	public static final int TIME_DAY = 0;
	public static final int TIME_SUNSET = 1;
	public static final int TIME_NIGHT = 2;
	public static final int TIME_SUNRISE = 3;

	/**
	 * Season ids returned by getMetrologicalSeason and tested at the top level of
	 * getImageResourceFromWeather.
	 */
	public static final int SEASON_SPRING = 0;
	public static final int SEASON_SUMMER = 1;
	public static final int SEASON_AUTUMN = 2;
	public static final int SEASON_WINTER = 3;

	/**
	 * Library location built once in the constructor and reused by every getLightTime call; only
	 * the coordinates are kept.
	 */
	private Location location;
	/**
	 * Matched against the case labels in getImageResourceFromWeather; a value not listed in the
	 * branch for the current season and phase yields the default drawable.
	 */
	private int weatherCode;

	/**
	 * Copies latitude and longitude out of the Android location into the library's own Location
	 * type; a null argument fails here with a NullPointerException.
	 */
	public Weather(android.location.Location location, int weatherCode) {
		this.location = new Location(location.getLatitude(), location.getLongitude());
		this.weatherCode = weatherCode;
	}

	/**
	 * Coordinates are passed straight to the library Location without any range check.
	 */
	public Weather(float latitude, float longitude, int weatherCode) {
		this.location = new Location(latitude, longitude);
		this.weatherCode = weatherCode;
	}

	/**
	 * Classifies the present moment by comparing it, in epoch milliseconds, with today's nautical
	 * and official sunrise and sunset. Twilight before official sunrise gives TIME_SUNRISE,
	 * twilight after official sunset gives TIME_SUNSET, the span between the official times gives
	 * TIME_DAY, and anything else gives TIME_NIGHT. Example: nautical dawn 05:10, sunrise 06:00,
	 * sunset 20:30, nautical dusk 21:20; at 05:40 it returns TIME_SUNRISE, at 12:00 TIME_DAY, at
	 * 21:00 TIME_SUNSET, at 23:00 TIME_NIGHT.
	 */
	private int getLightTime() {

		Calendar currentCalendar = Calendar.getInstance();
		TimeZone timezone = TimeZone.getDefault();

		// Passing the device's default zone makes the computed times belong to the same local date
		// as currentCalendar.
		SunriseSunsetCalculator sunriseSunsetCalculator = new SunriseSunsetCalculator(location, timezone);
		Calendar sunrise = sunriseSunsetCalculator.getOfficialSunriseCalendarForDate(currentCalendar);
		// The nautical times mark the outer edges of twilight: before sunriseFull and after
		// sunsetFull the moment counts as night.
		Calendar sunriseFull = sunriseSunsetCalculator.getNauticalSunriseCalendarForDate(currentCalendar);

		Calendar sunset = sunriseSunsetCalculator.getOfficialSunsetCalendarForDate(currentCalendar);
		Calendar sunsetFull = sunriseSunsetCalculator.getNauticalSunsetCalendarForDate(currentCalendar);

		// Any missing time would make the comparisons below impossible, so the method logs and
		// falls back to TIME_DAY.
		if (sunriseFull == null || sunsetFull == null
			|| sunrise == null || sunset == null) {
			Log.e("T", "FEHLER BEIM BERECHNEN DER LIGHT TIME");
			return TIME_DAY;
		}

		// Dämmerung: zwischen nautischem und offiziellem Sonnenaufgang bzw. -untergang
		if (currentCalendar.getTimeInMillis() > sunriseFull.getTimeInMillis()
			&& currentCalendar.getTimeInMillis() < sunrise.getTimeInMillis()) {
			return TIME_SUNRISE;
		}
		if (currentCalendar.getTimeInMillis() > sunset.getTimeInMillis()
			&& currentCalendar.getTimeInMillis() < sunsetFull.getTimeInMillis()) {
			return TIME_SUNSET;
		}
		if (currentCalendar.getTimeInMillis() > sunrise.getTimeInMillis()
			&& currentCalendar.getTimeInMillis() < sunset.getTimeInMillis()) {
			return TIME_DAY;
		}

		// Every check above uses strict inequalities, so an instant exactly equal to one of the
		// four boundaries also ends here as TIME_NIGHT, as does any time before nautical dawn or
		// after nautical dusk.
		return TIME_NIGHT;
	}

	/**
	 * Maps Calendar.MONTH, which is 0-based with JANUARY as 0, to a SEASON_ constant in
	 * three-month blocks. Example: MONTH 4 (May) falls in MARCH..MAY and yields SEASON_SPRING;
	 * MONTH 11 (December) misses every range and is caught by the separate December check.
	 */
	private int getMetrologicalSeason() {
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// Auch wenn die Astronomie den Winter erst mit der Wintersonnenwende am 21.12
		// beginnen lässt, zählt die Meteorologie die Monate Dezember, Januar und Februar zum Winter.

		if (month >= Calendar.JANUARY && month <= Calendar.FEBRUARY) {
			return SEASON_WINTER;
		}

		if (month >= Calendar.MARCH && month <= Calendar.MAY) {
			return SEASON_SPRING;
		}

		if (month >= Calendar.JUNE && month <= Calendar.AUGUST) {
			return SEASON_SUMMER;
		}

		if (month >= Calendar.SEPTEMBER && month <= Calendar.NOVEMBER) {
			return SEASON_AUTUMN;
		}

		// December is tested apart from January and February because winter wraps around the year
		// end and cannot be written as one ascending range.
		if (month == Calendar.DECEMBER) {
			return SEASON_WINTER;
		}

		// Reached only when MONTH lies outside JANUARY..DECEMBER, since the checks above cover
		// that span completely.
		throw new RuntimeException(month + " ist kein Monat!");
	}

	/**
	 * Returns true when targetCalendar lies strictly earlier than currentCalendar, compared in
	 * epoch millis; equal instants give false.
	 */
	private boolean isBefore(Calendar currentCalendar, Calendar targetCalendar) {
		return targetCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis();
	}

	/**
	 * Inclusive range test that accepts the two bounds in either order. Example: from=10, to=5,
	 * curr=7 fails the first check because 7 >= 10 is false, but passes the second because 7 >= 5
	 * and 7 <= 10, so it returns true; a curr equal to either bound also returns true.
	 */
	private boolean isBetween(Calendar currentCal, Calendar fromCal, Calendar toCal) {
		long curr = currentCal.getTimeInMillis();
		if (curr >= fromCal.getTimeInMillis() && curr <= toCal.getTimeInMillis()) {
			return true;
		}
		if (curr >= toCal.getTimeInMillis() && curr <= fromCal.getTimeInMillis()) {
			return true;
		}

		return false;
	}


	/**
	 * Looks the image up in a table nested by season, then light phase, then weatherCode, where
	 * each case group returns at once. A code missing from the active branch falls out of its
	 * switch, and every such path ends at the blau default. Example: in summer at TIME_DAY, code
	 * 113 returns sommer_klar, while code 999 matches no case and returns blau. Season and phase
	 * are read fresh on every call.
	 */
	public int getImageResourceFromWeather() {


		int season = getMetrologicalSeason();
		int time = getLightTime();

		// Spring and summer share most images; their day tables differ only in the clear and rain
		// images, and their night and twilight tables are the same.
		if (season == SEASON_SPRING) {
			if (time == TIME_DAY) {
				switch (weatherCode) {
					case 113: // 113 = heiter/klar | 116 = Wolken
						return R.drawable.klar_day;
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.fruhling_wolken;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
						return R.drawable.regen;
					case 179: // shnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.schnee;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
					case 350: // hagel
					case 374:
					case 377:
						return R.drawable.hagel;
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.fruhling_gewitter;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.nebel;
				}
			} else if (time == TIME_NIGHT) {
				// At night the codes 179 and 182 share the fog image, and the rain, hail and
				// thunder codes share one image; the snow list here leaves out 362 and 365, which
				// land in the thunder group.
				switch (weatherCode) {
					case 113: //klar
						return R.drawable.nacht_klar;
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.mond_wolken;
					case 143: // Nebel
					case 179: // shnee
					case 182:
					case 248:
					case 260:
						return R.drawable.nacht_nebel;
					case 176: // regnerisch
					case 185:
					case 200: // thunderstorm
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 350: // hagel
					case 353:
					case 356:
					case 359:
					case 362:
					case 365:
					case 374:
					case 377:
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.nacht_gewitter;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
					case 227: // shneesturm
					case 230:
					case 368:
					case 371:
						return R.drawable.nacht_schnee;
				}
			} else if (time == TIME_SUNRISE) {
				// In this twilight table code 113 is grouped with the fog codes and returns the
				// twilight fog image, and rain, snow, hail and thunder share the cloud image.
				switch (weatherCode) {
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.sonnenuntergang_wolken;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 179: // schnee
					case 182:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.sonnenuntergang_wolken;
					case 143: // Nebel
					case 248:
					case 260:
					case 113:
						return R.drawable.sonnenuntergang_nebel;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.sonnenaufgang_schnee;
				}
			} else if (time == TIME_SUNSET) {
				// Same mapping as the spring sunrise table above, so both twilight phases show the
				// same image in spring.
				switch (weatherCode) {
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.sonnenuntergang_wolken;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 179: // schnee
					case 182:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.sonnenuntergang_wolken;
					case 143: // Nebel
					case 248:
					case 260:
					case 113:
						return R.drawable.sonnenuntergang_nebel;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.sonnenaufgang_schnee;
				}
			}
		} else if (season == SEASON_SUMMER) {
			// Compared with the spring day table, only the clear code 113 and the rain codes get
			// different images.
			if (time == TIME_DAY) {
				switch (weatherCode) {
					case 113: //klar/heiter
						return R.drawable.sommer_klar;
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.fruhling_wolken;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.nebel;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
						return R.drawable.sommer_regen;
					case 179: // schnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.schnee;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.fruhling_gewitter;
					case 350: // hagel
					case 374:
					case 377:
						return R.drawable.hagel;
				}
			} else if (time == TIME_NIGHT) {
				switch (weatherCode) {
					case 113:
						return R.drawable.nacht_klar;
					case 116:
					case 119:
					case 122:
					case 199:
						return R.drawable.mond_wolken;
					case 143: // Nebel
					case 179: // schnee
					case 182:
					case 248:
					case 260:
						return R.drawable.nacht_nebel;
					case 176: // regnerisch
					case 185:
					case 200: // thunderstorm
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 350:
					case 353:
					case 356:
					case 359:
					case 362:
					case 365:
					case 374:
					case 377:
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.nacht_gewitter;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:// shnee
					case 227: // shneesturm
					case 230:
					case 368:
					case 371:
						return R.drawable.nacht_schnee;
				}
			} else if (time == TIME_SUNRISE) {
				switch (weatherCode) {
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.sonnenuntergang_wolken;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 179: // schnee
					case 182:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.sonnenuntergang_wolken;
					case 143: // Nebel
					case 248:
					case 260:
					case 113:
						return R.drawable.sonnenuntergang_nebel;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.sonnenaufgang_schnee;
				}
			} else if (time == TIME_SUNSET) {
				switch (weatherCode) {
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.sonnenuntergang_wolken;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 179: // schnee
					case 182:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.sonnenuntergang_wolken;
					case 143: // Nebel
					case 248:
					case 260:
					case 113:
						return R.drawable.sonnenuntergang_nebel;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.sonnenaufgang_schnee;
				}
			}
		} else if (season == SEASON_AUTUMN) {
			// Autumn has its own daytime images for clear, cloud and rain codes, and the thunder
			// codes reuse regen_2.
			if (time == TIME_DAY) {
				switch (weatherCode) {
					case 113: //klar/heiter
						return R.drawable.herbst_klar;
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.herbst_woken;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.nebel;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
						return R.drawable.herbst_regen;
					case 179: // schnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.schnee;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.regen_2;
					case 350: // hagel
					case 374:
					case 377:
						return R.drawable.hagel;
				}
			} else if (time == TIME_NIGHT) {
				switch (weatherCode) {
					case 113:
						return R.drawable.nacht_klar;
					case 116:
					case 119:
					case 122:
					case 199:
						return R.drawable.mond_wolken;
					case 143: // Nebel
					case 179: // schnee
					case 182:
					case 248:
					case 260:
						return R.drawable.nacht_nebel;
					case 176: // regnerisch
					case 185:
					case 200: // thunderstorm
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 350:
					case 353:
					case 356:
					case 359:
					case 362:
					case 365:
					case 374:
					case 377:
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.nacht_gewitter;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:// shnee
					case 227: // shneesturm
					case 230:
					case 368:
					case 371:
						return R.drawable.nacht_schnee;
				}
			} else if (time == TIME_SUNRISE) {
				// In autumn twilight the rain, hail and thunder codes share the storm twilight
				// image, while the snow and snowstorm codes reuse the daytime images.
				switch (weatherCode) {
					case 113:
						return R.drawable.herbst_sonnenuntergang_klar;
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.herbst_sonnenuntergang_wolken;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.sonnenuntergang_nebel;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.herbst_sonnenuntergang_sturm;
					case 179: // schnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.schnee;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
				}
			} else if (time == TIME_SUNSET) {
				switch (weatherCode) {
					case 113:
						return R.drawable.herbst_sonnenuntergang_klar;
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.herbst_sonnenuntergang_wolken;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.sonnenuntergang_nebel;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.herbst_sonnenuntergang_sturm;
					case 179: // schnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.schnee;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
				}
			}
		} else if (season == SEASON_WINTER) {
			// Winter daytime puts 119 with 113 on the clear image and the other cloud codes on
			// winter_schnee; the rain and thunder codes both map to regen_2.
			if (time == TIME_DAY) {
				switch (weatherCode) {
					case 113: //klar/heiter
					case 119:
						return R.drawable.herbst_klar;
					case 116:
					case 122:
					case 199: // Wolken
						return R.drawable.winter_schnee;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.winter_nebel;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
						return R.drawable.regen_2;
					case 179: // schnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.winter_schnein;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.regen_2;
					case 350: // hagel
					case 374:
					case 377:
						return R.drawable.hagel;
				}
			} else if (time == TIME_NIGHT) {
				switch (weatherCode) {
					case 113:
						return R.drawable.nacht_klar;
					case 116:
					case 119:
					case 122:
					case 199:
						return R.drawable.mond_wolken;
					case 143: // Nebel
					case 179: // schnee
					case 182:
					case 248:
					case 260:
						return R.drawable.nacht_nebel;
					case 176: // regnerisch
					case 185:
					case 200: // thunderstorm
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 350:
					case 353:
					case 356:
					case 359:
					case 362:
					case 365:
					case 374:
					case 377:
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.nacht_gewitter;
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:// shnee
					case 227: // shneesturm
					case 230:
					case 368:
					case 371:
						return R.drawable.nacht_schnee;
				}
			} else if (time == TIME_SUNRISE || time == TIME_SUNSET) {
				// Winter handles sunrise and sunset in one branch, so both twilight phases show
				// the same image for a given code.
				switch (weatherCode) {
					case 113:
					case 116:
					case 119:
					case 122:
					case 199: // Wolken
						return R.drawable.winter_sonnenaufgang;
					case 143: // Nebel
					case 248:
					case 260:
						return R.drawable.winter_sonnenaufgang_nebel;
					case 176: // regnerisch
					case 185:
					case 263:
					case 266:
					case 281:
					case 284:
					case 293:
					case 296:
					case 299:
					case 302:
					case 305:
					case 308:
					case 311:
					case 314:
					case 353:
					case 356:
					case 359:
					case 350: // hagel
					case 374:
					case 377:
					case 200: // thunderstorm
					case 386:
					case 389:
					case 392:
					case 395:
						return R.drawable.herbst_sonnenuntergang_sturm;
					case 179: // schnee
					case 182:
					case 317:
					case 320:
					case 323:
					case 326:
					case 329:
					case 332:
					case 335:
					case 338:
						return R.drawable.schnee;
					case 227: // shneesturm
					case 230:
					case 362:
					case 365:
					case 368:
					case 371:
						return R.drawable.schneesturm;
				}
			}
		}

		// Default for any combination of season, phase and code not matched above, including
		// unknown weather codes.
		return R.drawable.blau;
	}


}
