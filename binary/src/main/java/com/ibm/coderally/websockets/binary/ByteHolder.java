package com.ibm.coderally.websockets.binary;

import java.util.Arrays;

/**
 * A growing first-in first-out byte buffer, used by one thread at a time.
 */
public class ByteHolder {

    private byte[] contents = new byte[256];
    private int size = 0;

    public void addBytes(byte[] b) {
        if (size + b.length > contents.length) {
            contents = Arrays.copyOf(contents, Math.max(contents.length * 2, size + b.length));
        }
        System.arraycopy(b, 0, contents, size, b.length);
        size += b.length;
    }

    public int getContentsSize() {
        return size;
    }

    /** Returns the first n bytes and keeps the rest. */
    public byte[] extractAndRemove(int n) {
        byte[] result = Arrays.copyOf(contents, n);
        System.arraycopy(contents, n, contents, 0, size - n);
        size -= n;
        return result;
    }
}
