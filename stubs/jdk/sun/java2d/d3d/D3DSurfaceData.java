/*
 * Compile-time stand-in for a Windows-only JDK class that this JDK lacks (see Win32GraphicsDevice).
 */
package sun.java2d.d3d;

public abstract class D3DSurfaceData
{
	public abstract long getNativeResource (int resourceType);
}
