/*
 * Checks resource 999 against Archive's byte and number reads, DataStream's write-then-read round
 * trip and its overflow, and TextRenderer.wrapLines at a width that just fits "ab cd".
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The archive token format, the DataStream round trip, and text wrapping. */
public class DataTest {
    @Test
    public void archiveTokens() {
        assertArrayEquals(new byte[] {1, -1, -1, 0x7f, -1, -2, 0x12, 0x34, 1, 2, 3, 4, 4, 3, 2, 1}, Archive.loadBytes(999));
        Archive a = new Archive(999);
        assertEquals(1, a.read());
        assertEquals(255, a.read());
        // read() gives bytes as 0 to 255, while readShort gives a signed value.
        assertEquals(-129, a.readShort());
        assertEquals(-2, a.readShort());
        assertEquals(0x12340102, a.readInt());
        // 10 of the 16 bytes have been read (1 + 1 + 2 + 2 + 4), so 6 remain.
        assertEquals(6, a.available());
        a.close();
        // Once closed, read() gives -1.
        assertEquals(-1, a.read());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void dataStreamRoundTripAndOverflow() {
        DataStream out = new DataStream();
        byte[] buffer = new byte[12];
        out.setBuffer(buffer);
        out.writeByte((byte) -128);
        out.writeShort((short) -2);
        out.writeInt(0x8000abcd);
        // Only the first 2 of the 3 bytes are written, so the total is 1 + 2 + 4 + 2 = 9.
        out.writeBytes(new byte[] {5, -5, 9}, 2);
        assertEquals(9, out.length);
        DataStream in = new DataStream();
        in.setBuffer(buffer);
        assertEquals(-128, in.readByte());
        assertEquals(-2, in.readShort());
        assertEquals(0x8000abcd, in.readInt());
        assertArrayEquals(new byte[] {5, -5}, in.readBytes(2, new byte[2]));
        // At offset 9, a 4-byte int needs 13 bytes of the 12-byte buffer, which throws the
        // expected exception.
        out.writeInt(7);
    }

    /** Breaks at spaces and '|', a too-long word alone; a line may start with a space ("|| ij", "cd  ef"). */
    @Test(timeout = 3000)
    public void wrapLines() {
        Phone.boot(null, null);
        Prompt text = new Prompt("ab cd  ef|gh|| ij abcdefghijklmnopqrstuvwxyz");
        // The width fits "ab cd" exactly, so the first line holds both words.
        int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("ab cd");
        short[] lines = TextRenderer.wrapLines(text, width);
        StringBuffer shown = new StringBuffer();
        for (int i = 1; i <= lines[0]; i++) {
            // trim drops the spaces a line may start with.
            shown.append(new String(text.chars, lines[2 * i - 1], lines[2 * i] - lines[2 * i - 1]).trim()).append('/');
        }
        assertEquals("ab cd/ef/gh//ij/abcdefghijklmnopqrstuvwxyz/", shown.toString());
    }
}
