/*
 * Creates clients that share one channel prefix and keeps a list of the open ones. GetClient opens
 * a client before adding it to the list, and a client's close calls RemoveClient. destroy closes
 * every listed client, and Publish sends one message with the prefix added.
 */
package com.garvarex.cloud.subscriptions;

import com.garvarex.cloud.Context;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class zPubSubEngine {
	
	java.util.List<zPubSubClient> list_clients = new java.util.LinkedList<zPubSubClient>();
	String prefix = "";

	public zPubSubEngine(String prefix){
		Init(prefix);
	}
	public zPubSubEngine(){
		Init("");
	}
	private void Init(String prefix){
		this.prefix = prefix;
	}
	
	/**
	 * open blocks until the client's listener confirms a subscription, so this call can wait on
	 * Redis.
	 */
	public zPubSubClient GetClient(){
		zPubSubClient client = new zPubSubClient(this);
		if (client != null){
			client.open();
			synchronized(list_clients){
				list_clients.add(client);
			}
		}
		return client;
	}
	public void RemoveClient(zPubSubClient client){
		if (client != null){
			synchronized(list_clients){
				list_clients.remove(client);
			}
		}
	}
	/**
	 * close calls RemoveClient, which also takes the client off list_clients.
	 */
	public void ReturnClient(zPubSubClient client){
		if (client != null){
			client.close();
		}
	}
	
	/**
	 * Each node is removed before close, so the RemoveClient call inside close takes the lock
	 * again on this thread and finds nothing to remove.
	 */
	public void destroy(){
		synchronized(list_clients){
			while (!list_clients.isEmpty()){
				zPubSubClient node = list_clients.remove(0);
				if (node != null) node.close();
			}
		}
	}
	
    public boolean Publish(String channel, String message){
    	boolean retval = false;
    	try (Jedis jedi = Context.subscriptions.GetResource(Subscriptions.ServerType.PUBSUB)){
			if ( (jedi != null) && (channel != null) && (!channel.isEmpty()) ) {
				String actualchannel = prefix + channel;
				jedi.publish(actualchannel,message);
				retval = true;
			}
		} catch (JedisDataException | JedisConnectionException jce){
    	}
    	return retval;
    }
}
