package com.ibm.coderally.websockets.binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.websocket.Session;

/**
 * Sends strings to the peer of an endpoint. Compressed, all strings of a session go through one
 * deflate stream, each ended by a newline and flushed, so the peer's single inflater reads them
 * one after the other; otherwise each string is one text frame.
 */
public class WSDeflaterStream {

    private final AbstractWebSocketCompressedEndpoint endpoint;
    private final Session session;
    private final boolean compressStrings;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DeflaterOutputStream deflater;

    public WSDeflaterStream(AbstractWebSocketCompressedEndpoint endpoint, Session session, boolean compressStrings) {
        this.endpoint = endpoint;
        this.session = session;
        this.compressStrings = compressStrings;
        deflater = new DeflaterOutputStream(buffer, new Deflater(), true);
    }

    /** Sends one string; it must not hold a newline. */
    public synchronized void writeString(String str) throws IOException {
        if (!compressStrings) {
            session.getBasicRemote().sendText(str);
            return;
        }
        deflater.write((str + "\n").getBytes(StandardCharsets.UTF_8));
        deflater.flush();
        byte[] b = buffer.toByteArray();
        buffer.reset();
        endpoint.writeCompressedData(b, 0, b.length);
    }
}
