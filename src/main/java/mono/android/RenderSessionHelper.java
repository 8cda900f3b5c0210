/*
 * Helpers the session uses around layoutlib: it disposes sessions without letting a failure
 * escape, remembers for each placeholder view the exception and the class name it stands for, and
 * styles placeholder views through their public setters, found by reflection because the view
 * classes belong to the layoutlib in use.
 */
package mono.android;

import com.android.ide.common.rendering.api.RenderSession;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class RenderSessionHelper
{
	final Map<Object, Throwable> exceptions = Collections.synchronizedMap (new WeakHashMap<> ());
	final Map<Object, String> originalClassNames = Collections.synchronizedMap (new WeakHashMap<> ());

	/**
	 * Forgets what was stored for views of the previous layoutlib.
	 */
	public void clearContext ()
	{
		exceptions.clear ();
		originalClassNames.clear ();
	}

	public void tryDisposeSession (RenderSession session)
	{
		try {
			if (session != null)
				session.dispose ();
		} catch (Throwable t) {
			HostProcessConnection.logError ("Could not dispose render session");
			HostProcessConnection.logError (t);
		}
	}

	public void storeException (Object view, Throwable exception)
	{
		exceptions.put (view, exception);
	}

	public Throwable retrieveException (Object view)
	{
		return view == null ? null : exceptions.get (view);
	}

	public void storeOriginalClassName (Object view, String className)
	{
		originalClassNames.put (view, className);
	}

	public String retrieveOriginalClassName (Object view)
	{
		return view == null ? null : originalClassNames.get (view);
	}

	public boolean trySetText (Object view, String text)
	{
		return tryInvoke (view, "setText", new Class<?>[] { CharSequence.class }, text);
	}

	public boolean trySetBackgroundColor (Object view, int color)
	{
		return tryInvoke (view, "setBackgroundColor", new Class<?>[] { int.class }, color);
	}

	public boolean trySetGravity (Object view, int gravity)
	{
		return tryInvoke (view, "setGravity", new Class<?>[] { int.class }, gravity);
	}

	public boolean trySetTextColor (Object view, int color)
	{
		return tryInvoke (view, "setTextColor", new Class<?>[] { int.class }, color);
	}

	public boolean trySetPadding (Object view, int padding)
	{
		return tryInvoke (view, "setPadding", new Class<?>[] { int.class, int.class, int.class, int.class },
			padding, padding, padding, padding);
	}

	boolean tryInvoke (Object view, String name, Class<?>[] types, Object... args)
	{
		try {
			Method method = view.getClass ().getMethod (name, types);
			method.invoke (view, args);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
