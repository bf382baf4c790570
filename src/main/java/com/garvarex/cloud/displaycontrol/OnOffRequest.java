package com.garvarex.cloud.displaycontrol;

/**
 * Pairs an on/off request value with the time it was made, in milliseconds since the epoch.
 */
public class OnOffRequest
{

	int request;
	long time;
	
	/**
	 * Constructor with the request and its time
	 * 
	 */
	public OnOffRequest(int request, long time)
	{
		this.request = request;
		this.time = time;
	}
	
	/**
	 * Constructor taking only the request, the time is filled in with the current time
	 * 
	 * @param request
	 */
    public OnOffRequest(int request)
    {
    	this.request = request;
    	this.time = System.currentTimeMillis();
    }
    
    /**
     * Returns this same object, not a copy.
     */
    public OnOffRequest getRequest() { return this; }
    
    public int getState() { return request; }
    
    public long getTimestamp() { return this.time; }
    
    /**
     * Replaces the value and stamps it with the current time.
     */
    public void save(int value) 
    { 
    	this.request = value;
		this.time = System.currentTimeMillis();
	}

}
