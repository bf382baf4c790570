/*
 * Gives one caller a set of channel subscriptions carried on a single PUBSUB-pool connection, with
 * one queue per channel. open starts a listener thread and returns once its first subscription is
 * confirmed. Subscribe adds the prefixed channel to set_subscriptions, creates its queue in
 * pipelines and sends the subscribe over the live JedisPubSub. onMessage then fills that queue.
 * After a connection failure the listener resubscribes to the whole current set. close stops the
 * thread, unsubscribes, deregisters from the engine and clears both maps.
 */
package com.garvarex.cloud.subscriptions;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zQueue;
import com.garvarex.tools.zThread;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class zPubSubClient implements AutoCloseable{

	zPubSubEngine engine;
	zPubSubClientInternal mypubsub = new zPubSubClientInternal();
	Jedis jedi = null;
	zSubListener thread_listener = new zSubListener();
	java.util.Set<String> set_subscriptions = new java.util.HashSet<String>();
    java.util.Map<String,zQueue<String>> pipelines = new java.util.HashMap<String,zQueue<String>>();
	
    class zPubSubClientInternal extends JedisPubSub {
    	
    	/**
    	 * This fires on each subscribe confirmation; zSubListener.Start waits on it.
    	 */
    	public zEvent event_subscribed = new zEvent();
    	
	    public void onSubscribe (String channel, int subscribedChannels){
	    	super.onSubscribe(channel, subscribedChannels);
	    	event_subscribed.Trigger();
	    }
		public void onMessage(String channel, String message) {
			super.onMessage(channel, message);
			// Messages for channels no longer in pipelines are dropped.
			synchronized (pipelines){
		    	zQueue<String> q = pipelines.get(channel);
		    	if (q != null) q.Enqueue(message);
			}
		}
		
		public void onPMessage(String pattern, String channel, String message) {
			super.onPMessage(pattern, channel, message);
		}
	};
	
	class zSubListener extends zThread {
		private zPubSubClientInternal mypubsub;
		void Init(zPubSubClientInternal mypubsub){ this.mypubsub = mypubsub; }
		@Override
		public boolean Start(){
			boolean retval = super.Start();
			if (retval){
				mypubsub.event_subscribed.Wait();
			}
			return retval;
		}

		@Override
		public void Work() {
			while (!this.ShouldStop()){
				Jedis jedi = Context.subscriptions.GetResource(Subscriptions.ServerType.PUBSUB);
				try{
					String[] subchans = null;
					synchronized(set_subscriptions){
						int num_channels = set_subscriptions.size()+1;
						subchans = new String[num_channels];
						int count = 0;
						// The leading "" keeps the channel array from being empty, so a
						// confirmation always arrives to release Start. It also keeps the
						// connection subscribed after every named channel is removed.
						subchans[count++] = ""; // list of strings could be empty
						for (String chan : set_subscriptions) {
							subchans[count++] = chan;
						}
					}
					// Blocks until every channel is unsubscribed or the connection fails; the loop
					// then resubscribes with the current set. Without a connection it waits a second.
					if (jedi != null) jedi.subscribe(mypubsub,subchans);
					else zSleep(1000);
				} catch (JedisConnectionException jce) {
				}
				// The connection closes after each subscribe ends, and the next pass borrows a new
				// one.
				if (jedi != null) jedi.close();
			}
		}		
	};
	
	zPubSubClient(zPubSubEngine engine){
		this.engine = engine;
	}
	
	public void open(){
		thread_listener.Init(mypubsub);
		thread_listener.Start();
	}
	
	/**
	 * The thread is asked to stop before unsubscribing, so the ending subscribe call does not loop
	 * into a new subscription. Closing also removes this client from the engine's list.
	 */
	public void close(){	
		if (thread_listener!=null){
    		thread_listener.Stop(false);
    	}
		if(mypubsub != null){
    		mypubsub.unsubscribe();
		}
		engine.RemoveClient(this);
		
		synchronized (set_subscriptions){
			set_subscriptions.clear();
		}
		synchronized (pipelines){
			pipelines.clear();
		}
	}
	
	/**
	 * A null or empty channel returns null, and a repeated channel returns its existing queue. The
	 * queue goes into pipelines before the subscribe is sent, so a message that arrives at once is
	 * not lost. The subscribe travels over the connection held by the listener thread, so open
	 * must have run.
	 */
	public zQueue<String> Subscribe(String channel){
		zQueue<String> retval = null;
		
		if ( (channel != null) && (!channel.isEmpty()) ) {
			String actualchannel = engine.prefix + channel;
			synchronized(set_subscriptions){
				if (set_subscriptions.add(actualchannel)) {
					zQueue<String> queue_values = new zQueue<String>();				
					synchronized (pipelines){
						pipelines.put(actualchannel,queue_values);
					}
					mypubsub.subscribe(actualchannel);
					retval = queue_values;
		    	}else{
    				synchronized (pipelines){
    					retval = pipelines.get(actualchannel);
    				}
		    	}
			}
		}
		return retval;
	}
	
	/**
	 * Locks set_subscriptions and then pipelines, in the same order as Subscribe. Clear drops any
	 * messages not yet read from the removed queue.
	 */
	public boolean Unsubscribe(String channel){
		boolean retval = false;
		
		synchronized(set_subscriptions){
			if ( (channel != null) && (!channel.isEmpty()) ) {
				String actualchannel = engine.prefix + channel;
				retval = set_subscriptions.remove(actualchannel);
				if (retval){
	    			mypubsub.unsubscribe(actualchannel);
    				synchronized (pipelines){
    					zQueue<String> q = pipelines.remove(actualchannel);
    					q.Clear();
    				}
				}
			}
		}
		return retval;
	}
	
	/**
	 * A separate pooled connection is used because a Redis connection in subscribed mode accepts
	 * only subscription commands. The result is false with no connection, an empty channel or a
	 * Redis error.
	 */
	public boolean Publish(String channel, String message){
    	boolean retval = false;
    	try (Jedis jedi = Context.subscriptions.GetResource(Subscriptions.ServerType.PUBSUB)){
			if ( (jedi != null) && (channel != null) && (!channel.isEmpty()) ){
				String actualchannel = engine.prefix + channel;
				jedi.publish(actualchannel,message);
				retval = true;
			}
		} catch (JedisDataException | JedisConnectionException jce){
    	}
    	return retval;
	}
}
