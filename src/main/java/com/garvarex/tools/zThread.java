package com.garvarex.tools;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for one background worker. A subclass overrides Work and polls ShouldStop, and only one
 * worker thread is held at a time.
 */
public class zThread {

    Object mutex = new Object();
    Thread thread = null;
    volatile boolean running = false;
    volatile boolean reqstop = false;
    // Workers asked to stop, kept until their Work returns, so a later Start does not release them
    final Set<Thread> stopping = new HashSet<Thread>();

    public boolean IsRunning()
    {
        return running;
    }
	
    /**
     * Starts the Work Loop in the Base Class
     */
    public boolean Start()
    {	
	boolean retval = false;
		
	synchronized (mutex) {
	    // While a thread is held, Start returns false. It can succeed again only after Stop or
	    // Join clears the reference.
	    if(thread == null)
	    {
                reqstop = false;
                // Set before the thread starts, so IsRunning is true as soon as Start returns.
                // Work_Wrapper clears it once Work returns.
                running = true;
                thread = new Thread(new WorkerThread());
                if(thread != null)
                {
                    thread.start();
                    retval = true;
                }
	    }
	}
	
	return retval;
    }
	
    /**
     * Stops the Worker Loop in the Base Class
     */
    public boolean Stop()
    {
        return Stop(true);
    }
	
    /**
     * With block false this only signals the worker. The reference is still cleared, so Start can
     * launch a new worker while the old one is finishing.
     */
    public boolean Stop(boolean block)
    {
        boolean retval = false;
		
        synchronized (mutex) {
            if(thread != null)
            {
                // ShouldStop polls this flag. The interrupt below also wakes Work from a sleep or
                // wait, and zSleep then returns false.
                reqstop = true;
                stopping.add(thread);
                thread.interrupt();
            }
        }
		
        // A worker stopping itself does not wait for its own end
        Thread worker = thread;
        if (block) {
            if (worker != null && worker != Thread.currentThread()) {
            try {
                    worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return retval;
            }
            }
        }
		
        synchronized (mutex) {
            thread = null;
            retval = true;
        }
		
        return retval;
    }
	
    public boolean Join()
    {
        boolean retval = false;
	
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return retval;
            }
        }
		
	synchronized (mutex) {
	    thread = null;
            retval = true;
        }
		
        return retval;
    }
	
    /**
     * Worker Loop in the Base Class
     */
    protected class WorkerThread implements Runnable
    {
	@Override
	public void run() {
            Work_Wrapper();
	}
    }

    void Work_Wrapper() {
        Work();
        running = false;
        // A worker that ended by itself can be started again
        synchronized (mutex) {
            if (thread == Thread.currentThread()) thread = null;
            stopping.remove(Thread.currentThread());
        }
    }

    public void Work()
    {
	//Derived Class will Put Work Code Here
    }
	
    /**
     * Used in Work to determine if you should stop your Processing Loop/Work.
     */
    public boolean ShouldStop()
    {
        boolean retval = false;
        synchronized (mutex) {
            retval = reqstop || stopping.contains(Thread.currentThread());
        }
        return retval;
    }
	
    /**
     * Thread.sleep rejects negative times, so they become 0. Returns false if interrupted, for
     * example by Stop.
     */
    public static boolean zSleep(long ms)
    {
        boolean retval = true;
        if(ms < 0)
        {
            ms = 0;
        }

        try {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            retval = false;
        }

        return retval;
    }
	
}
