/*
 * Holds two Jedis connection pools, one for the global Redis server and one for pub/sub, which
 * Init builds from server properties and Destroy tears down. Init must run before any GetResource,
 * because the pools stay null until then. Callers borrow connections through GetResource, which
 * retries on connection errors, and return them with ReturnResource or try-with-resources. Publish
 * sends on a "global:messagesdb:" channel. StartMessageListener runs a thread that
 * pattern-subscribes to that prefix and hands each message to a shared set and event.
 */
package com.garvarex.cloud.subscriptions;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zThread;

import java.util.logging.Level;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class Subscriptions {

	public enum ServerType { GLOBAL, GLOBALREAD, LOCAL, PUBSUB, PUBSUBREAD }
	
	/**
	 * The value -1 means the size has not been read yet. The first Connect loads it from the
	 * dictionary, and both pools then use the same size.
	 */
	int maxpoolsize = -1;
	
	JedisPool pool_global = null;
	JedisPoolConfig pool_global_config;
	String server_global_addressport;
	String server_global;
	int server_global_port;
	
	JedisPool pool_pubsub = null;
	JedisPoolConfig pool_pubsub_config;
	String server_pubsub_addressport;
	String server_pubsub;
	int server_pubsub_port;
	
	public Subscriptions(){
	}
	
	public void Init(){
		
		server_global_addressport = Context.serverproperties.properties.optString("globalredisserver");
		Connect(ServerType.GLOBAL,server_global_addressport);
		
		server_pubsub_addressport = Context.serverproperties.properties.optString("localredisserver");
		// With no local (pubsub) server configured, the PUBSUB pool gets its own connections to the global
		// server.
		if (server_pubsub_addressport.isEmpty()) server_pubsub_addressport = server_global_addressport;
		Connect(ServerType.PUBSUB,server_pubsub_addressport);
	}
	
	public void Destroy() {
		Close();
	}

	/**
	 * "host:port" is split at the colon, and a bare "host" gets the Redis default port (6379). The
	 * pool is built with 0 as its timeout argument.
	 */
	void Connect(ServerType type, String serveruri) {
		
		String server = "";
		int port = 0;
		
		if (serveruri.contains(":")) {
			String parts[] = serveruri.split(":");
			server = parts[0];
			// A non-numeric port throws NumberFormatException out of Init.
			port = Integer.parseInt(parts[1]);
		} else {
			server = serveruri;
			port = Protocol.DEFAULT_PORT;
		}
		
		if (maxpoolsize <= 0){
			maxpoolsize = Context.dictionary.GetInt("cache/globalpoolmaxsize");
		}
		// Only a value of exactly 0 falls back to 128. A negative dictionary value is kept, and
		// the next Connect reads the dictionary again.
		if(maxpoolsize==0){
			maxpoolsize = 128;
			Context.log.warning(String.format("Redis Pool Size is using default value of : %d",maxpoolsize));
		}
		Context.log.info(String.format("Redis Pool Size: %d",maxpoolsize));
		
		if (type == ServerType.GLOBAL){
			server_global = server;
			server_global_port = port;
			pool_global_config = new JedisPoolConfig();
			pool_global_config.setMaxTotal(maxpoolsize);
			pool_global = new JedisPool(pool_global_config,server_global,server_global_port,0);
		}else if (type == ServerType.PUBSUB){
			server_pubsub = server;
			server_pubsub_port = port;
			pool_pubsub_config = new JedisPoolConfig();
			//TODO: This becomes the maximum number of listeners we can have
			pool_pubsub_config.setMaxTotal(maxpoolsize);
			pool_pubsub = new JedisPool(pool_pubsub_config,server_pubsub,server_pubsub_port,0);
		}
	}
	
	/**
	 * The result is true only when the global pool was open. Closing the pubsub pool does not
	 * change the result.
	 */
	boolean Close(){
		boolean retval = false;
		
		if (pool_global != null) {
			pool_global.destroy();
			pool_global = null;
			retval = true;
		}
		
		if (pool_pubsub != null) {
			pool_pubsub.destroy();
			pool_pubsub = null;
			retval &= true;
		}
		
		return retval;
	}

	public Jedis GetResource(){
		Jedis jedis = null;
		jedis = GetResource(ServerType.GLOBAL);
		return jedis;
	}
	public Jedis GetResource(boolean block){
		Jedis jedis = null;
		jedis = GetResource(ServerType.GLOBAL,block);
		return jedis;
	}	
	public Jedis GetResource(ServerType type) {
		Jedis jedis = null;
		jedis = GetResource(type,true);
		return jedis;
	}
	/**
	 * Only GLOBAL and PUBSUB have pools; any other type returns null at once. With block false,
	 * the first connection failure returns null. With block true, it sleeps a second between tries
	 * and gives up when counter reaches 6, so it returns null after six failed attempts.
	 * Exceptions other than JedisConnectionException propagate.
	 */
	public Jedis GetResource(ServerType type, boolean block) {
		Jedis jedis = null;		
		int counter = 0;
		
		JedisPool pool = null;
		if (type == ServerType.GLOBAL){
			pool = pool_global;
		}else if (type == ServerType.PUBSUB){
			pool = pool_pubsub;
		}
		if (pool == null) return null;

		while (jedis == null){
			try {
				if (pool != null) {
					jedis = pool.getResource();
				}
			}
			catch (JedisConnectionException jce){
				if (jedis != null) {
					jedis.close();
					jedis = null;
				}
				counter++;
				Context.log.log(Level.SEVERE, String.format("Subscription: Could not get Redis resource from the pool - %d times",counter));
				if ((!block) || (counter > 5)){
					break;
				}
				zThread.zSleep(1000);
			}
		}
		
		return jedis;
	}
	
	public void ReturnResource(Jedis resource){
		if (resource == null) return;
		resource.close();
	}
	
	// sender
	public void Publish(String destination, String message){
		boolean published = false;
		// Each null connection or Redis error uses one of 10 tries. After that the message is
		// dropped without an error, so the worst case is 10 blocking GetResource calls of up to
		// six attempts each.
		int count = 10;
		
		// This prefix matches the pattern the listener subscribes to in StartMessageListener.
		String channel = String.format("global:messagesdb:%s",destination);

		while (!published) {
			try (Jedis myjedi = GetResource()){
				if (myjedi != null) {
					myjedi.publish(channel, message);
					published = true;
					break;
				}
				if (--count <= 0) break;
			}
			catch (JedisConnectionException | JedisDataException jce){
				count--;
				if (count > 0) {
					Context.log.warning("Unable to Publish to Redis - Trying again");
				}else{
					break;
				}
			}
		}
	}

	ThreadListener threadlistener = null;
	/**
	 * This is shared with StopMessageListener so another thread can punsubscribe and release the
	 * psubscribe call, which is blocked on the listener thread.
	 */
	volatile JedisPubSub mypubsub = null;
	
	//TODO: add and remove tests subs
	public void StartMessageListener(zEvent event_trigger, java.util.Set<String> set_sessions){
		// Only one listener runs; later calls are ignored until StopMessageListener.
		if (threadlistener == null) {
			threadlistener = new ThreadListener();
			threadlistener.subscribepattern = "global:messagesdb:*"; 
			threadlistener.event_trigger = event_trigger;
			threadlistener.set_sessions = set_sessions;
			threadlistener.Start();
		}
	}
	
	/**
	 * stopping is set before punsubscribe. A listener that is between building its JedisPubSub and
	 * subscribing then unsubscribes itself in onPSubscribe instead of staying blocked.
	 */
	public void StopMessageListener(){
		if (threadlistener != null) {
			threadlistener.stopping = true;
			JedisPubSub pubsub = mypubsub;
			if (pubsub != null && pubsub.isSubscribed()) pubsub.punsubscribe();
			threadlistener.Stop(false);
			threadlistener = null;
		}
	}
	
	// Collects published messages into the shared set and fires the trigger event
	public class ThreadListener extends zThread {
		
		public String subscribepattern;
		zEvent event_trigger = null;
		java.util.Set<String> set_sessions = null;
		volatile boolean stopping = false;
		
		/**
		 * Adding and triggering happen under the set's own lock, so readers of set_sessions must
		 * lock the same object.
		 */
		public void Execute(String pattern, String channel, String message){
			synchronized (set_sessions) {
				set_sessions.add(message);
				event_trigger.Trigger();
			}
		}
		
		@Override
		public void Work(){
			// Each pass borrows a global-pool connection and builds a fresh JedisPubSub. It then
			// blocks in psubscribe until it is unsubscribed or the connection fails, closes the
			// connection, and loops to resubscribe unless stopping. A null connection skips
			// straight to the next pass, which relies on GetResource's own one-second sleeps.
			while (!ShouldStop() && !stopping){
				Jedis subscriber = null;
    			
				subscriber = Subscriptions.this.GetResource();
				
				//THIS IS SHARED lockless
				Subscriptions.this.mypubsub = new JedisPubSub(){
					@Override public void onPMessage(String pattern, String channel, String message) {
						super.onPMessage(pattern, channel, message);
						Execute(pattern, channel, message);
					}
					@Override public void onPSubscribe(String pattern, int subscribedChannels) {
						// This covers a stop request that arrived before the subscription was
						// confirmed.
						if (stopping) punsubscribe();
					}
				};
				
				if (subscriber != null) {
					try {
						subscriber.psubscribe(Subscriptions.this.mypubsub,new String[]{subscribepattern});
					} catch (JedisConnectionException | JedisDataException jce){
						Context.log.warning("redis.psubscribe failed");
				    } finally{
				    	if (subscriber != null) {
				    		subscriber.close();
				    	}
				    }
				}
				
				if (ShouldStop() == false){
					//Reinitialize your subscriber connection here	
					Context.log.warning("Subscription:Work - Failed before Stop - Get new jedis and resubscribe");
				}
			}
		}
    }
}
