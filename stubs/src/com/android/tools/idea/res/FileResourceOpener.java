/*
 * Stand-in for the IDE's resource file opener (not served by any registry): reads a resource file
 * from disk into memory.
 */
package com.android.tools.idea.res;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileResourceOpener
{
	public static ByteArrayInputStream open (String resourcePath) throws IOException
	{
		return new ByteArrayInputStream (Files.readAllBytes (Paths.get (resourcePath)));
	}
}
