/*
 * Stand-in for the IDE's adaptive icon shapes (not served by any registry): each shape is an SVG
 * path in a 100x100 box, which layoutlib uses as the icon mask.
 */
package com.android.tools.idea.layoutlib;

public enum AdaptiveIconShape
{
	SQUARE ("M50,0L100,0 100,100 0,100 0,0z"),
	CIRCLE ("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0");

	private final String pathDescription;

	AdaptiveIconShape (String pathDescription)
	{
		this.pathDescription = pathDescription;
	}

	public static AdaptiveIconShape getDefaultShape ()
	{
		return SQUARE;
	}

	public String getPathDescription ()
	{
		return pathDescription;
	}
}
