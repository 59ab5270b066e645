/*
 * Pairs a header text with a body text and turns them into a view from the tab_content layout.
 * Both texts use one colour, which starts as black and can be changed before the view is built.
 */
package com.cyrovik.wecker.theme;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrovik.wecker.R;

public class ContentElement
{
    private String title;
    private String content;
    private int textColor;

    public ContentElement(String title, String content)
    {
        textColor = Color.BLACK;
        this.title = title;
        this.content = content;
    }

    public String getTitle()
    {
        return title;
    }

    public String getContent()
    {
        return content;
    }

    public View getView(Context context)
    {
        // Each call inflates a fresh view with no parent, so the caller must add it to a
        // container; the colour in effect at this moment is the one applied.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_content, null, false);

        TextView headerView = (TextView)view.findViewById(R.id.header);
        TextView contentView = (TextView)view.findViewById(R.id.content);

        headerView.setText(title);
        contentView.setText(content);

        headerView.setTextColor(textColor);
        contentView.setTextColor(textColor);

        return view;
    }

    public void setTextColor(int textColor)
    {
        this.textColor = textColor;
    }
}
