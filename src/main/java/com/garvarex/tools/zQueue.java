/*
 * A thread-safe FIFO queue that reports its state through four zEvent objects. The enqueued and
 * dequeued events fire on every add and remove, while not-empty and empty switch only when the
 * size moves between zero and one, and on Clear. Other classes attach actions to these events or
 * block on them: zMultiEvent follows the transitions, and zProcess hooks per-line processing to
 * the enqueued event. One mutex guards the list, and the events fire while it is held.
 */
package com.garvarex.tools;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class zQueue<T>
{
    public enum    EventType
    {
        EMPTY,
        NOTEMPTY,
        ENQUEUED,
        DEQUEUED
    }
    
    Object mutex;
    LinkedList<T> q;
    zEvent event_empty;
    zEvent event_notempty;
    zEvent event_enqueued;
    zEvent event_dequeued;

    public zQueue()
    {
        mutex = new Object();
        q = new LinkedList<T>();
        event_empty = new zEvent(false); 
        event_notempty = new zEvent(false); 
        event_enqueued = new zEvent(true);
        event_dequeued = new zEvent(true); 
    }

    protected void ProcessEvents()
    {
        synchronized(mutex)
        {
        }
    }
    
    public void Enqueue(T node)
    {
        synchronized(mutex)
        {
            q.addLast(node);
            event_enqueued.Trigger();
            // A size of 1 after adding means the queue was empty before, so not-empty and empty
            // flip only on that transition.
            if(q.size() == 1)
            {
                event_notempty.Trigger();
                event_empty.Reset();
            }
        }
    }
    
    /**
     * Returns null on an empty queue instead of throwing, so a stored null cannot be told apart
     * from emptiness.
     */
    public T Dequeue()
    {
        T node;
        
        node = null;
        
        synchronized(mutex)
        {
            try 
            {
                node = q.removeFirst();
                event_dequeued.Trigger();
                if(q.size() == 0)
                {
                    event_notempty.Reset();
                    event_empty.Trigger();
                }
            }
            catch(NoSuchElementException e)
            {
            }
        }
        
        return node;
    }
    
    public void Clear()
    {
        synchronized(mutex)
        {
            // Fires the empty event even when the queue was already empty.
            q.clear();
            event_notempty.Reset();
            event_empty.Trigger();
        }
    }
    
    public boolean IsEmpty()
    {
        boolean retval;
        
        retval = true;
        
        synchronized(mutex)
        {
            retval = q.isEmpty();
        }
        
        return retval;
    }
    
    /**
     * A null type matches no branch, so AddAction and RemoveAction then return false.
     */
    protected zEvent GetEvent(EventType type)
    {
        zEvent event;
        
        event = null;
        
        if(type == EventType.EMPTY)
        {
            event = event_empty;
        }
        else
        if(type == EventType.NOTEMPTY)
        {
            event = event_notempty;
        }
        else
        if(type == EventType.ENQUEUED)
        {
            event = event_enqueued;
        }
        else
        if(type == EventType.DEQUEUED)
        {
            event = event_dequeued;
        }
        
        return event;
    }
    
    public boolean AddAction(EventType type, String id, zEvent.Action action)
    {
        boolean  retval;
        zEvent   event;
        
        retval = false;
        
        event = GetEvent(type);
        if(event != null)
        {
            retval = event.Add(id, action);
        }
        
        // Adding an action to EMPTY or NOTEMPTY while that state already holds fires the event at
        // once, so a late subscriber does not wait for the next transition; the check runs outside
        // the mutex.
        if((type == EventType.EMPTY) && (IsEmpty() == true))
        {
            event_empty.Trigger();
        }
        
        if((type == EventType.NOTEMPTY) && (IsEmpty() == false))
        {
            event_notempty.Trigger();
        }
        
        return retval;        
    }
            
    public boolean RemoveAction(EventType type, String id)
    {
        boolean  retval;
        zEvent   event;
        
        retval = false;
        
        event = GetEvent(type);
        if(event != null)
        {
            retval = event.Remove(id);
        }
        
        return retval;
    }
    
    public Object GetMutex()
    {
        return mutex;
    }
    
    public int GetSize()
    {
        int retval;
        
        retval = 0;
        
        synchronized(mutex)
        {
            retval = q.size();
        }
        
        return retval;
    }
    
    public void WaitForNotEmpty()
    {
        event_notempty.Wait();
    }
    
    public void WaitForNotEmpty(long timeoutms)
    {
        event_notempty.Wait(timeoutms);
    }
    
    public void WaitForEmpty()
    {
        event_empty.Wait();
    }
    
    public void WaitForEmpty(long timeoutms)
    {
        event_empty.Wait(timeoutms);
    }
    
    /**
     * The iterator walks the live list after the lock is released; holding GetMutex while
     * iterating keeps Enqueue, Dequeue and Clear out.
     */
    public Iterator<T> iterator()
    {
        Iterator<T> iterator;
        
        iterator = null;
        
        synchronized(mutex)
        {
            iterator = q.iterator();
        }
        
        return iterator;
    }
}
