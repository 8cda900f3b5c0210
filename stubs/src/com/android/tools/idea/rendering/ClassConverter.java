/*
 * Stand-in for the IDE's class converter (not served by any registry): it checks that bytes are a
 * class file and lowers a class file version that this JVM cannot load to the highest it can.
 */
package com.android.tools.idea.rendering;

public class ClassConverter
{
	/**
	 * Class file major version of Java 17.
	 */
	static final int MAX_MAJOR_VERSION = 61;

	public static boolean isValidClassFile (byte[] bytes)
	{
		return bytes.length >= 10 && (bytes [0] & 0xFF) == 0xCA && (bytes [1] & 0xFF) == 0xFE
			&& (bytes [2] & 0xFF) == 0xBA && (bytes [3] & 0xFF) == 0xBE;
	}

	public static byte[] rewriteClass (byte[] bytes)
	{
		int major = ((bytes [6] & 0xFF) << 8) | (bytes [7] & 0xFF);
		if (major <= MAX_MAJOR_VERSION)
			return bytes;
		byte[] copy = bytes.clone ();
		copy [4] = 0;
		copy [5] = 0;
		copy [6] = (byte) (MAX_MAJOR_VERSION >> 8);
		copy [7] = (byte) MAX_MAJOR_VERSION;
		return copy;
	}
}
