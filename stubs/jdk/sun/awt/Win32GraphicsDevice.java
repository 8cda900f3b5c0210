/*
 * Compile-time stand-in for a Windows-only JDK class that this JDK lacks; patched into
 * java.desktop by the build. At run time it is never reached: D3DSharedSurface is used only where
 * IndirectRenderingHelper finds Windows.
 */
package sun.awt;

import java.awt.GraphicsDevice;

public abstract class Win32GraphicsDevice extends GraphicsDevice
{
	public abstract int getScreen ();
}
