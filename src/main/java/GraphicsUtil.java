/*
 * Static drawing helpers for the screens. drawSprite cuts one rectangle out of a sheet image held
 * in MainScreen.images by clipping. drawOutlinedText draws bordered text. wrapText splits a string
 * into lines that fit a pixel width, measured with the small font of the shared screen. drawSprite
 * reads each row of spriteRegions as image index, source x, source y, width and height.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
	public static final short[][] spriteRegions = {
			{ 1, 0, 0, 49, 12 },
			{ 1, 0, 12, 49, 10 }, 
			{ 1, 0, 24, 43, 12 }, 
			{ 1, 0, 36, 25, 12 },
			{ 1, 36, 36, 31, 10 }, 
			{ 1, 0, 48, 55, 12 }, 
			{ 0, 3, 3, 129, 17 }, 
			{ 0, 4, 23, 131, 15 },
			{ 0, 4, 41, 131, 19 }, 
			{ 0, 2, 66, 140, 29 }, 
			{ 0, 4, 100, 99, 23 }, 
			{ 0, 19, 125, 106, 44 } };

	public static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
		// The sprite is centred horizontally on x and y is its top edge; for example, row 0 is 49
		// wide, so x=120 gives a left edge of 120-24=96.
		int targetX = x - (spriteRegions[id][3] >> 1);
	

		g.setClip(targetX, y, spriteRegions[id][3], spriteRegions[id][4]);
		// Drawing the whole sheet shifted back by the source offset puts the wanted region exactly
		// under the clip rectangle, so only that region shows.
		g.drawImage(MainScreen.images[spriteRegions[id][0]], targetX
				- spriteRegions[id][1], y - spriteRegions[id][2], 0);

		// Resetting the clip to the full screen keeps later drawing from being cut to this
		// sprite's box.
		g.setClip(0, 0, BaseCanvas.getScreen().screenWidth,
				BaseCanvas.getScreen().screenHeight);

	}

	/**
	 * Four copies shifted by 1 pixel in bgColor, with the fgColor copy on top, give a 1-pixel
	 * outline. The small system font stays set on g afterwards.
	 */
	protected static void drawOutlinedText(Graphics g, String text, int x,
			int y, int align, int fgColor, int bgColor) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(bgColor);
		g.drawString(text, x, y - 1, align);
		g.drawString(text, x - 1, y, align);
		g.drawString(text, x, y + 1, align);
		g.drawString(text, x + 1, y, align);

		g.setColor(fgColor);
		g.drawString(text, x, y, align);
	}

	public static String[] wrapText(String text, int maxWidth) {
		// Wraps a long string of text into an array of shorter lines,
		// breaking whenever a line would exceed maxWidth

		Font font = BaseCanvas.getScreen().font;

		StringBuffer buff = new StringBuffer();
		Vector words = new Vector();

		// The first pass splits on single spaces, so two spaces in a row yield an empty word; an
		// empty text yields no words and an empty result array.
		for (int i = 0; i < text.length(); i++) {
			char c;
			// Extract the Words in The String
			if ((c = text.charAt(i)) == ' ') {
				words.addElement(buff.toString());
				buff.delete(0, buff.length());
			} else {
				buff.append(c);
				if (i == text.length() - 1) {
					words.addElement(buff.toString());
					buff.delete(0, buff.length());
				}
			}

		}
		int lineWidth = 0;

		Vector lines = new Vector();

		int spaceWidth = font.charWidth(' ');

		for (int i = 0; i < words.size(); i++) {
			String word = (String) words.elementAt(i);
			// Each word is measured together with the one space that is appended after it in the
			// line.
			int wordWidth = font.stringWidth(word) + spaceWidth;
			lineWidth += wordWidth;
			// A line is only flushed when it already holds text, so a single word wider than
			// maxWidth still gets a line of its own; the next line then starts at that word's
			// width.
			if (lineWidth > maxWidth && buff.length() > 0) {
				lines.addElement(buff.toString());
				lineWidth = wordWidth;
				buff.delete(0, buff.length());
			}
			buff.append(word + " ");
			if (i == words.size() - 1)
				lines.addElement(buff.toString());
		}
		String[] out = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			out[i] = (String) lines.elementAt(i);

		}

		return out;

	}

}
