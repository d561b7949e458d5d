package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The game's numbered data entries. Entry N is the text resource /data/N.txt: numbers separated by
 * white space, '#' starting a comment to the end of the line. A number is decimal or 0x-hex and
 * stands for one byte, or with the suffix s for a big-endian 16-bit value, i for a big-endian
 * 32-bit value and l for a little-endian 32-bit value.
 * An Archive object reads one entry as a stream.
 */
final class Archive {
    private final byte[] data;
    private int position;

    Archive(int id) {
        data = loadBytes(id);
    }

    static byte[] loadBytes(int id) {
        byte[] text = Resources.get("/data/" + id + ".txt");
        if (text == null) {
            throw new RuntimeException("no archive entry " + id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length) {
            char c = (char) text[i];
            if (c == '#') {
                while (i < text.length && text[i] != '\n') {
                    i++;
                }
            } else if (c <= ' ') {
                i++;
            } else {
                int start = i;
                while (i < text.length && text[i] > ' ' && text[i] != '#') {
                    i++;
                }
                String token = new String(text, start, i - start);
                char width = token.charAt(token.length() - 1);
                boolean hex = token.indexOf('x') >= 0;
                if (width == 's' || width == 'i' || width == 'l') {
                    token = token.substring(0, token.length() - 1);
                } else {
                    width = 'b';
                }
                boolean negative = token.startsWith("-");
                String digits = token.substring((negative ? 1 : 0) + (hex ? 2 : 0));
                int value = (int) Long.parseLong(digits, hex ? 16 : 10);
                if (negative) {
                    value = -value;
                }
                if (width == 'l') {
                    out.write(value);
                    out.write(value >> 8);
                    out.write(value >> 16);
                    out.write(value >> 24);
                } else {
                    int bytes = width == 'i' ? 4 : width == 's' ? 2 : 1;
                    for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
                        out.write(value >> shift);
                    }
                }
            }
        }
        return out.toByteArray();
    }

    int read() {
        return position < data.length ? data[position++] & 0xff : -1;
    }

    short readShort() {
        return (short) (read() << 8 | read());
    }

    int readInt() {
        return readShort() << 16 | readShort() & 0xffff;
    }

    int available() {
        return data.length - position;
    }

    int length() {
        return data.length;
    }

    void close() {
        position = data.length;
    }
}
