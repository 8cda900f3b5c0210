/*
 * The process-wide link to the IDE. Connect opens the socket to the IDE on localhost, wraps its
 * streams in a ListenerThread, registers the host listener and runs until the connection ends.
 * Listeners register and unregister through here, the log lines written while a message is
 * handled are collected per thread so that MessageListener can attach them to the response, and
 * the report methods send unsolicited messages to the IDE. The should*ForReason checks let the IDE
 * provoke failures for its own tests: each reads a comma-separated list of reasons from a system
 * property or, failing that, the environment variable of the same name.
 */
package mono.android;

import java.io.BufferedInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class HostProcessConnection
{
	static final String CrashReasonsVariable = "DESIGNER_CRASH_FOR";
	static final String FailCustomControlsReasonsVariable = "DESIGNER_FAIL_CUSTOM_CONTROLS_FOR";
	static final String OoopsReasonsVariable = "DESIGNER_OOOPS_FOR";

	static ListenerThread listenerThread;
	static final PrintStream consoleOut = System.out;
	static final ThreadLocal<StringBuilder> currentLog = ThreadLocal.withInitial (StringBuilder::new);

	public static void Connect (int port, AndroidDesignerHost host) throws Exception
	{
		Socket socket = new Socket (InetAddress.getLoopbackAddress (), port);
		socket.setTcpNoDelay (true);
		listenerThread = new ListenerThread (socket.getOutputStream (), new BufferedInputStream (socket.getInputStream ()));
		addListener (host);
		listenerThread.start ();
		listenerThread.join ();
	}

	public static void addListener (MessageListener listener)
	{
		if (listenerThread != null)
			listenerThread.addListener (listener);
	}

	public static void removeListener (MessageListener listener)
	{
		if (listenerThread != null)
			listenerThread.removeListener (listener);
	}

	public static PrintStream getConsoleOut ()
	{
		return consoleOut;
	}

	public static void resetLog ()
	{
		currentLog.get ().setLength (0);
	}

	public static String getLog ()
	{
		return currentLog.get ().toString ();
	}

	public static void logInfo (String message)
	{
		log ("INFO", message);
	}

	public static void logWarning (String message)
	{
		log ("WARNING", message);
	}

	/**
	 * A null message, such as a successful layoutlib Result's error message, logs nothing.
	 */
	public static void logError (String message)
	{
		if (message != null)
			log ("ERROR", message);
	}

	public static void logError (Throwable ex)
	{
		log ("ERROR", ExceptionHelper.getStackTraceAsString (ex));
	}

	static void log (String level, String message)
	{
		String line = level + ": " + message;
		consoleOut.println (line);
		currentLog.get ().append (line).append ('\n');
	}

	public static void reportProgress (String target, ProgressKind kind)
	{
		BinaryMessage message = new BinaryMessage ("ReportProgress");
		message.setTarget (target);
		send (message.addArgument ("Kind", kind.name ()));
	}

	public static void reportIndirectRendering (String sessionId, long handle)
	{
		BinaryMessage message = new BinaryMessage ("IndirectRendering");
		message.setTarget (sessionId);
		send (message.addArgument ("Handle", handle));
	}

	public static void reportDisableCustomControls (DisableCustomControlsReason reason)
	{
		BinaryMessage message = new BinaryMessage ("DisableCustomControls");
		message.setTarget ("Process");
		send (message.addArgument ("Reason", reason.name ()));
	}

	public static void setSupportLibraryNotAvailable (String sessionId, boolean notAvailable)
	{
		BinaryMessage message = new BinaryMessage ("SupportLibraryNotAvailable");
		message.setTarget (sessionId);
		send (message.addArgument ("Value", notAvailable));
	}

	static void send (BinaryMessage message)
	{
		if (listenerThread != null)
			listenerThread.sendMessage (message);
	}

	public static boolean shouldCrashForReason (String reason)
	{
		return hasReason (CrashReasonsVariable, reason);
	}

	public static boolean shouldFailCustomControlsForReason (String reason)
	{
		return hasReason (FailCustomControlsReasonsVariable, reason);
	}

	public static boolean shouldOoopsForReason (String reason)
	{
		return hasReason (OoopsReasonsVariable, reason);
	}

	static boolean hasReason (String variable, String reason)
	{
		String reasons = System.getProperty (variable, System.getenv (variable));
		return reasons != null && Arrays.asList (reasons.split (",")).contains (reason);
	}
}
