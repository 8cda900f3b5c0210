/*
 * Stand-in for the IDE's downloadable font cache (not served by any registry). Fonts are never
 * downloaded here, as this machine reaches no font provider: a family whose fonts all point to
 * local files is written as font-family XML over those files, and any other is requested once
 * and logged.
 */
package com.android.tools.idea.fonts;

import com.android.ide.common.fonts.FontDetail;
import com.android.ide.common.fonts.FontFamily;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DownloadableFontCacheService
{
	private static final DownloadableFontCacheService instance = new DownloadableFontCacheService ();
	private final Set<String> requested = new HashSet<> ();

	public static DownloadableFontCacheService getInstance ()
	{
		return instance;
	}

	public String toXml (FontFamily family)
	{
		if (family == null || family.getFonts ().isEmpty ())
			return null;
		StringBuilder xml = new StringBuilder (
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<font-family xmlns:android=\"http://schemas.android.com/apk/res/android\">\n");
		for (FontDetail font : family.getFonts ()) {
			if (font.getFontUrl () == null || !new File (font.getFontUrl ()).isFile ())
				return null;
			xml.append (String.format ("  <font android:fontStyle=\"%s\" android:fontWeight=\"%d\" android:font=\"%s\" />\n",
				font.getItalics () ? "italic" : "normal", font.getWeight (), font.getFontUrl ()));
		}
		return xml.append ("</font-family>\n").toString ();
	}

	public synchronized void download (FontFamily family)
	{
		if (family != null && requested.add (family.getName ()))
			System.out.println ("WARNING: font " + family.getName () + " is not cached and cannot be downloaded");
	}
}
