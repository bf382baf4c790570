/*
 * Runs a background loop that pushes queued messages to WebSocket clients. Work hands
 * event_trigger and set_sessions to the subscription listener, then waits on the trigger with a
 * 5_000 timeout. After each wait it empties the set of tokens with pending work and resolves each
 * token to its session. It then submits a ThreadWorkProcessor for that session to a work-stealing
 * pool, and the processor fetches the token's messages and sends each as a JSON-RPC notification.
 */
package com.garvarex.cloud.sessions;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.messages.Messages;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.websocket.Session;

import org.json.JSONException;
import org.json.JSONObject;

class ThreadWorkConsumer extends zThread
{
    /**
     * Signalled by the listener; Work also wakes after the timeout when no signal arrives.
     */
    zEvent event_trigger = new zEvent();
    /**
     * Shared with Context.subscriptions through StartMessageListener. Every access must lock on this set.
     */
    Set<String> set_sessions = new HashSet<String>();
    
    
    
    /**
     * Carries one token and its session into the executor; run logs any exception's stack trace as
     * a warning.
     */
    public
    class ThreadWorkProcessor implements Runnable
    {
        private String token;
        private Session session;
    
        public
        ThreadWorkProcessor ( String token, Session session )
        {
            this.token = token;
            this.session = session;
        }
        
        @Override
        public
        void run()
        {
            try { ProcessWorkUnits(token, session); } catch ( Exception e ) { Context.log.warning(String.format("Exception Caught: %s", Arrays.toString(e.getStackTrace()))); };
        }
        
    };
    
    
    /**
     * Fetches messages for the token, sends each one and fetches again while numremaining is above
     * zero. It stops on a null fetch, a null list or a failed send, and always returns true.
     */
    boolean
    ProcessWorkUnits ( String token, Session session )
    {
        boolean retval = true;

        for ( boolean error = false ; error == false ; )
        {
            Messages.FetchResponse fr = Context.messages.Fetch(token,50);
            if ( fr != null && fr.list_messages != null )
            {
                for ( Messages.Message msg : fr.list_messages )
                {
                    if ( error == true ) break;
                    
                    JSONObject wunit = new JSONObject();
                    JSONObject jparams = new JSONObject();
                    try {
                        // No id member is set, so under JSON-RPC 2.0 this is a notification that
                        // expects no reply.
                        wunit.put("method","Message:Push");
                        wunit.put("params",jparams);
                        wunit.put("jsonrpc","2.0");
                        
                        jparams.put("sourcesession",msg.source);
                        jparams.put("time", msg.time);
                        jparams.put("data", msg.data);
                        jparams.put("type", Messages.GetMessageTypeID(msg.type));
                        
                        try 
                        {
                            // Prevent two threads writing to the same stream at once
                            synchronized(session)
                            {
                                // Messages for a closed session are skipped without raising an
                                // error.
                                if ( session.isOpen() )
                                {
                                    session.getBasicRemote().sendText(wunit.toString());
                                }
                            }
                        } 
                        catch (IOException e1) 
                        {
                            // A failed write closes the session and sets error, which ends both
                            // this batch and further fetches.
                            try {
                                session.close();
                            } catch (IOException e2) {
                            }
                            error = true;
                        }
                    } catch (JSONException e) {
                    }
                }
                if ( fr.numremaining > 0 ) continue;
            }
            break;
        }
        
        return retval;
    }
    
    

    @Override
    public
    void Work()
    {
        int count = 4;
        ExecutorService executor = Executors.newWorkStealingPool(count);
        
        try {
            Context.subscriptions.StartMessageListener ( event_trigger, set_sessions );

            while ( ShouldStop() == false )
            {
                // Wait on the trigger
                event_trigger.Wait(5_000);
                
                // Collect the sessions that have pending work
                List<String> list_sessions = new LinkedList<String>();
                // Copying and clearing under one lock means tokens added while workers run land in
                // the emptied set and are handled on the next pass.
                synchronized ( set_sessions )
                {
                    for ( String node : set_sessions ) 
                    {
                        list_sessions.add(node);
                    }
                    
                    set_sessions.clear();
                }
                
                for ( String token : list_sessions )
                {
                    // Get the session from the token
                    Session session = Context.api.GetWebSocketSession(token);
                    // Tokens without a WebSocket session are dropped, having already been cleared
                    // from the set.
                    if ( session == null ) continue;
                    
                    // We have a session, we have work to do, delegate it to a thread to handle it
                    Runnable worker = new ThreadWorkProcessor(token,session);
                    executor.execute(worker);
                }
            }
            
            Context.subscriptions.StopMessageListener();
        } 
        catch (Exception e) 
        {
        }
        
        // shutdown stops new tasks but does not wait for running workers to finish.
        executor.shutdown();
    }

}
