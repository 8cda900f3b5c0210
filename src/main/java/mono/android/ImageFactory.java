/*
 * Hands out the in-memory image providers that sessions render into.
 */
package mono.android;

public class ImageFactory
{
	public IImageProvider getImageProvider (int width, int height)
	{
		return new FixedImageFactory (width, height);
	}
}
