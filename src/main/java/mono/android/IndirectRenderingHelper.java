/*
 * Indirect rendering draws into a Direct3D surface shared with the IDE, which only Windows has.
 * Elsewhere, or where the Direct3D pipeline is not in use, no provider is given and sessions
 * render into in-memory images.
 */
package mono.android;

public class IndirectRenderingHelper
{
	public static IImageProvider tryGetIndirectRenderingImageProvider (String id)
	{
		if (JniHelper.getCurrentOS () != JniHelper.OS.Windows)
			return null;

		D3DImageFactory factory = new D3DImageFactory (id);
		return factory.canBeUsed () ? factory : null;
	}
}
