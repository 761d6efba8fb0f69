// A network message's payload: values written big-endian one after another, read back in order.
// Characters take two bytes; strings are a two-byte length and their UTF-8 bytes.
public final class Command {
    /**
     * Bytes written so far; every write appends at the end, whatever position holds.
     */
    public ByteList bytes;
    /**
     * Read cursor into bytes: reads advance it and writes leave it alone, so a command that was
     * just written needs rewind before it is read back.
     */
    public int position;

    public Command() {
        this(32);
    }

    public Command(int capacity) {
        this.bytes = new ByteList(capacity);
    }

    public final void rewind() {
        this.position = 0;
    }

    public final void writeByte(int value) {
        this.bytes.add(value);
    }

    public final void writeChar(char value) {
        // High byte first; add keeps only the low eight bits of each value, so 'A' (0x0041) goes
        // out as 00 41.
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeInt(int value) {
        // Shifts of 24, 16, 8 and 0 put the most significant byte first: 0x01020304 goes out as 01
        // 02 03 04.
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

    // Reading past the end throws.
    public final byte readByte() {
        return this.bytes.get(this.position++);
    }

    public final char readChar() {
        // Masking with 0xff undoes the sign extension of readByte; Java evaluates operands left to
        // right, so the first byte read is the high one.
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
        // The low half is masked to an unsigned long; otherwise a negative low int such as
        // 0x80000000 would fill the high 32 bits with ones.
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }
}
