/*
 * An image factory that the session owns: layoutlib asks it for the image to draw into, and the
 * session tells it when the target screen changes, when a frame is done and when it is disposed.
 */
package mono.android;

import com.android.ide.common.rendering.api.IImageFactory;

import java.awt.image.BufferedImage;

public interface IImageProvider extends IImageFactory
{
	BufferedImage getImage (int width, int height);

	void displayChanged (int screenID);

	void dispose ();

	void releaseImages ();

	boolean canBeUsed ();
}
