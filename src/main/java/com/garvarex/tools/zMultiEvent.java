/*
 * Combines several zEvent objects into one. Each added event gets an action, registered under this
 * instance's unique key, that enqueues a node naming that event. The queue's not-empty and empty
 * events are hooked to this object's Trigger and Reset, so its state follows whether any recorded
 * firings are waiting. Callers drain the pending firings with GetTriggeredEvents or
 * GetTriggeredIds, and Delete detaches the action from every added event. A mutex guards the list
 * of added events and the drain loops.
 */
package com.garvarex.tools;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class zMultiEvent extends zEvent
{
    /**
     * Guards list_events and makes each drain of the queue one step with respect to other drains,
     * ClearEvents and Reset.
     */
    Object                          mutex;
    /**
     * Key under which this object's action is added on each watched event; the random UUID keeps
     * the keys of two multi-events watching the same event distinct.
     */
    String                          id_instance;
    zQueue<zEventInternal>          queue;      // Only include events in the queue that are triggered.
    /**
     * Holds every added event, fired or not; RemoveEvent and Delete search it to find which event
     * to detach.
     */
    List<zEventInternal>            list_events;

    class zEventInternal
    {
        public String   id;
        public zEvent   event;
    };
    
    public zMultiEvent()
    {
        super();

        autoreset = false;

        mutex = new Object();
        queue = new zQueue<zEventInternal>();
        list_events = new LinkedList<zEventInternal>();
        id_instance = String.format("zMultiEvent - %s", UUID.randomUUID().toString());

        // Hooks the queue's not-empty event to Trigger and its empty event to Reset, so this
        // object mirrors whether firings are waiting.
        queue.event_notempty.Add("notemtpy", new Action(){
            @Override
            public void Work()
            {
                Trigger();
            }
            
        });

        queue.event_empty.Add("emtpy", new Action(){
            @Override
            public void Work()
            {
                Reset();
            }
            
        });
    }

    public void AddEvent(String id, zEvent event) 
    {
        zEvent.Action myaction;
        final zEventInternal node = new zEventInternal();
        node.id = id;
        node.event = event;
        // The action captures this one node, so each firing enqueues the same node again; an event
        // fired twice before a drain appears twice in the drained list.
        myaction = new zEvent.Action() {
            @Override
            public void Work() 
            {
                queue.Enqueue(node);
            }
        };

        synchronized(mutex)
        {
            event.Add(id_instance, myaction);
            list_events.add(node);
        }
    }

    public void RemoveEvent(zEvent event)
    {
        zEventInternal foundnode;
        
        synchronized(mutex)
        {
            foundnode = null;
            // Stops at the first node whose event is the same object; later nodes for that event
            // stay in the list.
            for(zEventInternal node : list_events)
            {
                if(node.event == event)
                {
                    foundnode = node;
                    break;
                }
            }

            if(foundnode != null)
            {
                foundnode.event.Remove(id_instance);
                list_events.remove(foundnode);
            }
        }
    }

    public void RemoveEvent(String id)
    {
        zEventInternal foundnode;

        synchronized(mutex)
        {
            foundnode = null;
            for(zEventInternal node : list_events)
            {
                // Compares with id.equals, so a null id throws NullPointerException; only the
                // first node with that id is removed.
                if(id.equals(node.id))
                {
                    foundnode = node;
                    break;
                }
            }

            if(foundnode != null)
            {
                foundnode.event.Remove(id_instance);
                list_events.remove(foundnode);
            }
        }
    }

    public List<zEvent> GetTriggeredEvents()
    {
        zEventInternal  node;
        List<zEvent>    list;
        
        list = new LinkedList<zEvent>();
     
        synchronized(mutex)
        {
            // Enqueue does not take this mutex, so firings that arrive during the loop are drained
            // too; emptying the queue reaches the empty event, which the constructor hooked to
            // Reset.
            while(queue.IsEmpty() == false)
            {
                node = queue.Dequeue();
                list.add(node.event);
            }
        }

        return list;
    }

    public List<String> GetTriggeredIds()
    {
        zEventInternal  node;
        List<String>    list;
        
        list = new LinkedList<String>();
     
        synchronized(mutex)
        {
            while(queue.IsEmpty() == false)
            {
                node = queue.Dequeue();
                list.add(node.id);
            }
        }

        return list;
    }

    /**
     * Drops pending firings without reporting them; the added events stay attached.
     */
    public void ClearEvents()
    {
        synchronized(mutex)
        {
            queue.Clear();
        }
    }

    public boolean Reset()
    {
        boolean retval;

        retval = false;

        synchronized(mutex)
        {
            // Clearing the queue first means a reset also discards firings that were never read.
            queue.Clear();
            retval = super.Reset();
        }

        return retval;
    }

    public void Delete() 
    {
        zEventInternal node;

        synchronized(mutex)
        {
            // Detaches every added event and empties the list; nodes already queued stay until
            // drained or cleared.
            while(list_events.isEmpty() == false)
            {
                node = list_events.remove(0);
                node.event.Remove(id_instance);
            }
        }
    }
}
