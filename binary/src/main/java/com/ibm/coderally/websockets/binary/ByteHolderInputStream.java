/*
 * Every method locks the stream itself. addBytes stores a copy of the given slice and calls
 * notifyAll, which wakes a reader waiting in read. A read returns whatever is queued, up to len,
 * without waiting for all len bytes, and adds that count to bytesRead.
 */
package com.ibm.coderally.websockets.binary;

import java.io.InputStream;

/**
 * An input stream fed by the websocket container thread with the received binary frames. Reads
 * block until at least one byte is there.
 */
public class ByteHolderInputStream extends InputStream {

    private final ByteHolder holder = new ByteHolder();
    private long bytesRead = 0;

    public synchronized void addBytes(byte[] b, int off, int len) {
        // ByteHolder.addBytes takes a whole array, so only the off..off+len slice is copied out
        // first.
        byte[] copy = new byte[len];
        System.arraycopy(b, off, copy, 0, len);
        holder.addBytes(copy);
        notifyAll();
    }

    @Override
    public synchronized int read() {
        byte[] one = new byte[1];
        // Masking turns byte 0xFF into 255 rather than -1, which would mean end of stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        try {
            while (holder.getContentsSize() == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the read reports end of stream.
            Thread.currentThread().interrupt();
            return -1;
        }
        // With 10 bytes queued and len 4, four are returned and six stay queued.
        int n = Math.min(len, holder.getContentsSize());
        System.arraycopy(holder.extractAndRemove(n), 0, b, off, n);
        bytesRead += n;
        return n;
    }

    @Override
    public synchronized int available() {
        return holder.getContentsSize();
    }

    public synchronized long getBytesRead() {
        return bytesRead;
    }
}
