/*
 * A frame that inflates a title and summary layout and offers setters and a getter for the two
 * texts. It is built either from XML attributes or directly from strings.
 */
package com.cyrovik.wecker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrovik.wecker.R;

public class SummaryTextView extends FrameLayout{
	
	private Context context;
	private TextView summaryView, titleView;

	public SummaryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Reads the attributes "titleS" and "summary" without a namespace; an absent one yields
		// null and so shows as empty text.
		init(attrs.getAttributeValue(null, "titleS"), attrs.getAttributeValue(null, "summary"));
	}

	public SummaryTextView(Context context, String title, String summary) {
		super(context);
		this.context = context;
		init(title, summary);
	}
	
	private void init(String title, String summary){
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated without a parent, and its root is then added to this frame as a
		// child.
		View rootView = inflater.inflate(R.layout.summary, null, false);
		titleView = (TextView) rootView.findViewById(R.id.textView8);
		summaryView = (TextView) rootView.findViewById(R.id.textView10);
		titleView.setText(title);
		summaryView.setText(summary);
		addView(rootView);
	}
	
	public void setTitle(String title){
		titleView.setText(title);
	}
	
	public void setSummary(String summary){
		summaryView.setText(summary);
	}
	
	public String getSummary(){
		return summaryView.getText().toString();
	}

}
