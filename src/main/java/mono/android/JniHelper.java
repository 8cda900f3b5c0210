/*
 * Native library helpers. loadJniLibrary loads a library from java.library.path; a library that is
 * absent is logged and does not stop the process, since the parts that need it (indirect rendering,
 * custom controls) check for themselves. executeWithTemporaryLibrarySearchPath runs code with a
 * folder set as the library search path and restores the previous value after it.
 */
package mono.android;

import java.util.Locale;

public class JniHelper
{
	public enum OS { Windows, Mac, Linux, Other }

	public static OS getCurrentOS ()
	{
		String name = System.getProperty ("os.name", "").toLowerCase (Locale.ROOT);
		if (name.startsWith ("windows"))
			return OS.Windows;
		if (name.startsWith ("mac"))
			return OS.Mac;
		if (name.startsWith ("linux"))
			return OS.Linux;
		return OS.Other;
	}

	public static boolean loadJniLibrary (String name)
	{
		try {
			System.loadLibrary (name);
			return true;
		} catch (Throwable t) {
			HostProcessConnection.logWarning (String.format ("Could not load native library %s: %s", name, t.getMessage ()));
			return false;
		}
	}

	public static void executeWithTemporaryLibrarySearchPath (String path, MonoDroidBroker.ThrowingRunnable runnable) throws Exception
	{
		String previous = System.getProperty ("java.library.path");
		System.setProperty ("java.library.path", path);
		try {
			runnable.run ();
		} finally {
			if (previous == null)
				System.clearProperty ("java.library.path");
			else
				System.setProperty ("java.library.path", previous);
		}
	}
}
