/*
 * Replaces a stretch of text with a rounded blue box that holds a black label, and looks up that
 * label from a modifier key at construction. getSize and draw both use the label's width plus
 * offset on each side, so the space reserved in the line matches the box drawn.
 */
package com.cyrovik.wecker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.cyrovik.wecker.activity.SpeakTextActivity;

import java.util.List;

public class RectangleSpan extends ReplacementSpan {
	
	private String label = null;
	private final int offset = 10;
	
	/**
	 * The two lists from getModifiers are treated as parallel: the key found at index i in the
	 * first selects the label at index i in the second. With duplicate keys the last match wins,
	 * and no match throws.
	 */
	public RectangleSpan(String label, Context context) throws Exception{
		List<String>[] modifiers = SpeakTextActivity.getModifiers(context);
		String[] modifiersString = modifiers[0].toArray(new String[modifiers[0].size()]);
		String[] labelsString = modifiers[1].toArray(new String[modifiers[1].size()]);
		
		for (int i = 0; i < modifiersString.length; i++){
			if (modifiersString[i].equals(label))
				this.label = labelsString[i];
		}
		
		if (this.label == null)
			throw new Exception(label + " ist kein modifier!");
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		RectF rect = new RectF(x, top, x + measureText(paint, label, 0, label.length()) + 2 * offset, bottom);
		paint.setColor(Color.parseColor("#2ECCFA"));
		canvas.drawRoundRect(rect, 10, 10, paint);
		paint.setColor(Color.BLACK);
		canvas.drawText(label, 0, label.length(), x + offset, y, paint);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// The width ignores text, start and end, and fm is left untouched; a label 40 px wide
		// reserves 60 px.
		return (int) measureText(paint, label, 0, label.length()) + 2 * offset;

	}
	
	private float measureText(Paint paint, CharSequence text, int start, int end)
	{
	    return paint.measureText(text, start, end);
	}

}
