/*
 * Runs the receive loop for one endpoint on its own thread, in one of two modes fixed by the
 * constructor used. In text mode it drains batches from the text handler and passes each batch to
 * the endpoint until the session closes. In binary mode it inflates the handler's byte stream and
 * splits the output on newline bytes, delivering each line, newline included, as a one-element
 * list. Both modes print a throughput figure every 1000 deliveries.
 */
package com.ibm.coderally.websockets.binary;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.websocket.Session;

/**
 * Processes received messages on its own thread, inflating binary data
 * when a binary handler is used, and passes the resulting strings to the
 * endpoint.
 */
public class WebSocketCompressedReceiverThread extends Thread {
	private final WebSocketCompressedMessageTextHandler textHandler;
	private final WebSocketCompressedMessageHandler binaryHandler;
    private final AbstractWebSocketCompressedEndpoint endpoint;
    private final Session session;

    public WebSocketCompressedReceiverThread(WebSocketCompressedMessageTextHandler handler,
            AbstractWebSocketCompressedEndpoint endpoint, Session session){
        super();
        binaryHandler = null;
    	this.textHandler = handler;
        this.endpoint = endpoint;
        this.session = session;
    }
    
    public WebSocketCompressedReceiverThread(WebSocketCompressedMessageHandler handler,
            AbstractWebSocketCompressedEndpoint endpoint, Session session){
        super();
        this.binaryHandler = handler;
    	textHandler = null;
        this.endpoint = endpoint;
        this.session = session;
    }

    /**
     * Exactly one handler field is non-null, set by the constructor chosen.
     */
    public void run() {
    	if (binaryHandler != null)
    		runBinaryHandler();
    	else
    		runTextHandler();
    }

    private void runTextHandler(){
        long startTimeInNanos = System.nanoTime();
        long messagesReceived = 0;
        long bytesRead = 0;

        while (session.isOpen()){
            List<String> newMessages = textHandler.blockingGetNewMessages();
            if (newMessages.isEmpty())
                continue; // the session closed while waiting

            // Byte counts here feed only the throughput printout.
            for(String str : newMessages)
                bytesRead += str.getBytes().length;

            endpoint.receiveCompressedStrings(newMessages);
            messagesReceived++;

            // messagesReceived counts batches, so this prints once per 1000 calls to the endpoint,
            // not per 1000 strings.
            if (messagesReceived % 1000 == 0){
                long timeElapsed = System.nanoTime() - startTimeInNanos;
                long timeElapsedInSeconds = TimeUnit.SECONDS.convert(timeElapsed,TimeUnit.NANOSECONDS);
                System.out.println("WebSocketCompressReceiver Thread: KBPS received: " + bytesRead / 1024.0f / timeElapsedInSeconds );
            }
        }
    }

    private void runBinaryHandler(){
        long startTimeInNanos = System.nanoTime();
        int messagesReceived = 0; //For measuring the speed.
        // One Inflater spans the whole stream, so all binary messages together form one continuous
        // deflate stream; it is released in the finally block.
        Inflater inf = new Inflater();
        try {
            InputStream dis = new InflaterInputStream(binaryHandler.getMessageInputStream() ,inf);
            int c;
            final int newlinechar = '\n';
            ByteHolder bh = new ByteHolder();

            //This line is effectively blocking.

            byte[] singleByte = new byte[1];
            // Reads one inflated byte at a time until end of stream, or until an exception reaches
            // the catch and ends the thread.
            while (-1 != (c=dis.read())){
                singleByte[0] = (byte) c; //Nasty code to optimize object creation.
                bh.addBytes(singleByte);

                if (c == newlinechar){
                    //Construct our string.
                    String str = new String(bh.extractAndRemove(bh.getContentsSize()), StandardCharsets.UTF_8);

                    List<String> l = new ArrayList<String>();
                    l.add(str);
                    endpoint.receiveCompressedStrings(l);

                    messagesReceived++;

                    if (messagesReceived % 1000 == 0){
                        long timeElapsed = System.nanoTime() - startTimeInNanos;
                        long timeElapsedInSeconds = TimeUnit.SECONDS.convert(timeElapsed,TimeUnit.NANOSECONDS);
                        System.out.println("WebSocketCompressReceiver Thread: KBPS received: " +
                                (binaryHandler.getMessageInputStream().getBytesRead() / 1024.0f / timeElapsedInSeconds) );
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            inf.end();
        }

    }

}
