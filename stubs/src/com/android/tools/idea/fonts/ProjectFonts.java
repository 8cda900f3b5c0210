/*
 * Stand-in for the IDE's project font lookup (not served by any registry): it resolves a font
 * resource through the resource resolver and describes it as a family of one font, the resolved
 * file.
 */
package com.android.tools.idea.fonts;

import com.android.ide.common.fonts.FontFamily;
import com.android.ide.common.fonts.FontProvider;
import com.android.ide.common.fonts.FontSource;
import com.android.ide.common.fonts.MutableFontDetail;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.resources.ResourceResolver;

import java.util.Collections;

public class ProjectFonts
{
	private final ResourceResolver resolver;

	public ProjectFonts (ResourceResolver resolver)
	{
		this.resolver = resolver;
	}

	public FontFamily getFont (String url)
	{
		ResourceValue value = resolver.findResValue (url, false);
		value = value != null ? resolver.resolveResValue (value) : null;
		if (value == null || value.getValue () == null)
			return null;
		String name = url.substring (url.indexOf ('/') + 1);
		MutableFontDetail detail = new MutableFontDetail (400, 100, false, value.getValue (), "", false, false);
		return new FontFamily (FontProvider.EMPTY_PROVIDER, FontSource.PROJECT, name, "", "",
			Collections.singletonList (detail));
	}
}
