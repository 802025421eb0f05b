/*
 * Sets up one endpoint's send and receive paths on an open WebSocket Session, using binary deflate
 * framing or plain text as init is told, with an environment switch that can force text. init
 * stores the session, builds the deflater stream for outgoing data, registers a message handler
 * and starts a receiver thread that hands decoded strings to receiveCompressedStrings. init must
 * run before getDeflaterStream or writeCompressedData, which check _session to detect that.
 */
package com.ibm.coderally.websockets.binary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.websocket.Session;

/**
 * Base endpoint that keeps the WebSocket Session and sends and receives
 * strings, deflate-compressed unless compression is disabled.
 */
public abstract class AbstractWebSocketCompressedEndpoint {
    /**
     * Read once when the class loads; true only when the variable equals "true" ignoring case, and
     * any failure reading it leaves compression on.
     */
    private static final boolean DISABLE_COMPRESSION;
    
    protected Session _session = null; 

    private WSDeflaterStream _deflaterStream;

    static {
        boolean result;
        try {
            String val = System.getenv("CODERALLY_DISABLE_WEBSOCKET_COMPRESSION");
            result = (null != val) && val.equalsIgnoreCase("true");
            if(result){
                System.out.println("* Deflate compression on agent WebSockets has been disabled by 'CODERALLY_DISABLE_WEBSOCKET_COMPRESSION' environment variable.");
            }
        } catch (Throwable t){
            t.printStackTrace();
            result = false;
        }
        DISABLE_COMPRESSION = result;
    }

    /**
     * When compression is forced off, the text handler path is taken even if the caller asked for
     * compression, so incoming data is then read as text frames.
     */
    protected void init(Session session, boolean compressStrings){
        if (DISABLE_COMPRESSION)
            compressStrings = false;
        
        _session = session;
        _deflaterStream = new WSDeflaterStream(this, session, compressStrings);

        if (compressStrings){
            WebSocketCompressedMessageHandler binaryHandler = 
                    new WebSocketCompressedMessageHandler (this);
            try {
				_session.addMessageHandler(binaryHandler );
			} catch (RuntimeException e) {
				System.err.println("An exception occured while adding the message handler. Your endpoint likely has an @OnMessage that collides with our binary message handler.");
				throw e;
			}

            WebSocketCompressedReceiverThread wsReceiverThread = 
                    new WebSocketCompressedReceiverThread(binaryHandler,this,session);

            wsReceiverThread.start();


        }
        else {        

            WebSocketCompressedMessageTextHandler textHandler = 
                    new WebSocketCompressedMessageTextHandler (session);
            _session.addMessageHandler(textHandler );


            WebSocketCompressedReceiverThread wsReceiverThread = 
                    new WebSocketCompressedReceiverThread(textHandler,this,session);

            wsReceiverThread.start();
        }

        // Checked only after the handler is registered and the receiver thread started.
        if (!session.isOpen()){
            throw new RuntimeException("Session should be open at this point.");
        }
    }

    protected WSDeflaterStream getDeflaterStream(){
        if (_session == null){
            throw new RuntimeException("init(...) method not called by onOpen.");
        }

        return _deflaterStream;
    }

    protected void writeCompressedData(byte[] b, int off, int len) throws IOException {

        if (_session == null){
            throw new RuntimeException("init(...) method not called by onOpen.");
        }

        // Sends the slice as one binary frame on the blocking remote; wrap shares b rather than
        // copying it.
        _session.getBasicRemote().sendBinary(ByteBuffer.wrap(b,off,len));
    }

    protected abstract void receiveCompressedStrings(List<String> messages);

}
