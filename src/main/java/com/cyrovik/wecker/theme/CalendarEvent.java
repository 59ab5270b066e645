/*
 * Holds one calendar entry for display: a title plus either a begin and end time of day or an
 * all-day flag. The timed constructor rejects hours outside 0 to 23 and minutes outside 0 to 59.
 * The title-only constructor marks the event all-day, and from then on every time getter reports
 * -1.
 */
package com.cyrovik.wecker.theme;

public class CalendarEvent
{
    private String title;
    private int beginTimeHour;
    private int beginTimeMinute;
    private int endTimeHour;
    private int endTimeMinute;
    /**
     * True only when the title-only constructor built the event; the time fields then keep their
     * default 0 and the getters hide them.
     */
    private boolean fullTime;

    public CalendarEvent(String title, int beginTimeHour, int beginTimeMinute, int endTimeHour, int endTimeMinute)
    {
        // All ranges are checked before any field is set, so a bad argument never yields a
        // half-filled event; begin and end are not compared, so 23:00 to 01:00 is accepted.
        if (beginTimeHour < 0 || beginTimeHour > 23) throw new IllegalArgumentException("beginTimeHour is out of range:" + beginTimeHour);
        if (endTimeHour < 0 || endTimeHour > 23) throw new IllegalArgumentException("endTimeHour is out of range:" + endTimeHour);

        if (beginTimeMinute < 0 || beginTimeMinute > 59) throw new IllegalArgumentException("beginTimeMinute is out of range:" + beginTimeMinute);
        if (endTimeMinute < 0 || endTimeMinute > 59) throw new IllegalArgumentException("endTimeMinute is out of range:" + endTimeMinute);


        this.title = title;
        this.beginTimeHour = beginTimeHour;
        this.beginTimeMinute = beginTimeMinute;
        this.endTimeHour = endTimeHour;
        this.endTimeMinute = endTimeMinute;
        fullTime = false;
    }

    public CalendarEvent(String title)
    {
        this.title = title;
        fullTime = true;
    }

    public String getTitle()
    {
        return title;
    }

    public int getBeginTimeHour()
    {
        return fullTime ? -1 : beginTimeHour;
    }

    public int getBeginTimeMinute()
    {
        return fullTime ? -1 : beginTimeMinute;
    }

    public int getEndTimeHour()
    {
        return fullTime ? -1 : endTimeHour;
    }

    public int getEndTimeMinute()
    {
        return fullTime ? -1 : endTimeMinute;
    }

    public boolean isFullTime()
    {
        return fullTime;
    }
}
