/*
 * Builds the screen shown when the alarm rings: a greeting picked by the current hour plus the
 * stored user name, a clock following the app's 12/24-hour setting, and a message. setMessage may
 * run before or after onCreateView; the message is kept in a field and written to its view once
 * the views exist.
 */
package com.cyrovik.wecker;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Calendar;

public class GreetingFragment extends Fragment {
    private TextView messageView;
    private TextClock clockView;
    private String message;
    private TextView greetingView;

    public void setMessage(String message) {
        this.message = message;
        updateMessageView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weck_fragment_layout,
                container, false);
        messageView = (TextView) view.findViewById(R.id.textView);
        clockView = (TextClock) view.findViewById(R.id.clock);
        greetingView = (TextView) view.findViewById(R.id.textView2);

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        SharedPreferences prefs = getActivity().getSharedPreferences("com.cyrovik.prefs", Context.MODE_PRIVATE);
        String name = prefs.getString("UserName", "");
        String begr = "";

        // Hours 2–11 give the morning text, 12–14 midday, 15–17 afternoon, 18–22 evening, and 23,
        // 0 and 1 night; e.g. 14 uses "BegrMittag". Stored texts take precedence over the resource
        // defaults.
        if (hour >= 2 && hour <= 22) {
            if (hour >= 2 && hour < 12) {
                begr = prefs.getString("BegrMorgen", getString(R.string.begrMorgen));
            } else if (hour >= 12 && hour < 15) {
                begr = prefs.getString("BegrMittag", getString(R.string.begrMittag));
            } else if (hour >= 15 && hour < 18) {
                begr = prefs.getString("BegrNachmittag", getString(R.string.begrNachmittag));
            } else if (hour >= 18 && hour <= 22) {
                begr = prefs.getString("BegrAbend", getString(R.string.begrAbend));
            }
        } else {
            begr = prefs.getString("BegrNacht", getString(R.string.begrNacht));
        }

        // With no stored user name the greeting ends in a trailing space.
        greetingView.setText(begr + " " + name);

        // Clears the clock format of whichever mode the app setting does not use.
        if (!SettingsUtils.uses24HourClock(getActivity())) {
            clockView.setFormat24Hour(null);
        } else {
            clockView.setFormat12Hour(null);
        }
        updateMessageView();
        return view;
    }

    /**
     * Skips silently until both a message exists and onCreateView has set the views.
     */
    private void updateMessageView() {
        if (message != null && messageView != null && clockView != null && greetingView != null) {
            messageView.setText(message);
        }
    }
}
