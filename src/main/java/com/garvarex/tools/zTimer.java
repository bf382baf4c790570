/*
 * Measures elapsed wall-clock milliseconds: Start stamps a start time, Stop and GetElapsed measure
 * from it, and GetNext measures laps from the last reading. All four methods update last. Before
 * the first Start, every reading returns 0.
 */
package com.garvarex.tools;

import java.util.Date;

public class zTimer
{
    long last;
    Date start, stop;

    public void Start()
    {
        start = new Date();
		last = start.getTime();
    }	

    public long Stop()
    {
        long retval = 0;

        // start is kept, so GetElapsed still counts from the same Start after Stop.
        if(start != null)
        {
         	stop = new Date();
            last = stop.getTime();
        	
            long t0 = start.getTime();		//milliseconds 
            long t1 = stop.getTime();		//milliseconds

            retval = t1 - t0;
        }

        return(retval);	
    }
	
    /**
	 * Get Time Since Timer Started
	 */
    public long GetElapsed()
    {
        long retval = 0;

        if(start != null)
        {
        	Date now = new Date();
		
            long t0 = start.getTime();		//milliseconds 
            long t1 = now.getTime();		//current

            last = t1;
            retval = t1 - t0;
        }
		
        return(retval);	
    }

    public long GetNext()
    {
        long retval = 0;

        if(start != null)
        {
        	Date now = new Date();
		
            long t0 = last;
            long t1 = now.getTime();		//current

            last = t1;
            retval = t1 - t0;
        }
		
        return(retval);	
    }

}
