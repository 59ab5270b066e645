/*
 * An image view that shows a pressed image while touched and fires its click listener only when
 * the finger lifts near the edges, outside the central half on either axis. Images come from the
 * image and imagePressed attributes, and each image change reapplies a color tint.
 */
package com.cyrovik.wecker.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyrovik.wecker.R;

public class SwipeButton extends ImageView {

	private static final String TAG = "SwipeButton";

	/**
	 * Image ids default to -1 when an attribute is absent, and the tint color defaults to black.
	 */
	private int imgNormal, imgPressed, color;
	private View.OnClickListener onClickListener;

	public SwipeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imgNormal = imgPressed = -1;
		color = Color.BLACK;
		init(context, attrs);
	}

	public SwipeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		imgNormal = imgPressed = -1;
		color = Color.BLACK;
		init(context, attrs);

	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.SwipeButton);
			imgNormal = typedArray.getResourceId(R.styleable.SwipeButton_image, -1);
			imgPressed = typedArray.getResourceId(R.styleable.SwipeButton_imagePressed, -1);
			typedArray.recycle();
		}
		this.setImageResource(imgNormal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			this.setImageResource(imgPressed);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			this.setImageResource(imgNormal);
			// For a 100 px square view the inner square spans 25 to 75 on both axes. A release at
			// (80, 50) fires, and one at (50, 50) does not.
			float x = event.getX();
			float y = event.getY();
			float width = getWidth();
			float height = getHeight();
			// a release outside the inner rectangle counts as a swipe
			if (x <= width / 4 || x >= 3 * (width / 4) || y <= height / 4
					|| y >= 3 * (height / 4))
				callOnClick();
		}
		// Consuming every event, ACTION_DOWN included, is what keeps the later ACTION_UP coming to
		// this view.
		return true;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}

	@Override
	public boolean callOnClick() {
		if (onClickListener != null)
			onClickListener.onClick(this);
		return true;
	}

	public void setColor(int color) {
		this.color  = color;
		refreshColor();
	}

	private void refreshColor() {
		// Without an image resource (-1) there is no drawable to tint.
		if (getDrawable() != null)
			getDrawable().setColorFilter(
				new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
	}
	

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Tinting after every image set keeps the color on both the normal and the pressed image,
		// because each swap loads a new drawable.
		refreshColor();
	}

}
