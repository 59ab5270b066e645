package com.cyrovik.wecker.preferences.expandable;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the header always; a click on it expands or collapses the content below.
 */
class ExpandableLayout extends LinearLayout {

    ExpandableLayout(Context context, View header, final View content) {
        super(context);
        setOrientation(VERTICAL);
        addView(header);
        addView(content);
        content.setVisibility(GONE);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(content.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }
}
