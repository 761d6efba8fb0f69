// A network message's payload: values written big-endian one after another, read back in order.
// Characters take two bytes; strings are a two-byte length and their UTF-8 bytes.
public final class Command {
    public byte[] data;
    public int length;
    public int position;

    public Command() {
        this(32);
    }

    public Command(int capacity) {
        this.data = new byte[capacity < 1 ? 1 : capacity];
    }

    public Command(byte[] bytes, int count) {
        this.data = bytes;
        this.length = count;
    }

    public final void rewind() {
        this.position = 0;
    }

    public final void writeByte(int value) {
        if (this.length == this.data.length) {
            byte[] grown = new byte[this.data.length * 2];
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
        this.data[this.length++] = (byte) value;
    }

    public final void writeChar(char value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >> shift);
        }
    }

    public final void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public final void writeString(String value) {
        try {
            byte[] bytes = value.getBytes("UTF-8");
            writeByte(bytes.length >> 8);
            writeByte(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                writeByte(bytes[i]);
            }
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public final byte readByte() {
        if (this.position >= this.length) {
            throw new RuntimeException("read past the end of a message");
        }
        return this.data[this.position++];
    }

    public final char readChar() {
        return (char) (((readByte() & 0xff) << 8) | (readByte() & 0xff));
    }

    public final int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (readByte() & 0xff);
        }
        return value;
    }

    public final long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }
}
