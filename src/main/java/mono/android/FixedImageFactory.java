/*
 * Plain in-memory image provider that keeps one image and reuses it while the asked size stays
 * the same.
 */
package mono.android;

import java.awt.image.BufferedImage;

public class FixedImageFactory implements IImageProvider
{
	BufferedImage image;

	public FixedImageFactory ()
	{
	}

	public FixedImageFactory (int width, int height)
	{
		getImage (width, height);
	}

	public synchronized BufferedImage getImage (int width, int height)
	{
		if (image == null || image.getWidth () != width || image.getHeight () != height)
			image = new BufferedImage (Math.max (width, 1), Math.max (height, 1), BufferedImage.TYPE_INT_ARGB);
		return image;
	}

	public void displayChanged (int screenID)
	{
	}

	public synchronized void dispose ()
	{
		image = null;
	}

	public void releaseImages ()
	{
	}

	public boolean canBeUsed ()
	{
		return true;
	}
}
