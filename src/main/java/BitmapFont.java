/*
 * Fixed-width bitmap text: loadFontInfo reads the glyph and string counts and sizes every table,
 * loadTextFile appends length-prefixed byte strings, and loadFont loads one glyph image per
 * character code from a pak through ImageBank, so loadFontInfo must run before the other two. Each
 * byte of a string is a glyph index, and every glyph of a font advances the pen by the width of
 * that font's glyph 0. layoutText splits strings into lines against wrapWidth and passes each line
 * to drawLine, which culls against clipHeight and the left edge. All state is static and shared,
 * including the current font chosen by setCurrentFont.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class BitmapFont
{
	/**
	 * Total string slots summed over both info files; texts is sized to it and getText and
	 * getTextLength bound IDs by it.
	 */
	private static int stringCount;
	private static int maxFonts;
	private static int letterCount;
	private static int currentFont;
	private static int fontCount;

	private static int wrapWidth;
	private static int clipHeight;

	private static byte[][] texts;
	private static int[] fontWidths;
	private static int[] fontHeights;
	private static int[][] glyphIds;
	/**
	 * The last glyph code, which layoutText treats as a breakable separator.
	 */
	private static int newlineChar;
	/**
	 * Strings loaded so far; loadTextFile writes the next string at this index.
	 */
	private static int textCount;

	/*****************************************************************************
	 * <br>
	 * Reads the letter and string counts from global.inf and info.inf
	 * 
	 ****************************************************************************/
	public static final void loadFontInfo(int newMaxFonts)
	{
		maxFonts = newMaxFonts;
		currentFont = 0;
		fontCount = 0;

		try
		{
			String filename = "/global.inf";
			InputStream is = filename.getClass()
					.getResourceAsStream(filename);
			// A missing resource ends the program, so the tables are never left unsized.
			if (is == null)
			{
				System.out
						.println("Error - unable to find [" + filename + "].");
				System.exit(0);
			}

			letterCount = GameCanvas.readInt(is);
			stringCount = GameCanvas.readInt(is);
			System.out.println(" Num letters = [" + letterCount + "] num strings = ["
					+ stringCount + "]");
			is.close();

			filename = "/info.inf";
			is = filename.getClass().getResourceAsStream(filename);
			if (is == null)
			{
				System.out
						.println("Error - unable to find [" + filename + "].");
				System.exit(0);
			}

			// letterCount is replaced by info.inf's value while stringCount adds both, e.g. 100
			// strings in global.inf and 20 in info.inf give 120 slots.
			letterCount = GameCanvas.readInt(is);
			stringCount += GameCanvas.readInt(is);
			System.out.println(" Num letters = [" + letterCount + "] num strings = ["
					+ stringCount + "]");
			is.close();

			glyphIds = new int[maxFonts][letterCount];
			fontWidths = new int[maxFonts];
			fontHeights = new int[maxFonts];
			// With 96 letters the separator code is 95.
			newlineChar = letterCount - 1;
			// Rows stay null until loadTextFile fills them.
			texts = new byte[stringCount][];
			textCount = 0;
		}
		catch (Exception except)
		{
			System.out.println("Error reading font info.\n");
			except.printStackTrace();

			System.gc();
			System.exit(0);
		}
	}

	/*****************************************************************************
	 * Loads strings from a text file; passing -1 as the number loads all the
	 * remaining strings. <br>
	 * 
	 * <br>
	 ****************************************************************************/
	public static final void loadTextFile(String filename, int maxNumStrings)
	{
		try
		{
			InputStream is = filename.getClass().getResourceAsStream(filename);
			if (is == null)
			{
				System.out.println("Error - unable to find [" + filename
						+ "] file.");
				System.exit(0);
			}

			int size;
			int i;

			// With -1 the count is the slots still free: stringCount 120 with 100 already loaded
			// reads 20 more.
			if (maxNumStrings != -1)
			{
				size = maxNumStrings;
			}
			else
			{
				size = stringCount - textCount;
			}

			// Each record is a short byte count followed by that many bytes, stored as a new row
			// at textCount, so successive calls append after earlier files.
			for (i = 0; i < size; i++)
			{
				short bytesLeft = GameCanvas.readShort(is);
				texts[textCount] = new byte[bytesLeft];
				// readFully either fills the row or throws, and any failure ends the program in
				// the catch below.
				new DataInputStream(is).readFully(texts[textCount], 0, bytesLeft);
				textCount++;
			}

			is.close();
		}
		catch (Exception except)
		{
			System.out.println("Error reading text file [" + filename + "].");
			except.printStackTrace();

			System.gc();
			System.exit(0);
		}
	}

	/*****************************************************************************
	 * Loads a font's glyph images from a pak file. No checks are made if the
	 * font has already been loaded. <br>
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int loadFont(String pakFile)
	{
		// When all font slots are used nothing is loaded and the return value is the last loaded
		// font's ID, not a new one.
		if (fontCount >= maxFonts)
		{
			System.out.println("Error - trying to load too many fonts.");
		}
		else
		{
			ImageBank.openPak(pakFile);

			// Images are read in order, so pak image k becomes the glyph for character code k.
			for (int i = 0; i < letterCount; i++)
			{
				glyphIds[fontCount][i] = ImageBank.loadPakImage();
			}

			// Glyph 0 sets the width and height used for every glyph of this font.
			fontWidths[fontCount] = ImageBank
					.getImageWidth(glyphIds[fontCount][0]);
			fontHeights[fontCount] = ImageBank
					.getImageHeight(glyphIds[fontCount][0]);

			fontCount++;
		}

		// After a successful load this is the new font's ID, counting from 0.
		return fontCount - 1;
	}

	/*****************************************************************************
	 * Returns font width <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int getFontWidth(int ID)
	{
		// IDs at or above maxFonts give 0, and a font slot not loaded yet also reads 0 from the
		// fresh array.
		if (ID < maxFonts)
		{ return fontWidths[ID]; }
		return 0;
	}

	/*****************************************************************************
	 * Returns font height <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int getFontHeight(int ID)
	{
		if (ID < maxFonts)
		{ return fontHeights[ID]; }
		return 0;
	}

	/*****************************************************************************
	 * Returns newline char <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int getNewlineChar()
	{
		return newlineChar;
	}

	/*****************************************************************************
	 * Returns string literal <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final byte[] getText(int textId)
	{
		// Out-of-range IDs fall back to the first string instead of failing.
		if (textId < stringCount) { return texts[textId]; }

		return texts[0];
	}

	/*****************************************************************************
	 * Returns number of characters in the string literal <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int getTextLength(int textId)
	{
		if (textId < stringCount) { return texts[textId].length; }

		return 0;
	}

	/*****************************************************************************
	 * Sets current font <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final void setCurrentFont(int fontId)
	{
		currentFont = fontId;
	}

	/*****************************************************************************
	 * Sets the right side of the write window, for word wrapping <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final void setWrapWidth(int width)
	{
		wrapWidth = width;
	}

	/*****************************************************************************
	 * Sets the bottom of the write window, to avoid overdraw <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final void setClipHeight(int height)
	{
		clipHeight = height;
	}

	/*****************************************************************************
	 * Draws a line of text <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	private static void drawLine(byte[] text, int start, int end, int screenx,
			int screeny, int justify)
	{
		int newX;
		int width = fontWidths[currentFont];

		// Draws only if part of the row can show: its bottom is below y=0 and its top is not past
		// clipHeight.
		if ((screeny + fontHeights[currentFont] > 0) && (screeny <= clipHeight))
		{
			newX = screenx;

			// Any justify value other than 1 draws left-aligned at screenx.
			switch (justify)
			{
				default:
					// Do nothing, we have already set the newX to the screenx value
				break;

				case 1: // centre
					// Centres inside screenx to wrapWidth: with screenx 10, wrapWidth 170, width 8
					// and five glyphs, lineWidth is 40 and newX is 10 + (160 - 40) / 2 = 70.
					int rightSpace = wrapWidth - screenx;
					int lineWidth = ((1 + (end - start)) * width);
					newX = screenx + ((rightSpace - lineWidth) >> 1);
				break;
			}

			// Trims trailing glyphs by how many whole widths the last glyph's start overshoots
			// wrapWidth: newX 0, width 8, start 0, end 24 and wrapWidth 176 give an overshoot of
			// 16, so end becomes 22.
			if ((newX + ((end - start) * width)) > wrapWidth)
			{
				end -= (((newX + ((end - start) * width)) - wrapWidth) / width);
				if (end < start) { return; }
			}

			// Glyphs lying wholly left of x=0 are skipped in whole widths: newX -20 with width 8
			// skips two glyphs and starts drawing at -4.
			if ((newX + width) <= 0)
			{
				int num = 0;
				int rem = newX;

				rem = -rem;
				num = rem / width;
				rem = rem - num * width;

				// Keep the partly visible offset of the first drawn glyph
				newX = -rem;
				start += num;

				if (start > end) { return; }
			}

			for (int i = start; i <= end; i++)
			{
				// Masking with 0xff turns the signed byte into a glyph index from 0 to 255.
				ImageBank.drawImage(glyphIds[currentFont][text[i] & 0x0ff],
						newX, screeny);
				newX += width;
			}
		}
	}

	/*****************************************************************************
	 * Does the wrapping of a line <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int layoutText(byte[] pString, int screenx,
			int screeny, boolean spacer, int justify)
	{
		// Walks the string keeping the pen x of the current line, while startPos marks the first
		// character not yet drawn. With spacer true nothing is drawn and only the final y is
		// computed, so callers can measure how tall a text will be. Returns the top y of the last
		// line, so a single line returns screeny.
		int startPos = 0;

		if (pString == null)
		{
			System.out.println("Null string passed through.");
		}

		int x = screenx;
		int y = screeny;

		int width = fontWidths[currentFont];
		int height = fontHeights[currentFont];

		for (int i = 0; i < pString.length; i++)
		{
			// The separator is a soft break: scan past it, starting two widths on from x, until
			// the next separator, the string's last character or wrapWidth, and break here only if
			// the scan reaches wrapWidth.
			if ((pString[i] & 0x0ff) == newlineChar)
			{
				int next = 0;
				int newX = x + width * 2;

				// With x 60, width 8 and wrapWidth 100 the scan starts at 76 and reaches 100 after
				// three characters, which breaks the line here.
				for (next = i + 1; next < pString.length
						&& (pString[next] & 0x0ff) != newlineChar
						&& next != (pString.length - 1) && newX < wrapWidth; next++)
				{
					newX += width;
				}

				if (newX >= wrapWidth)
				{
					// The drawn line ends just before the separator, which is then skipped, as is
					// a second separator right after it.
					if (!spacer)
					{
						drawLine(pString, startPos, i - 1, screenx, y, justify);
					}
					i++;
					x = screenx;
					y += height;

					if (i < pString.length && (pString[i] & 0x0ff) == newlineChar)
					{
						i++;
					}
					startPos = i;
					// continue bypasses the width check below, so the skipped separator adds no
					// width to the new line.
					continue;
				}
			}

			// A separator whose following word fits arrives here and is laid out as an ordinary
			// glyph. When the next glyph would reach wrapWidth the line is drawn through the
			// current character and the pen returns to screenx one font height lower.
			if (x + width >= wrapWidth)
			{
				if (!spacer)
				{
					drawLine(pString, startPos, i, screenx, y, justify);
				}
				i++;
				x = screenx;
				y += height;

				// A separator that would begin the new line is skipped.
				if (i < pString.length && (pString[i] & 0x0ff) == newlineChar)
				{
					i++;
				}
				startPos = i;
			}
			else
			{
				x += width;
				// The last character flushes whatever remains of the current line.
				if (i == pString.length - 1 && !spacer)
				{
					drawLine(pString, startPos, i, screenx, y, justify);
				}
			}
		}

		return y;
	}

	/*****************************************************************************
	 * Draws a line of text <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final void drawTextById(int textId, int x, int y,
			boolean scroll, int justify)
	{
		// Bounded by textCount, so only loaded strings are drawn, as a single unwrapped line that
		// drawLine still trims at wrapWidth.
		if (textId < textCount)
		{
			byte[] text = texts[textId];

			drawLine(text, 0, text.length - 1, x, y, justify);
		}
		else
		{
			System.out.println("Using an invalid text ID [" + textId + "]");
		}
	}

	/*****************************************************************************
	 * Does the wrapping of a line <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final int layoutTextById(int textId, int x, int y,
			boolean spacer, int justify)
	{
		// An invalid ID draws nothing and returns y unchanged, as if the text took no lines.
		if (textId < textCount)
		{
			return layoutText(texts[textId], x, y, spacer, justify);
		}

		System.out.println("Using an invalid text ID [" + textId + "]");

		return y;
	}

	/*****************************************************************************
	 * Draws a number with the font's 0-9 glyphs <br>
	 * 
	 * 
	 * 
	 * <br>
	 ****************************************************************************/
	public static final void drawNumber(int num, int x, int y, boolean scroll)
	{
		// Digit d is drawn with glyph d, so the font's first ten glyphs must be the digits;
		// negative numbers draw nothing because both loops need rest > 0.
		int numDigits = 0;
		int rest = num;
		int width = fontWidths[currentFont];
		int height = fontHeights[currentFont];

		// Zero needs its own case because the digit loops would draw nothing for it.
		if (rest == 0)
		{
			if (scroll)
			{
				// In scroll mode the draw is clipped to one cell and the image is shifted left by
				// digit times width; for zero the shift is 0.
				ImageBank.drawClippedImage(glyphIds[currentFont][0], x, y,
						width, height, rest * width, 0);
			}
			else
			{
				ImageBank.drawImage(glyphIds[currentFont][0], x, y);
			}
			return;
		}

		// Counting digits first lets digits be placed right to left from the least significant:
		// 305 has three digits, and with width 8 the 5, 0 and 3 land at x+16, x+8 and x.
		while (rest > 0)
		{
			rest = rest / 10;
			numDigits++;
		}

		rest = num;
		numDigits--;

		while (rest > 0)
		{
			int digit = rest % 10;
			rest /= 10;

			if (scroll)
			{
				ImageBank.drawClippedImage(glyphIds[currentFont][digit], x
						+ numDigits * width, y, width, height, digit * width, 0);
			}
			else
			{
				ImageBank.drawImage(glyphIds[currentFont][digit], x + numDigits
						* width, y);
			}
			numDigits--;
		}
	}
}
