package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The "More Games" screen (main-menu entry 120, screen 19).
 * It shows the games listed in the /moregames
 * resource, one game per page, and opens no link.
 * The list is text, one game per line: fields separated by '|', the title first, then the lines of
 * its description. Blank lines and lines starting with '#' are skipped.
 * Up or left shows the previous page; down, right or select shows the next one, and stepping past
 * the last page ends the screen (isOpen() turns false and GameMain returns to the main menu). The
 * back key is left to GameMain, which returns to the main menu on it.
 */
final class MoreGamesScreen {
    private Prompt[][] pages = new Prompt[0][];
    private Object[] fonts;
    private Prompt heading;
    private int page;

    MoreGamesScreen() {
    }

    void load(Object data) {
        if (data == null) {
            return;
        }
        byte[] bytes = (byte[]) data;
        Vector list = new Vector();
        int start = 0;
        for (int i = 0; i <= bytes.length; i++) {
            if (i == bytes.length || bytes[i] == '\n') {
                String line = new String(bytes, start, i - start).trim();
                start = i + 1;
                if (line.length() > 0 && line.charAt(0) != '#') {
                    list.addElement(split(line));
                }
            }
        }
        pages = new Prompt[list.size()][];
        list.copyInto(pages);
    }

    private static Prompt[] split(String line) {
        Vector fields = new Vector();
        int from = 0;
        int bar;
        while ((bar = line.indexOf('|', from)) >= 0) {
            fields.addElement(new Prompt(line.substring(from, bar).trim()));
            from = bar + 1;
        }
        fields.addElement(new Prompt(line.substring(from).trim()));
        Prompt[] result = new Prompt[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** fonts[0] heading, fonts[1] description, fonts[2] game title, fonts[3] page number. */
    void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /** The main menu shows its More Games entry only when there is a game to list. */
    boolean isAvailable() {
        return pages.length > 0;
    }

    /** Starts on the first page; where the screen is opened from ("mnu") does not matter here. */
    void open(String from) {
        page = 0;
    }

    boolean isOpen() {
        return page < pages.length;
    }

    /** One tick of input. */
    void update() {
        if (GameMain.hasPressedFlag(513 | 2052)) {
            if (page > 0) {
                page--;
            }
        } else if (GameMain.hasPressedFlag(32770 | 8200 | 4144)) {
            page++;
        }
        // GameMain runs the options input after this on screen 19, so the keys are used up here;
        // only a released back key is left for GameMain, which leaves the screen on it.
        if (!GameMain.hasReleasedFlag(8912960)) {
            GameMain.resetInput(0);
        }
    }

    void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        if (!isOpen()) {
            return;
        }
        TextRenderer.setFont(fonts[0]);
        if (heading == null) {
            // Text 120 is the main menu's "More Games" entry.
            heading = TextRenderer.getString(120, null);
        }
        TextRenderer.drawString(heading, 64, 4, 1);
        int y = 8 + TextRenderer.getFontHeight();
        g.setColor(0x808080);
        g.drawLine(8, y, 119, y);
        y += 8;
        Prompt[] entry = pages[page];
        TextRenderer.setFont(fonts[2]);
        TextRenderer.drawString(entry[0], 64, y, 1);
        y += TextRenderer.getFontHeight() + 6;
        TextRenderer.setFont(fonts[1]);
        for (int i = 1; i < entry.length; i++) {
            TextRenderer.drawString(entry[i], 64, y, 1);
            y += TextRenderer.getFontHeight() + 2;
        }
        TextRenderer.setFont(fonts[3]);
        TextRenderer.drawString(new Prompt((page + 1) + "/" + pages.length), 64, 124 - TextRenderer.getFontHeight(), 1);
    }
}
