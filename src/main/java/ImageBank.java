/*
 * Keeps a fixed-size table of MIDP images addressed by slot index and draws them to the Graphics
 * given by setGraphics. Images come from resource files, from regions copied out of a texture
 * page, from a bit-inverted file, or one at a time from a pak stream. Each loader takes the first
 * empty slot and returns its index, or -1 when none is free. initImages must run before any
 * loader, and openPak before loadPakImage, which shares the stream and counters with it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
	private static Image[] images;
	private static int capacity;

	private static Image texturePage;
	private static Graphics graphics;

	private static InputStream stream;
	private static int imageCount;
	private static int loadedCount;

	public static final void initImages(int maxNumImages)
	{
		// A new array drops every image loaded before, so all earlier slot IDs become empty.
		capacity = maxNumImages;
		images = new Image[capacity];

		texturePage = null;
		graphics = null;

		if (images == null)
		{
			System.out.println("Error - unable to create image database.\n");
		}

		System.gc();
	}

	public static final void loadTexturePage(String imageFile)
	{
		try
		{
			texturePage = Image.createImage(imageFile);
		}
		catch (IOException e)
		{
			System.out
					.println("Error - unable to load texture page [" + imageFile
							+ "].");
		}
	}

	public static final void releasePage()
	{
		texturePage = null;
	}

	public static final int getPageWidth()
	{
		if (texturePage != null) { return texturePage.getWidth(); }

		return 0;
	}

	public static final int getPageHeight()
	{
		if (texturePage != null) { return texturePage.getHeight(); }

		return 0;
	}

	/**
	 * Needs loadTexturePage first, and only the right and bottom edges are checked. The page is
	 * drawn at (-x, -y) into a new width by height image so only that region lands in it: x 16, y
	 * 0, width 8 copies page columns 16 to 23.
	 */
	public static final int extractImage(int x, int y, int width, int height)
	{
		int slot = -1;

		if (((x + width) <= texturePage.getWidth())
				&& ((y + height) <= texturePage.getHeight()))
		{
			// Find a free slot.
			if ((slot = findFreeSlot()) != -1)
			{
				images[slot] = Image.createImage(width, height);
				images[slot].getGraphics().drawImage(texturePage, -x, -y,
						Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				System.out
						.println("Error - no free image slots - you're loading too manay images!");
			}
		}
		else
		{
			System.out.println("Error - Trying to extract too much from texture page.");
			System.out.println("X [" + x + "] Y [" + y + "] Width [" + width + "] Height [" + height + "]");
			System.out.println("Texture width [" + texturePage.getWidth() + "] height [" + texturePage.getHeight() + "].");
		}

		return slot;
	}

	public static final int getImageWidth(int imageId)
	{
		return images[imageId].getWidth();
	}

	public static final int getImageHeight(int imageId)
	{
		return images[imageId].getHeight();
	}

	/**
	 * No code here empties a slot, so after initImages slots fill in order and returned IDs stay
	 * valid.
	 */
	public static final int findFreeSlot()
	{
		for (int i = 0; i < capacity; i++)
		{
			if (images[i] == null)
			{ return i; }
		}
		return -1;
	}

	public static final void openPak(String pakfile)
	{
		try
		{
			// Pak layout: a four-byte image count, then per image a four-byte length and that many
			// encoded image bytes; integers are little-endian, first byte lowest, so bytes 3,0,0,0
			// read as 3.
			stream = pakfile.getClass().getResourceAsStream(pakfile);

			int b1 = stream.read();
			int b2 = stream.read();
			int b3 = stream.read();
			int b4 = stream.read();

			imageCount = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
			loadedCount = 0;
		}
		catch (Exception except)
		{
			System.out.println("Error in opening texture pak [" + pakfile + "].");
			except.printStackTrace();

			System.gc();
		}
	}

	public static final int loadPakImage()
	{
		try
		{
			int b1 = stream.read();
			int b2 = stream.read();
			int b3 = stream.read();
			int b4 = stream.read();

			int length = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
			byte[] arr = new byte[length];
			new DataInputStream(stream).readFully(arr, 0, length);

			loadedCount++;

			// Once the count from the pak header has been read the stream is closed and cleared,
			// so more images need a new openPak.
			if (loadedCount == imageCount)
			{
				stream.close();
				stream = null;
			}

			int slot = findFreeSlot();
			if (slot != -1)
			{
				images[slot] = Image.createImage(arr, 0, length);
			}
			else
			{
				System.out
						.println("Error - no free image slots - you're loading too manay images!");
			}

			return slot;
		}
		catch (Exception except)
		{
			except.printStackTrace();

			System.gc();
			System.exit(0);
		}

		return -1;
	}

	public static final int loadImage(String filename)
	{
		int slot;

		if ((slot = findFreeSlot()) != -1)
		{
			try
			{
				images[slot] = Image.createImage(filename);
			}
			catch (IOException e)
			{
				// A failed load leaves the slot empty and returns -1.
				System.out.println("Error - unable to load image [" + filename
						+ "].");
				slot = -1;
			}
		}
		else
		{
			System.out.println("Error - no free slots to load image.");
		}

		return slot;
	}

	public static final int loadEncryptedImage(String filename)
	{
		try
		{
			InputStream is = filename.getClass().getResourceAsStream(filename);

			int b1 = is.read();
			int b2 = is.read();
			int b3 = is.read();
			int b4 = is.read();

			int size = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
			byte[] arr = new byte[size];
			new DataInputStream(is).readFully(arr, 0, size);
			is.close();

			// Every byte is bit-inverted before decoding, so a stored 0x00 becomes 0xFF.
			for (int i = 0; i < size; i++)
				arr[i] = (byte) ~arr[i];

			int slot;

			if ((slot = findFreeSlot()) != -1)
			{
				images[slot] = Image.createImage(arr, 0, size);
			}
			else
			{
				System.out
						.println("Error - no free image slots - you're loading too manay images!");
			}

			return slot;
		}
		catch (Exception except)
		{
			except.printStackTrace();

			System.gc();
			System.exit(0);
		}
		return -1; // Never get here
	}

	// *** Draw methods

	public static final void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public static final void drawImage(int imageId, int x, int y)
	{
		// Draws nothing until setGraphics has supplied a context.
		if (graphics != null)
			graphics.drawImage(images[imageId], x, y, Graphics.LEFT
					| Graphics.TOP);
	}

	public static final void drawClippedImage(int imageId, int clipx, int clipy,
			int clipw, int cliph, int tilingx, int tilingy)
	{
		// Clips to a clipw by cliph window at (clipx, clipy) and offsets the image so its part at
		// (tilingx, tilingy) shows in that window.
		graphics.setClip(clipx, clipy, clipw, cliph);
		graphics.drawImage(images[imageId], clipx - tilingx, clipy - tilingy,
				Graphics.LEFT | Graphics.TOP);
	}
}
