import javax.microedition.lcdui.Font;

/**
 * One of GameBase's fonts: a system font, and the clipping of titles to a width.
 */
public class TextFont {
    public Font font;

    public TextFont(Font font) {
        this.font = font;
    }

    /** The text cut to maxWidth px, ending in ".." when it had to be cut. */
    public String clipText(String text, int maxWidth) {
        if (font.stringWidth(text) <= maxWidth)
            return text;
        int length = text.length();
        // Shortens one character at a time until the text plus ".." fits. It can end as ".."
        // alone, even when that is wider than maxWidth.
        while (length > 0 && font.stringWidth(text.substring(0, length) + "..") > maxWidth)
            length--;
        return text.substring(0, length) + "..";
    }
}
