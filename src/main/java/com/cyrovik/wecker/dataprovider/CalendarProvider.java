/*
 * Reads the calendar instances left today through the Android calendar content provider and turns
 * them into one spoken summary (result) and a list of display strings, one per event (entries).
 * loadEvents does all the work. It checks the read permission and queries the instances from now
 * to 23:59 today, limited to the calendar ids saved under "Calendars" when such a set exists. It
 * then filters and formats each row, sets loaded and notifies the listener. getResult, getEntries
 * and getExtras only hand out what the last load left behind.
 */
package com.cyrovik.wecker.dataprovider;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.cyrovik.wecker.AppLog;
import com.cyrovik.wecker.CalendarEvent;
import com.cyrovik.wecker.LanguageUtil;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.dataprovider.fragment.SettingsKalenderFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarProvider extends InternalDataProvider {

    private Context context;
    /**
     * One display string per accepted event: the event label, then either an all-day marker or the
     * short time, then the title; loadEvents only appends to it.
     */
    private List<String> entries;
    private boolean loaded = false;
    /**
     * Stays empty until a load adds text; after a load it holds either the default no-events text
     * or the event text followed by ". ".
     */
    private String result = "";
    public CalendarProvider(ProviderData data, DataLoadFinishedListener listener) {
        super(data, listener);
        context=data.getContext();


        entries = new ArrayList<>();


    }

    @Override
    public boolean requiresPermission() {
        return true;
    }


    @Override
    public Fragment getSettingsFragment() {
        return SettingsKalenderFragment.newInstance();
    }

    @Override
    public boolean isUpToDate() {
        // Always up to date, so DataProvider.update never calls the empty fetch.
        return true;
    }

    @Override
    public String getSubtitle() {
        return null;
    }




    @Override
    public String[] getEntries() {
        return  entries.toArray(new String[entries.size()]);
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public String getProviderKey() {
        return "calendar";
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.kalender);
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public void loadEvents() {

        // Runtime permission checks exist only from Android M; below that READ_CALENDAR is granted
        // at install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // Without permission the load still counts as finished, with result left empty.
                loaded = true;
                listener.onLoadFinished();
                AppLog.log("CalendarProvider","No permission to read calendar",context);
                return;
            }
        }

        AppLog.log("CalendarProvider", "FUNC Kalender",context);

        try {

            String ausgabe;
            String einleitung;

            // Default text that stays in place when no event is accepted; German is used only when
            // German text is enabled and the device language is "de".
            if(data.useGermanText() && LanguageUtil.getLanguage(context).equals("de")) {
                ausgabe = context.getString(R.string.kalender1D);
            }

            else{
                ausgabe=
                        context.getString(R.string.kalender1S);
            }

            // CalendarContract exists only from Ice Cream Sandwich on; below it the else branch
            // returns without setting loaded or calling the listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                Calendar endOfDay = Calendar.getInstance();

                // Only hour and minute are moved, so seconds and milliseconds keep their current
                // values: at 14:20:37 the window ends at 23:59:37 today.
                endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                endOfDay.set(Calendar.MINUTE, 59);


                // The Instances URI takes begin and end millis as path segments and returns the
                // occurrences that overlap that window, so recurring events appear once per
                // occurrence.
                Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(eventsUriBuilder,
                        System.currentTimeMillis());
                ContentUris.appendId(eventsUriBuilder,
                        endOfDay.getTimeInMillis());


                ContentResolver cr = context.getContentResolver();
                String [] projection =new String[] {
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.ALL_DAY,

                };

                String selection="";
                // A null set means no filter, and a null selection queries all calendars; a
                // non-null set restricts the rows, even when it is empty.
                Set<String> selectedEntriesId=readStringSet("Calendars",null);
                if(selectedEntriesId==null)selection=null;

                else {
                    boolean first=true;
                    // Builds an OR chain: ids {3, 7} give "calendar_id = 3 OR calendar_id = 7 ",
                    // in the set's iteration order.
                    for(String calendarId:selectedEntriesId)
                    {

                        if(!first){
                            selection+="OR ";
                        }
                        else first=false;

                        // throws if the stored calendar id is not numeric
                        Integer.valueOf(calendarId);
                        // The id goes into the SQL text only after the numeric check; a
                        // non-numeric id ends the load through the outer catch.
                        selection+="calendar_id = "+calendarId+" ";


                    }


                }

                Uri uriToQuery  = eventsUriBuilder.build();
                Cursor cur= cr.query(uriToQuery, projection, selection, null, "begin ASC");

                AppLog.log("CalendarProvider", "Uri: "+ uriToQuery,context);
                AppLog.log("CalendarProvider", "Selection: "+ selection,context);
                AppLog.log("CalendarProvider", "projection: "+ Arrays.toString(projection),context);


                if (cur == null) {

                    throw new Exception("cursor null");
                }

                List<CalendarEvent> events=new ArrayList<CalendarEvent>();


                if(data.useGermanText() && LanguageUtil.getLanguage(context).equals("de")) {


                    einleitung = context.getString(R.string.kalender3D);

                }

                else{
                    einleitung=
                    context.getString(R.string.kalender3S);
                }


                // True until the first event is accepted; at that point the default text in
                // ausgabe is swapped for the introduction.
                boolean vorlesemeldung = true;

                AppLog.log("CalendarProvider", "vor while",context);


                while (cur.moveToNext()) {


                    // An empty saved calendar set leaves selection empty, so every row is skipped
                    // and the default text stays.
                    if (selectedEntriesId!=null && (selection == null || selection.isEmpty())) continue;

                    if ( cur.isNull(cur.getColumnIndex(CalendarContract.Instances.EVENT_ID)))
                        continue;
                    long eventID = cur.getLong(cur
                            .getColumnIndex(CalendarContract.Instances.EVENT_ID));


                    Calendar wann = Calendar.getInstance();

                    if (!cur.isNull(cur
                            .getColumnIndex(CalendarContract.Instances.BEGIN))) {

                        wann.setTimeInMillis(cur.getLong(cur
                                .getColumnIndex(CalendarContract.Instances.BEGIN)));
                    }

                    else continue;

                    String name;
                    if(!cur.isNull(cur
                            .getColumnIndex(CalendarContract.Instances.TITLE))){
                        name = cur.getString(cur
                                .getColumnIndex(CalendarContract.Instances.TITLE));

                        if(name==null)
                            continue;
                    }

                    else continue;

                    boolean allDay=isAllDay(cur.getInt(cur
                            .getColumnIndex(CalendarContract.Instances.ALL_DAY)));

                    CalendarEvent ev=new CalendarEvent(name, wann.getTimeInMillis());


                    // Timed events starting at or before now are dropped; all-day events are kept
                    // whatever their start.
                    if (wann.getTimeInMillis() <= System.currentTimeMillis() &&
                            !allDay)//Ereignis liegt in der Vergangenheit
                        continue;

                    // List.contains uses CalendarEvent.equals, so a row equal to an earlier
                    // accepted event adds nothing.
                    if(events.contains(ev))continue;




                    if (vorlesemeldung) {
                        ausgabe = einleitung;

                        vorlesemeldung = false;
                    }
                    AppLog.log("CalendarProvider", "Event ID " + eventID + ": " + name + " ("
                            + wann + ")"+"name",context);

                    // Each event adds a newline, the all-day marker if needed, the title, and for
                    // timed events the "um" string plus spoken time, then a newline.
                    ausgabe = ausgabe + "\n";
                    String akt = getString(R.string.event);
                        if (allDay) {
                            akt=akt+"\n";

                            akt = akt + context.getString(R.string.gt) + " ";

                            ausgabe = ausgabe + context.getString(R.string.gt) + " ";

                        }
                        ausgabe = ausgabe + name;


                        if (!allDay) {
                            ausgabe = ausgabe + context.getString(R.string.um)
                            + formatTimeSpoken(wann);
                            // The entry carries the short time on its own line, for example "1:05
                            // P.M." in English.
                            akt=akt+"\n"+formatTimeShort(wann);
                        }

                    akt=akt+"\n"+name;
                    ausgabe = ausgabe + "\n";


                        events.add(ev);



                        entries.add(akt);
                }

                AppLog.log("CalendarProvider", "cursor.close",context);

                cur.close();


                // With at least one event, the text is appended to any earlier result and ended
                // with ". ".
                if (!vorlesemeldung)
                    result +=  ausgabe+". ";
                AppLog.log("CalendarProvider", "Kalender: " + ausgabe,context);


                // Only without an accepted event does the opening text replace the result.
                if (vorlesemeldung)
                    result = ausgabe;

            } else {




                return;

            }




        } catch (Exception e) {

            // Any failure, such as a null cursor, a non-numeric calendar id or a provider error,
            // is logged and reported; execution then continues, so loaded is set and the listener
            // fires.
            AppLog.logError(e, context);


            Crashlytics.logException(e);

            e.printStackTrace();

        }
        loaded = true;

        listener.onLoadFinished();
    }

    @Override
    public void fetch() {

    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean hasSubItems() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * The ALL_DAY column holds 1 for all-day events; any positive value counts as all-day.
     */
    private boolean isAllDay(int allDayValue){
        AppLog.log("CalendarProvider","FUNC convert",context);

        return (allDayValue > 0);
    }
    /**
     * Spoken start time. German uses the 24-hour hour, then the uhr string, then the minute only
     * when it is non-zero, so 9:05 gives "9 <uhr> 5". Other languages get a 12-hour phrase.
     */
    private String formatTimeSpoken(Calendar calendar) {
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));

        if(LanguageUtil.getLanguage(context).equals("de")) {



            String ausgabe = hour + " " + context.getString(R.string.uhr);

            if (calendar.get(Calendar.MINUTE) != 0)
                ausgabe = ausgabe + " " + minute;
            return ausgabe;
        }
        else{

            int minutes=calendar.get(Calendar.MINUTE);
            String ausgabe;
            int hour12 = calendar.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at noon and at midnight, so it is shown as 12: 00:30 gives "12 30
            // A M ".
            hour12 = hour12 == 0 ? 12 : hour12;
            if (minutes == 0) {
                // Full hours read "o clock" and minutes below 10 use "oh", so 13:05 gives "1 oh 5
                // P M ".
                ausgabe=( hour12 + " o clock");
            } else if (minutes < 10) ausgabe=( hour12 + " oh " + minutes);
            else ausgabe=( hour12 + " " + minutes);

            ausgabe=(ausgabe+ " ");



            if (calendar.get(Calendar.AM_PM) == Calendar.AM) ausgabe=(ausgabe+"A M ");
            else ausgabe=(ausgabe+"P M ");

            return ausgabe;

        }
    }
    /**
     * Compact time for the entries. German gives "9:05" followed directly by the uhr string; other
     * languages give 12-hour time with padded minutes, so 13:05 gives "1:05 P.M.".
     */
    private String formatTimeShort(Calendar calendar) {
        String minute = (calendar.get(Calendar.MINUTE) < 10 ? "0" : "") + calendar.get(Calendar.MINUTE);
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));

        if(LanguageUtil.getLanguage(context).equals("de")) {



            return hour + ":" + minute+context.getString(R.string.uhr);
        }
        else {

            int minutes = calendar.get(Calendar.MINUTE);
            String ausgabe;
            int hour12 = calendar.get(Calendar.HOUR);
            hour12 = hour12 == 0 ? 12 : hour12;


            ausgabe = (hour12 + ":" + (minutes < 10 ? "0" : "") + minutes + " ");


            if (calendar.get(Calendar.AM_PM) == Calendar.AM) ausgabe = (ausgabe + "A.M.");
            else ausgabe = (ausgabe + "P.M.");

            return ausgabe;
        }

    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public Map<String, String> getExtras() {
        Map<String, String> map = new HashMap<>();
        // The spoken result is exposed under the key "calendar".
        map.put("calendar", result);
        return map;
    }

    @Override
    public Map<String, String> getWidgetData() {
        return null;
    }
}
