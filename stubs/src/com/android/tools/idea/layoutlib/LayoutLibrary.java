/*
 * Stand-in for the IDE's wrapper around Android's layoutlib renderer, which no registry serves and
 * which is not rebuilt here. It keeps the calls this host makes: load and init read the target's
 * files, createSession inflates the layout from the parser into plain StubView objects (custom
 * classes go through the session's LayoutlibCallback as in the real renderer), lays them out by
 * their layout_width/layout_height with simple vertical stacking and draws boxes and text into the
 * image from the params' image factory; renderDrawable draws a colour, a bitmap or a shape's solid
 * colour at the asked size.
 */
package com.android.tools.idea.layoutlib;

import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.utils.ILogger;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class LayoutLibrary
{
	final String path;
	Map<String, String> properties;
	Map<String, Map<String, Integer>> enumValueMap;
	File fontLocation;
	LayoutLog log;

	LayoutLibrary (String path)
	{
		this.path = path;
	}

	public static LayoutLibrary load (String layoutLibPath, ILogger logger, String toolName)
	{
		if (!new File (layoutLibPath).isFile ())
			logger.warning ("%s: no layoutlib at %s, using the plain renderer", toolName, layoutLibPath);
		return new LayoutLibrary (layoutLibPath);
	}

	public boolean init (Map<String, String> platformProperties, File fontLocation, String nativeLibPath,
	                     Map<String, Map<String, Integer>> enumValueMap, LayoutLog log)
	{
		this.properties = platformProperties;
		this.fontLocation = fontLocation;
		this.enumValueMap = enumValueMap;
		this.log = log;
		if (!fontLocation.isDirectory ())
			log.warning (null, "No fonts folder at " + fontLocation, null, null);
		return true;
	}

	public ClassLoader getClassLoader ()
	{
		return LayoutLibrary.class.getClassLoader ();
	}

	public RenderSession createSession (SessionParams params)
	{
		return new StubRenderSession (params);
	}

	public Result renderDrawable (DrawableParams params)
	{
		ResourceValue drawable = params.getResources ().resolveResValue (params.getDrawable ());
		String value = drawable != null ? drawable.getValue () : null;
		if (value == null)
			return Result.Status.ERROR_NOT_A_DRAWABLE.createResult ();

		int width = params.getScreenWidth (), height = params.getScreenHeight ();
		BufferedImage image = params.getImageFactory () != null ? params.getImageFactory ().getImage (width, height)
			: new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics ();
		try {
			Integer color = StubRenderSession.parseColor (params.getResources (), value);
			if (color == null && value.toLowerCase ().endsWith (".xml"))
				color = readShapeColor (params, value);
			if (color != null) {
				g.setColor (new java.awt.Color (color, true));
				g.fillRect (0, 0, width, height);
			} else {
				BufferedImage bitmap = ImageIO.read (new File (value));
				if (bitmap == null)
					return Result.Status.ERROR_NOT_A_DRAWABLE.createResult ("Not a drawable: " + value);
				g.drawImage (bitmap, 0, 0, width, height, null);
			}
			return Result.Status.SUCCESS.createResult (image);
		} catch (Exception e) {
			return Result.Status.ERROR_NOT_A_DRAWABLE.createResult (e.getMessage (), e);
		} finally {
			g.dispose ();
		}
	}

	/**
	 * The colour of a color selector's first item or of a shape's solid element.
	 */
	static Integer readShapeColor (DrawableParams params, String file) throws Exception
	{
		try (InputStream stream = new FileInputStream (file)) {
			XmlPullParser parser = new KXmlParser ();
			parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput (stream, null);
			for (int event = parser.next (); event != XmlPullParser.END_DOCUMENT; event = parser.next ()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				String color = parser.getAttributeValue (StubRenderSession.ANDROID_URI, "color");
				if (color != null && ("solid".equals (parser.getName ()) || "item".equals (parser.getName ())
					|| "color".equals (parser.getName ())))
					return StubRenderSession.parseColor (params.getResources (), color);
			}
		}
		return null;
	}
}
