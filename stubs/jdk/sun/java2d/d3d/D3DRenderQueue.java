/*
 * Compile-time stand-in for a Windows-only JDK class that this JDK lacks (see Win32GraphicsDevice).
 */
package sun.java2d.d3d;

import sun.java2d.pipe.RenderQueue;

public abstract class D3DRenderQueue extends RenderQueue
{
	public static D3DRenderQueue getInstance ()
	{
		throw new UnsupportedOperationException ("Direct3D is only available on Windows");
	}
}
