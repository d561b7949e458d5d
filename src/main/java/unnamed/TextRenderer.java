package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts by id, and drawing them.
 *
 * Strings: the resource "/hdr" (src/main/resources/hdr) holds every text, UTF-8, one per line:
 * the id in decimal, one space, then the text up to the end of the line (any further spaces, at
 * the start or the end, belong to the text). Blank lines and lines starting with '#' are skipped;
 * ids may come in any order, and a later line with the same id wins. New texts are added by
 * adding lines. In a text, '|' is a line break (wrapLines starts a new line there). An id with
 * no line gives an empty text. All ids live in this one table, so allocate, prepare and
 * loadChunk (the per-level and menu string blocks) have nothing to load.
 *
 * Fonts: the font art is missing, so all text is drawn with the phone's small system font. A
 * font object is an Integer holding the text colour (0xRRGGBB), taken from the top-left pixel of
 * the font image: white for the main font (entry 2), gold for the highlight font (entry 2 with
 * the palette of entry 3).
 *
 * Anchors are MIDP's (Graphics.LEFT, HCENTER, RIGHT; TOP, VCENTER, BOTTOM, BASELINE); no
 * horizontal bit means LEFT and no vertical bit means TOP. For drawLines the vertical anchor
 * places the block of lines drawn.
 */
final class TextRenderer {
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static final Hashtable strings = new Hashtable();
    private static Graphics graphics;
    private static int color = 0xffffff;

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static void setFont(Object font) {
        color = ((Integer) font).intValue();
    }

    static int getFontHeight() {
        return FONT.getHeight();
    }

    /** The text with this id, in buf when buf is not null, else in a new Prompt. */
    static Prompt getString(int id, Prompt buf) {
        String text = (String) strings.get(new Integer(id));
        if (text == null) {
            text = "";
        }
        if (buf == null) {
            return new Prompt(text);
        }
        buf.count = 0;
        buf.append(text);
        return buf;
    }

    static int stringWidth(Prompt text) {
        return FONT.charsWidth(text.chars, 0, text.count);
    }

    static void drawString(Prompt text, int x, int y, int anchor) {
        drawChars(text, 0, text.count, x, top(y, 1, anchor), anchor);
    }

    /**
     * Splits the text into lines no wider than width, breaking at spaces and at '|' (a word wider
     * than width gets a line of its own). Entry 0 is the line count; line n (from 1) is the text
     * from entry 2n-1 up to entry 2n.
     */
    static short[] wrapLines(Prompt text, int width) {
        char[] c = text.chars;
        int n = text.count;
        short[] lines = new short[2 * n + 1];
        int count = 0;
        int start = 0;
        while (start < n) {
            int end = start;
            int p = start;
            while (true) {
                int q = p == start && c[p] != ' ' ? p : p + 1;
                while (q < n && c[q] != ' ' && c[q] != '|') {
                    q++;
                }
                if (p != start && FONT.charsWidth(c, start, q - start) > width) {
                    break;
                }
                end = p = q;
                if (q == n || c[q] == '|') {
                    break;
                }
            }
            lines[++count * 2 - 1] = (short) start;
            lines[count * 2] = (short) end;
            start = end < n && (c[end] == ' ' || c[end] == '|') ? end + 1 : end;
        }
        lines[0] = (short) count;
        short[] result = new short[2 * count + 1];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /** Draws count lines of a wrapLines table, from line first (1-based), one font height apart. */
    static void drawLines(Prompt text, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = FONT.getHeight();
        y = top(y, count, anchor);
        for (int i = 0; i < count; i++) {
            int line = first + i;
            drawChars(text, lines[2 * line - 1], lines[2 * line] - lines[2 * line - 1], x, y + i * h, anchor);
        }
    }

    static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    static Image decodeImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /** A font drawn in the colour of the image's top-left pixel; the descriptor is not used. */
    static Object createFont(Image image, byte[] descriptor) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return new Integer(pixel[0] & 0xffffff);
    }

    /**
     * Takes the string table (the bytes of "/hdr"), a font image (gives a font, as createFont) or
     * a font (given back as it is).
     */
    static Object register(Object item) {
        if (item instanceof Image) {
            return createFont((Image) item, null);
        }
        if (item instanceof byte[]) {
            loadStrings((byte[]) item);
        }
        return item;
    }

    /** There is one string table, so the saved handle is always 0. */
    static int allocate(int handle) {
        return 0;
    }

    /** Nothing to do: every text is loaded by register. */
    static void prepare(int handle) {
    }

    /** Nothing to do: every text is loaded by register. */
    static void loadChunk(int chunk) {
    }

    private static void loadStrings(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
            int space = line.indexOf(' ');
            if (space > 0 && line.charAt(0) != '#') {
                strings.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
            }
        }
    }

    /** The top of a block of lines placed at y with the anchor's vertical bits. */
    private static int top(int y, int lines, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - lines * FONT.getHeight();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - lines * FONT.getHeight() / 2;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - FONT.getBaselinePosition();
        }
        return y;
    }

    private static void drawChars(Prompt text, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= FONT.charsWidth(text.chars, offset, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= FONT.charsWidth(text.chars, offset, length);
        }
        graphics.setFont(FONT);
        graphics.setColor(color);
        graphics.drawChars(text.chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
