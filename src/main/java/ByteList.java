// A growable list of bytes: the game's queues of unit ids, script bytes and tile coordinates.
public final class ByteList {
    public byte[] data;
    public int size;

    public ByteList() {
        this(16);
    }

    public ByteList(int capacity) {
        this.data = new byte[capacity < 1 ? 1 : capacity];
    }

    public final void add(int value) {
        if (this.size == this.data.length) {
            byte[] grown = new byte[this.data.length * 2];
            System.arraycopy(this.data, 0, grown, 0, this.size);
            this.data = grown;
        }
        this.data[this.size++] = (byte) value;
    }

    public final byte get(int index) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.data[index];
    }

    public final void set(int index, int value) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        this.data[index] = (byte) value;
    }

    public final void clear() {
        this.size = 0;
    }

    public final boolean contains(byte value) {
        return indexOf(value) >= 0;
    }

    // Removes the first entry equal to value, if there is one.
    public final void remove(byte value) {
        int index = indexOf(value);
        if (index >= 0) {
            remove(index, 1);
        }
    }

    // Removes length entries from start on; later entries move down.
    public final void remove(int start, int length) {
        if (start < 0 || length < 0 || start + length > this.size) {
            throw new ArrayIndexOutOfBoundsException(start);
        }
        System.arraycopy(this.data, start + length, this.data, start, this.size - start - length);
        this.size -= length;
    }

    private int indexOf(byte value) {
        for (int i = 0; i < this.size; i++) {
            if (this.data[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
