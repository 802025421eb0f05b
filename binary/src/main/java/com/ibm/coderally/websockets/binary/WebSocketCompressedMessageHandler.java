/*
 * Appends the bytes of each whole binary WebSocket message, in arrival order, to one input stream
 * that the receiver thread reads and inflates.
 */
package com.ibm.coderally.websockets.binary;

import javax.websocket.MessageHandler;

public class WebSocketCompressedMessageHandler implements MessageHandler.Whole<byte[]> {

    AbstractWebSocketCompressedEndpoint _receiver;

    private final ByteHolderInputStream is;


    public WebSocketCompressedMessageHandler(AbstractWebSocketCompressedEndpoint receiver){
        _receiver = receiver;
        is = new ByteHolderInputStream();
    } 

    @Override
    public void onMessage(byte[] b) {	
        is.addBytes(b,0,b.length);
    }

    protected ByteHolderInputStream getMessageInputStream(){
        return is;
    }

}
