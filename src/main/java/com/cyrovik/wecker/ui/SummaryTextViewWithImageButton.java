/*
 * Holds an inflated title, summary and image button layout that the caller places through getView;
 * the class routes clicks and is not itself a View. Taps on the title or the summary go through
 * this object's onClick to the summary listener. Taps on the image button go to the button
 * listener.
 */
package com.cyrovik.wecker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrovik.wecker.R;

public class SummaryTextViewWithImageButton implements View.OnClickListener{

	private View view;
	private View.OnClickListener onSummaryClickListener;
	private View.OnClickListener onButtonClickListener;

	public SummaryTextViewWithImageButton(Context context, String title,
			String summary) {
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.summary_btn, null, false);
		
		TextView titleTV = (TextView) view.findViewById(R.id.textView11);
		TextView summaryTV = (TextView) view.findViewById(R.id.textView12);
		ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton4);
		
		titleTV.setText(title);
		summaryTV.setText(summary);
		
		titleTV.setOnClickListener(this);
		summaryTV.setOnClickListener(this);
				
		// Listener fields are read at click time, so the setters may be called after construction;
		// with none set, a tap does nothing.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null)
					onButtonClickListener.onClick(v);
			}
		});
	}
	
	public void setOnSummaryTextViewClickListener(View.OnClickListener listener){
		this.onSummaryClickListener = listener;
	}
	
	public void setOnButtonClickListener(View.OnClickListener listener){
		this.onButtonClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (onSummaryClickListener != null)
			onSummaryClickListener.onClick(v);
	}
	
	public View getView(){
		return view;
	}

}
