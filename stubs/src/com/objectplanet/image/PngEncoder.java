/*
 * Stand-in for a commercial PNG encoder that no registry serves: encodes through javax.imageio.
 * The compression and quality arguments are accepted and left to ImageIO's defaults.
 */
package com.objectplanet.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PngEncoder
{
	public PngEncoder (int colorType, int compression)
	{
	}

	public void encode (BufferedImage image, OutputStream out) throws IOException
	{
		if (!ImageIO.write (image, "png", out))
			throw new IOException ("No PNG writer");
	}
}
