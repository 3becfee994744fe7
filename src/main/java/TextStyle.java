/*
 * Draws text in one font and colour, first stamping it in the outline colour one pixel off on each
 * side unless the outline is -1; null text draws nothing and measures 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a colour and an optional outline colour (-1 for none).
 */
public final class TextStyle {
	private Font font;
	private int color;
	private int outline;

	public TextStyle(Font font, int color, int outline) throws IOException {
		this.font = font;
		this.color = color;
		this.outline = outline;
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}

		g.setFont(font);

		if (outline != -1) {
			g.setColor(outline);

			for (int i = 0; i < 4; i++) {
				// i 0 and 1 shift x by -1 and +1, i 2 and 3 shift y by -1 and +1.
				g.drawString(text, x + (i < 2 ? i * 2 - 1 : 0), y + (i < 2 ? 0 : i * 2 - 5), anchor);
			}
		}

		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public final int getWidth(String text) {
		return text == null ? 0 : font.stringWidth(text);
	}

	public final int getHeight() {
		return font.getHeight();
	}
}
