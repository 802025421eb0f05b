/*
 * Stores a race's frame elements in one random-access file, so they need not stay in memory.
 * createDeferredRenderImpl encodes an element's fields into bytes, appends them at end and returns
 * a handle holding their offset and length. read later decodes those bytes back into a
 * RenderableImpl. The methods that use the file are synchronized because each seek and the read or
 * write after it share the file's single pointer. After close, both calls return null.
 */
package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the frame elements of a race in a file instead of in memory. Each element is appended as
 * one record; its DeferredRenderImpl remembers where. One thread may write while others read.
 */
public class DeferredRenderFactory {
    private static final Logger log = Logger.getLogger("coderally");

    private final RandomAccessFile file;
    private long end;
    private boolean closed;

    public DeferredRenderFactory(File file) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
    }

    /** Null once the factory is closed, or if the element could not be written. */
    public synchronized DeferredRenderImpl createDeferredRenderImpl(RenderableImpl r) {
        if (closed) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fixed part is 40 bytes: two ints, three doubles and two floats. Each string adds
            // a 1-byte flag, and when it is not null also 2 length bytes plus its encoded text.
            // With both strings null a record is 42 bytes, so the first record lies at 0..41 and
            // the next starts at 42.
            out.writeInt(r.getId());
            out.writeDouble(r.getX());
            out.writeDouble(r.getY());
            out.writeDouble(r.getRadians());
            out.writeFloat(r.getOpacity());
            out.writeFloat(r.getScale());
            out.writeInt(r.getDamage());
            writeString(out, r.getUsername());
            writeString(out, r.getImageURL());
            // The record is built in memory first, so a failed encode writes nothing and leaves
            // end unchanged.
            file.seek(end);
            file.write(bytes.toByteArray());
            DeferredRenderImpl handle = new DeferredRenderImpl(end, bytes.size());
            end += bytes.size();
            return handle;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to store a frame element", e);
            return null;
        }
    }

    /** The image is not loaded. Null once the factory is closed, or if the record cannot be read. */
    synchronized RenderableImpl read(long offset, int length) {
        if (closed) {
            return null;
        }
        try {
            byte[] bytes = new byte[length];
            file.seek(offset);
            file.readFully(bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Fields must be read in the same order they were written. The Point arguments are
            // evaluated left to right, so x is read before y.
            int id = in.readInt();
            Point pos = new Point(in.readDouble(), in.readDouble());
            double radians = in.readDouble();
            float opacity = in.readFloat();
            float scale = in.readFloat();
            int damage = in.readInt();
            // The username comes before the image URL, which is read inside the constructor call
            // below.
            String username = readString(in);
            RenderableImpl r = new RenderableImpl(id, pos, radians, readString(in), opacity, scale);
            r.setDamage(damage);
            r.setUsername(username);
            return r;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to read a frame element", e);
            return null;
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() throws IOException {
        closed = true;
        file.close();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The flag byte lets a null string be stored and read back as null.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
