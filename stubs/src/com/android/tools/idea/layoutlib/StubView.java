/*
 * Stand-in for the Android view objects that the real layoutlib creates (part of the layoutlib
 * stand-in, not the real renderer): a plain object with the public setters and getters that the
 * designer reaches by reflection, and a map of the attributes set on it.
 */
package com.android.tools.idea.layoutlib;

import java.util.HashMap;
import java.util.Map;

public class StubView
{
	final Map<String, String> properties = new HashMap<> ();
	private CharSequence text;
	private int scrollX, scrollY;
	private Integer backgroundColor;
	private int textColor = 0xFF000000;
	private int gravity;
	private int padding;

	public void setText (CharSequence text) { this.text = text; }
	public CharSequence getText () { return text; }
	public void setScrollX (int value) { scrollX = value; }
	public int getScrollX () { return scrollX; }
	public void setScrollY (int value) { scrollY = value; }
	public int getScrollY () { return scrollY; }
	public void setBackgroundColor (int color) { backgroundColor = color; }
	public Integer getBackgroundColor () { return backgroundColor; }
	public void setTextColor (int color) { textColor = color; }
	public int getTextColor () { return textColor; }
	public void setGravity (int value) { gravity = value; }
	public int getGravity () { return gravity; }
	public void setPadding (int left, int top, int right, int bottom) { padding = left; }
	public int getPadding () { return padding; }
}
