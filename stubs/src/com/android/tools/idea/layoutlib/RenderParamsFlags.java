/*
 * Stand-in for the IDE's render flag keys (not served by any registry): only the keys this host
 * sets or answers.
 */
package com.android.tools.idea.layoutlib;

import com.android.ide.common.rendering.api.SessionParams.Key;

public final class RenderParamsFlags
{
	public static final Key<String> FLAG_KEY_APPLICATION_PACKAGE = new Key<> ("applicationPackage", String.class);
	public static final Key<Boolean> FLAG_KEY_RECYCLER_VIEW_SUPPORT = new Key<> ("recyclerViewSupport", Boolean.class);
	public static final Key<String> FLAG_KEY_ADAPTIVE_ICON_MASK_PATH = new Key<> ("adaptiveIconMaskPath", String.class);
	public static final Key<Boolean> FLAG_KEY_XML_FILE_PARSER_SUPPORT = new Key<> ("xmlFileParser", Boolean.class);
	public static final Key<Boolean> FLAG_KEY_ENABLE_SHADOW = new Key<> ("enableShadow", Boolean.class);
	public static final Key<Boolean> FLAG_KEY_RENDER_HIGH_QUALITY_SHADOW = new Key<> ("renderHighQualityShadow", Boolean.class);

	private RenderParamsFlags ()
	{
	}
}
