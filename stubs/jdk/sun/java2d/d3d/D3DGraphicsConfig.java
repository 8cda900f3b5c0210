/*
 * Compile-time stand-in for a Windows-only JDK class that this JDK lacks (see Win32GraphicsDevice).
 */
package sun.java2d.d3d;

import java.awt.GraphicsConfiguration;
import java.awt.image.VolatileImage;

public abstract class D3DGraphicsConfig extends GraphicsConfiguration
{
	public abstract VolatileImage createCompatibleVolatileImage (int width, int height, int transparency, int type);
}
