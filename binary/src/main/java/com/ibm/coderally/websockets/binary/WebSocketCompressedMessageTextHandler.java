package com.ibm.coderally.websockets.binary;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.MessageHandler;
import javax.websocket.Session;

/*
 * This handler is optimized to receive text.
 */
public class WebSocketCompressedMessageTextHandler implements MessageHandler.Whole<String> {

    private final List<String> recvMessages = new ArrayList<String>();
    private final Object lock = new Object();
    private final Session session;

    public WebSocketCompressedMessageTextHandler(Session session){
        this.session = session;
    }

    @Override
    public void onMessage(String msg){
        synchronized (lock){
            recvMessages.add(msg);
            lock.notifyAll();
        }
    }

    /*
     * Block current thread and wait for the new list.
     */

    public List<String> blockingGetNewMessages(){
        List<String> result = new ArrayList<String>();

        synchronized (lock){
            try {
                while(recvMessages.size() == 0 && session.isOpen()){
                    //Wait for new data or exit if the session is closed.
                    lock.wait(1000); //Won't respond immediately. 
                }

                for(String str : recvMessages)
                    result.add(str);

                recvMessages.clear();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
