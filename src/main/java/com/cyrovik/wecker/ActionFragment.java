/*
 * Builds a vertical layout holding a blue circled image over a centered label, with every size
 * taken from the display height, and keeps the screen on while the fragment is visible. setLabel
 * and setIconResId must be called before onCreateView, because only that method reads them. The
 * wake lock is taken in onCreateView and released in onStop. A click on the image goes to
 * ActionClickListener, which starts the confirmation screen for this fragment.
 */
package com.cyrovik.wecker;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.wearable.view.CircledImageView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fragmente für Wecker Start in Wearable
 */
public class ActionFragment extends Fragment {

	public void setLabel(String label) {
		this.label = label;
	}
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
	private String label;
	/**
	 * -1 means no icon has been set, and onCreateView then leaves the image without a drawable.
	 */
	private int iconResId = -1;
	private CircledImageView imageView;
	private PowerManager.WakeLock wakeLock;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "WECKER");
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and the lock stays held until onStop.
		wakeLock.acquire();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		this.imageView = new CircledImageView(getActivity());
		Resources resources = getResources();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		Log.d("T", "Height:"+height);
		// Worked example for a display 320 px high: padding 32, image shifted 40 down with circle
		// radius 96, text size 32 and text shifted 53 down.
		int padding = height / 10;
		if (iconResId != -1) {
			Drawable icon = resources.getDrawable(iconResId);
			this.imageView.setImageDrawable(icon);
		}
		imageView.setCircleColor(Color.BLUE);
		imageView.setTranslationY(height / 8);
		imageView.setCircleRadius((float) (height * 0.3));
		imageView.setCircleBorderColor(Color.WHITE);
		imageView.setPadding(padding, padding, padding, padding);//padding
		imageView.setOnClickListener(new ActionClickListener(this));
		TextView textView = new TextView(getActivity());
		if (label != null) {
			textView.setText(label);
		}
		textView.setGravity(Gravity.CENTER);
		// The one-argument setTextSize takes scaled pixels (sp), so the height in pixels is used
		// here as an sp value.
		textView.setTextSize(height / 10);
		textView.setTranslationY(height / 6);
		textView.setTextColor(Color.BLACK);
		layout.addView(imageView);
		layout.addView(textView);
		return (layout);
	}

	@Override
	public void onStop() {
		Log.d("T", "ActionFragment onStop()");
		// The null check covers an onStop that runs before any view was created. isHeld avoids
		// releasing a lock that is not held, which would throw.
		if(wakeLock != null && wakeLock.isHeld()) {
			Log.d("T", "ActionFragment release Wl");
			wakeLock.release();
		}
		super.onStop();
	}
}
