package unnamed;

/**
 * An in-memory buffer that the save game and the room cache are written into and read back from,
 * big-endian. A write past the end of the buffer throws.
 */
final class DataStream {
    byte[] buffer;
    int length;
    private int position;

    void setBuffer(byte[] data) {
        buffer = data;
        length = 0;
        position = 0;
    }

    void writeByte(byte value) {
        buffer[length++] = value;
    }

    void writeShort(short value) {
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    void writeInt(int value) {
        writeShort((short) (value >> 16));
        writeShort((short) value);
    }

    void writeBytes(byte[] src, int len) {
        for (int i = 0; i < len; i++) {
            writeByte(src[i]);
        }
    }

    byte readByte() {
        return buffer[position++];
    }

    short readShort() {
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    int readInt() {
        return readShort() << 16 | readShort() & 0xffff;
    }

    byte[] readBytes(int len, byte[] dest) {
        for (int i = 0; i < len; i++) {
            dest[i] = readByte();
        }
        return dest;
    }

    void reset() {
        buffer = null;
        length = 0;
        position = 0;
    }
}
