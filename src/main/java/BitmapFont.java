/*
 * Draws text from one strip image of equally sized glyphs, where a character's position in chars
 * picks its column. init must run and the shared static graphics must be set before drawing; with
 * graphics null, drawChars only prints a message.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Order of glyphs in the strip: index i is the column starting at i * charWidth.
     */
    private String chars;
    private int charWidth;
    private int charHeight;
    private int spacing;
    Image fontImage;
    static Graphics graphics;

    public final void init(final String chars, final int charWidth, final int charHeight, final int spacing, final Image image) {
        this.chars = chars;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.spacing = spacing;
        this.fontImage = image;
    }

    public final void drawChars(final char[] text, int x, final int y, final boolean flag) {
        if (BitmapFont.graphics != null) {
            final int clipX = BitmapFont.graphics.getClipX();
            final int clipY = BitmapFont.graphics.getClipY();
            final int clipWidth = BitmapFont.graphics.getClipWidth();
            final int clipHeight = BitmapFont.graphics.getClipHeight();
            for (int j = 0; j < text.length; ++j) {
                BitmapFont.graphics.setClip(x, y, charWidth, charHeight);
                // Clipping to one cell and shifting the strip left by index * charWidth leaves
                // only that glyph visible (anchor 20 is TOP|LEFT); a character missing from chars
                // gives index -1, which puts the strip one cell to the right, so the cell stays
                // blank.
                BitmapFont.graphics.drawImage(fontImage, x - chars.indexOf(text[j]) * charWidth, y, 20);
                // Each character advances the pen by charWidth + spacing, e.g. 8 + 1 = 9 px.
                x += charWidth + spacing;
            }
            // The caller's clip is put back only after every glyph is drawn.
            BitmapFont.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        System.out.println("graphics is null.");
    }

    // The x argument is ignored; text always starts at column 202.
    public final void drawString(final String s, final int x, final int y) {
        drawChars(s.toCharArray(), 202, y, false);
    }
}
