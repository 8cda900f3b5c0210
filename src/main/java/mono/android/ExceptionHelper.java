/*
 * Helpers for error responses. Managed exceptions are those raised by the Mono runtime inside
 * custom controls; their message carries the managed exception text, of the form
 * "Type: message" followed by the managed stack trace.
 */
package mono.android;

import com.google.common.base.Throwables;

public class ExceptionHelper
{
	static final String ManagedExceptionClassPrefix = "mono.android.";

	/**
	 * True when the throwable, or one of its causes, was raised by the Mono runtime.
	 */
	public static boolean isManagedException (Throwable ex)
	{
		for (Throwable t : Throwables.getCausalChain (ex)) {
			if (t instanceof MonoRuntimeException || t.getClass ().getName ().startsWith (ManagedExceptionClassPrefix + "Managed"))
				return true;
		}
		return false;
	}

	/**
	 * Takes the first line of a managed exception text and strips its "Type: " prefix, so
	 * "System.InvalidOperationException: Bad state\n  at Foo.Bar ()" gives "Bad state". Returns
	 * null when the text has no such prefix.
	 */
	public static String getManagedExceptionMessage (String message)
	{
		if (message == null)
			return null;
		String firstLine = message.split ("\r?\n", 2) [0];
		int colon = firstLine.indexOf (": ");
		if (colon <= 0 || firstLine.substring (0, colon).contains (" "))
			return null;
		return firstLine.substring (colon + 2);
	}

	public static String getStackTraceAsString (Throwable ex)
	{
		return Throwables.getStackTraceAsString (ex);
	}
}
