/*
 * Text-only WebSocket client. Connect opens a session with this object as the annotated endpoint,
 * and the container calls onMessage on its own threads to queue each text frame. Callers send with
 * SendText and read with GetMessage, which blocks, or with GetMessageNonBlocking. session is
 * volatile because onClose and the caller's thread both change it. error is set on any failed
 * connect, close or send and is cleared only by Init.
 */
package com.garvarex.tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class zWebSocketClient {

    Object mutex;
    volatile Session session;
    WebSocketContainer container;
    zQueue<String> queue_recievedmessages;
    int buffersize = 65536;

    boolean running;
    boolean error;

    public zWebSocketClient()
    {
        Init();
    }

    public zWebSocketClient(int buffersize)
    {
        if(buffersize > 0)
            this.buffersize = buffersize;

        Init();
    }

    private void Init()
    {
        mutex = new Object();
        queue_recievedmessages = new zQueue<>();
        session = null;
        container = ContainerProvider.getWebSocketContainer();
        // Sets the largest text message the container accepts by default; a non-positive
        // constructor argument keeps 65536.
        container.setDefaultMaxTextMessageBufferSize(buffersize);
        running = false;

        error = false;
    }

    @OnOpen
    public void onOpen(Session session) {
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) {
        // Only the session this client holds is cleared, so a close event for an older session
        // leaves a newer one in place.
        if(this.session == session)
            this.session = null;
    }

    @OnMessage
    public void onMessage(Session session, String message) {
        queue_recievedmessages.Enqueue(message);
    }

    public boolean Connect(String uri)
    {
        boolean retval = false;

        // Connecting while a session is held does nothing and returns false.
        if(session == null)
        {
            try {
                session = container.connectToServer(this, new URI(uri));
                retval = true;
            }
            catch (DeploymentException | IOException | URISyntaxException e)
            {
                error = true;
            }
        }

        return retval;
    }

    public boolean Close()
    {
        boolean retval = false;
        // onClose may clear session on a container thread, so it is read once
        Session current = session;

        if(current != null)
        {
            try {
                current.close();
                session = null;
                retval = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        // Runs even when no session was open, so any unread messages are dropped.
        queue_recievedmessages.Clear();

        return retval;
    }

    public boolean SendText(String message)
    {
        boolean retval = false;
        // onClose may clear session on a container thread, so it is read once
        Session current = session;

        if(current != null)
        if(current.isOpen())
        {
            try {
                current.getBasicRemote().sendText(message);
                retval = true;
            } catch (IOException | IllegalStateException e) {

                // A failed send drops and closes the session, so IsConnected and the wait loops
                // treat it as gone.
                session = null;
                try {
                    current.close();
                } catch (IOException ignored) {
                }
                error = true;
            }
        }

        return retval;
    }

    public boolean WaitForMessage()
    {
        // Polls in 100 ms waits until a message is queued or the session goes away, and returns
        // true in both cases.
        while(session != null)
        {
            if(!queue_recievedmessages.IsEmpty())
                break;

            queue_recievedmessages.event_notempty.Wait(100);
        }

        return true;
    }

    public boolean WaitForMessage(long timeoutms)
    {
        return queue_recievedmessages.event_notempty.Wait(timeoutms);
    }


    public String GetMessage()
    {
        String retval = null;

        while(retval == null)
        {
            WaitForMessage();
            retval = GetMessageNonBlocking();
            // The check comes after the dequeue, so a message queued before the close is still
            // returned. With the session gone and the queue empty, the result is null.
            if(session == null)
                break;
        }

        return retval;
    }

    public String GetMessageNonBlocking()
    {
        String retval = null;

        if(!queue_recievedmessages.IsEmpty())
        {
            retval = queue_recievedmessages.Dequeue();
        }

        return retval;
    }

    public String SendTextGetMessage(String message)
    {
        String retval = null;

        if(SendText(message))
        {
            // Returns the oldest queued message, which may have arrived before this send; calling
            // Clear first leaves only messages received after it.
            retval = GetMessage();
        }

        return retval;
    }

    public void Clear()
    {
        queue_recievedmessages.Clear();
    }

    public boolean IsConnected()
    {
        boolean retval = false;
        // onClose may clear session on a container thread, so it is read once
        Session current = session;

        // isOpen is checked too, because a session can be closed before onClose clears the field.
        if(current != null)
        if(current.isOpen())
            retval = true;

        return retval;
    }

    public void setRunning(boolean value)
    {
        running = value;
    }

    public boolean isRunning()
    {
        return running;
    }
    public boolean isError() { return error; }

}
