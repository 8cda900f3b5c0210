/*
 * Stand-in for the Mono runtime's Java entry points, which live in a native library of the IDE's
 * Android SDK and are not rebuilt here. It keeps the contexts it is asked for so the broker's own
 * code runs: init records that the runtime started, createNewContextWithData hands out a new
 * context id, switchToContext makes one current and destroyContexts forgets them.
 */
package mono.android;

import java.util.HashSet;
import java.util.Set;

public class Runtime
{
	static boolean initialized;
	static int nextContextId = 1;
	static int currentContext;
	static final Set<Integer> contexts = new HashSet<> ();

	public static synchronized void init (String lang, String[] runtimeApks, String runtimeDataDir, String[] appDirs,
	                                      ClassLoader loader, String[] externalStorageDirs, String[] assemblies,
	                                      String packageName, int apiLevel, String[] environmentVariables)
	{
		initialized = true;
	}

	public static synchronized int createNewContextWithData (String[] runtimeApks, String[] assemblies,
	                                                         byte[][] assembliesBytes, String[] assembliesPaths,
	                                                         ClassLoader loader, boolean forcePreloadAssemblies)
	{
		if (!initialized)
			throw new IllegalStateException ("Runtime not initialized");
		int id = nextContextId++;
		contexts.add (id);
		return id;
	}

	public static synchronized void switchToContext (int contextId)
	{
		if (!contexts.contains (contextId))
			throw new IllegalArgumentException ("No context " + contextId);
		currentContext = contextId;
	}

	public static synchronized void destroyContexts (int[] contextIds)
	{
		for (int id : contextIds) {
			contexts.remove (id);
			if (currentContext == id)
				currentContext = 0;
		}
	}

	public static void propagateUncaughtException (Thread thread, Throwable exception)
	{
		exception.printStackTrace ();
	}
}
