/*
 * Stores user login sessions keyed by a token string, either in an in-process HashMap or by
 * forwarding each operation as a JSON-RPC 2.0 call over a pooled WebSocket to a central server
 * named in the server properties. Apart from two wrappers that pass a fixed domain, the session
 * methods branch on the store chosen at construction. The Memory branch reads or edits sessionsMap
 * under the map's own lock. The CentralServer branch packs its arguments as strings, passes them
 * to WebSocketFunctionCall and reads one named member of the returned result. Init must run before
 * any CentralServer call, because it creates the pool that WebSocketFunctionCall borrows from. A
 * failed central call leaves each method at its empty default: false, null, 0, an empty string or
 * an empty collection.
 */
package com.garvarex.cloud.sessions;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zTime;
import com.garvarex.tools.zWebSocketClient;
import com.garvarex.tools.zWebSocketClientPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionsDB
{
    
    /**
     * Selects where sessions live; the value is fixed by the constructor and never changes
     * afterwards.
     */
    public
    enum
    Type
    {
        Memory,
        CentralServer,
    };
    
    Type backingstore;
    /**
     * Used only by the Memory store; maps each token to its UserSession, and every access in this
     * class locks on the map itself because HashMap is not thread-safe.
     */
    private HashMap<String,UserSession> sessionsMap = new HashMap<String, UserSession>();
    /**
     * Added to zTime.GetUnixTime() to give a new Memory session its first expiry; updateExpiry
     * later replaces that expiry rather than extending it.
     */
    final static long INTERVAL = 120;
    String server;
    String uri;
    int    buffersize;
    
    /**
     * Created by Init and released by Destroy; stays null for the Memory store, whose branches
     * never call WebSocketFunctionCall.
     */
    zWebSocketClientPool pool;
    
    /**
     * Guards idcount so that concurrent calls each draw a distinct request ID; idcount is only
     * read or written inside this lock.
     */
    Object mutex_serialize = new Object();
    int idcount = 0;

    
    public SessionsDB(Type type)
    {
        backingstore = type;
    }
    
    
    
    
    public void
    Init()
    {
        if ( backingstore == Type.CentralServer )
        {
            server = Context.serverproperties.properties.optString("centralserver");
            uri = String.format("ws://%s/API", server);
            buffersize = 512*1024;
            pool = new zWebSocketClientPool(100,10,uri,buffersize);
        }
    }
    
    
    /**
     * The null check lets Destroy run even when Init was never called.
     */
    public void
    Destroy()
    {
        if ( backingstore == Type.CentralServer )
        {
            if ( pool != null )
            {
                pool.destroy();
            }
        }
    }
    
    /**
     * Performs one blocking request and reply. It builds a JSON-RPC 2.0 request, borrows a client
     * from the pool, sends the text, waits with a 15_000 limit and returns the reply's result
     * object. The return is null when the pool gives no client, the send or wait fails, the reply
     * is not valid JSON, or the reply has no object-valued result.
     */
    JSONObject WebSocketFunctionCall (String method, Map<String,String> params)
    {
        JSONObject response = null;
        String sans         = null;
        String sapimessage  = null;
        JSONObject japicall = null;
        JSONObject jparams  = null;
        int msgidnum        = 0;
        
        // Get the next unique string ID for this 'thread'
        synchronized (mutex_serialize)
        {
            msgidnum = ++idcount;
            // Wraps the counter once it passes 0x0400_0000: from idcount 0x0400_0000 the increment
            // gives 0x0400_0001, so both reset to 0, this call uses ID 0 and the next call uses 1.
            if ( msgidnum > 0x0400_0000 ) msgidnum = idcount = 0;
        }
        String smsgidnum = String.format("sessionsdb:%d", msgidnum);
        
        // Create the JSON object to pass
        japicall = new JSONObject();
        try {
            japicall.put("jsonrpc", "2.0");
            japicall.put("id",smsgidnum);
            japicall.put("method",method);
            // The params member is left out entirely when there are no parameters, as in
            // getExpiredSessions, which passes an empty map.
            if ( params != null && params.size() > 0 )
            {
                jparams = new JSONObject();
                for ( String key : params.keySet() )
                {
                    jparams.put(key,params.get(key));
                }
                japicall.put("params", jparams);
            }
        } catch (JSONException e) {
        }
        sapimessage = japicall.toString();
        
        zWebSocketClient zwsc = pool.GetResource();
        // With no client from the pool nothing is sent and null is returned.
        if ( zwsc != null )
        {
            // On a failed send or timeout the client is closed, but it is still handed back
            // through ReturnResource below.
            if ( zwsc.SendText(sapimessage) == true )
            {
                if ( zwsc.WaitForMessage(15_000) == true )
                {
                    // Only one message is read; sans stays null on every failure path, which skips
                    // the parsing step.
                    sans = zwsc.GetMessageNonBlocking();
                }
                else
                {
                    zwsc.Close();
                }
            }
            else
            {
                zwsc.Close();
            }
            if ( sans != null )
            {
                JSONObject jans = null;
                try {
                    jans = new JSONObject(sans);
                    // A JSON-RPC reply carries either result or error; anything without result
                    // counts as failure and is reported on standard output.
                    if ( jans.has("result") == false )
                    {
                        System.out.printf("API Function returned error\n");
                        response = null;
                    }
                    else
                    {
                        response = jans.optJSONObject("result");
                    }
                } catch (JSONException e) {
                }
            }
            // Runs on every path once a client was obtained, including after Close, so each
            // borrowed client goes back to the pool.
            pool.ReturnResource(zwsc);
        }
        
        return response;
    }
    

    /**
     * Like the other methods, this one falls back to false: if the central call returns nothing,
     * the session is reported as missing.
     */
    public
    synchronized
    boolean
    isSessionExists ( String token )
    {
        boolean retval = false;
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                retval = sessionsMap.containsKey(token);
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("token",token);
            jretval = WebSocketFunctionCall("SessionsDB:isSessionExists", params);
            if ( jretval != null )
            {
                // optBoolean gives false when value is absent.
                retval = jretval.optBoolean("value");
            }
        }
        
        return retval;
    }
    
    
    /**
     * In Memory this returns true only when a session was removed, so deleting an unknown or
     * already deleted token gives false.
     */
    public
    boolean
    deleteSession ( String token )
    {
        boolean retval = false;
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                if ( sessionsMap.containsKey(token) )
                {
                    sessionsMap.remove(token);
                    retval = true;
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("token",token);
            jretval = WebSocketFunctionCall("SessionsDB:deleteSession", params);
            if ( jretval != null )
            {
                retval = jretval.optBoolean("value");
            }
        }
        
        return retval;
    }
    
    
    /**
     * In Memory the stored object itself is returned, so changes to it alter the stored session.
     * In CentralServer the value string is parsed into a new object.
     */
    public
    UserSession
    getUserSession ( String token )
    {
        UserSession retval = null;
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                if ( sessionsMap.containsKey(token) )
                {
                    retval = sessionsMap.get(token);
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("token",token);
            jretval = WebSocketFunctionCall("SessionsDB:getUserSession", params);
            if ( jretval != null )
            {
                // A missing value yields an empty string from optString, which does not parse as
                // JSON, so Deserialize returns null.
                retval = UserSession.Deserialize(jretval.optString("value"));
            }
        }
        
        return retval;
    }

    
    /**
     * Create a new session object, assign it a token, assign it to a User ID
     * @param userId - The UserID
     * @param domain - The session domain
     * @param servername - The server name
     * @return The session token, or an empty string on failure
     */
    public 
    String
    createUserSession (long userId, int domain, String servername )
    {
        String token = null;
        if ( backingstore == Type.Memory )
        {
            token = UUID.randomUUID().toString();
            
            UserSession session = new UserSession();
            {
                session.userId = userId;
                session.domain = domain;
                long now = zTime.GetUnixTime();
                // Example: if GetUnixTime returns 1000, expire becomes 1120, and
                // getExpiredSessions reports the token once the clock passes 1120.
                long exp = now + INTERVAL;
                session.servername = servername;
                session.created = now;
                session.expire = exp;
                session.lastAccessed = now;
            }
            
            synchronized (sessionsMap )
            {
                sessionsMap.put(token, session);
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            // The central server receives every argument as a string, so numbers are converted to
            // text here.
            params.put("userId", new Long(userId).toString() );
            params.put("domain", new Integer(domain).toString());
            params.put("servername", servername);
            jretval = WebSocketFunctionCall("SessionsDB:createUserSession", params);
            if ( jretval != null )
            {
                token = jretval.optString("token");
            }
            else
            {
                Context.log.severe("Could not call CentralServer through Websocket");
            }
        }
        
        // Turns every failure into an empty string, as the Javadoc states; a central reply without
        // token already gives an empty string through optString.
        if ( token == null ) token = "";
        return token;
    }
    
    
    /**
     * Find the User ID associated with this session token
     * @param token - The session token
     * @return The User ID
     */
    public
    long
    findUserID ( String token )
    {
        // Stays 0 when the token is unknown or the central call fails.
        long userId = 0;
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                if ( sessionsMap.containsKey(token) )
                {
                    UserSession session = sessionsMap.get(token);
                    userId = session.userId;
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("token", token );
            jretval = WebSocketFunctionCall("SessionsDB:findUserId", params);
            if ( jretval != null )
            {
                userId = jretval.optLong("userId");
            }
        }
        
        return userId;
    }
    
    
    /**
     * Find the most recently used token for this UserID
     * @param userId - The User ID
     * @return The session token
     */
    public
    String
    findTokenForUserId ( long userId )
    {
        // Stays null when no session matches in Memory; the central branch gives an empty string
        // when the reply has no token.
        String token = null;
        if ( backingstore == Type.Memory )
        {
            // Keeps the session with the largest lastAccessed. Example: sessions a (50) and b (80)
            // for the same user give b's token. The strict comparison means ties keep whichever
            // matching entry the HashMap iteration met first.
            UserSession latest = null;
            
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    if ( session.getValue().userId == userId )
                    {
                        UserSession mysess = session.getValue();
                        if ( latest == null )
                        {
                            latest = mysess;
                            token = session.getKey();
                        }
                        else
                        {
                            if ( mysess.lastAccessed > latest.lastAccessed )
                            {
                                latest = mysess;
                                token = session.getKey();
                            }
                        }
                    }
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("userId", new Long(userId).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:findTokenForUserId", params);
            if ( jretval != null )
            {
                token = jretval.optString("token");
            }
        }
        
        return token;
    }
    
    
    /**
     * Find ALL session tokens for this user id
     * @param userId - The User ID
     * @return The session tokens
     */
    public
    List<String>
    findAllTokensForUserId ( long userId )
    {
        // Comes back empty when the user has no session or the call fails.
        List<String> list = new LinkedList<String>();
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    if ( session.getValue().userId == userId )
                    {
                        list.add(session.getKey());
                    }
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("userId", new Long(userId).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:findAllTokensForUserId", params);
            if ( jretval != null )
            {
                JSONArray array = jretval.optJSONArray("tokens");
                if ( array != null )
                {
                    for ( int i=0; i<array.length(); i++ )
                    {
                        list.add( array.optString(i) );
                    }
                }
            }
        }
        
        return list;
    }
    
    
    public 
    Map<Long,String> 
    findAllTokensForDomain (long domain)
    {
        // Keyed by user ID, so a user with several sessions in the domain keeps only the token put
        // last; in Memory that depends on HashMap iteration order.
        Map<Long,String> map = new HashMap<Long,String>();
        
        if ( backingstore == Type.Memory )
        {
            synchronized (sessionsMap)
            {
                for ( Map.Entry<String, UserSession> session : sessionsMap.entrySet() )
                {
                    UserSession user = session.getValue();
                    if ( user.domain == domain )
                    {
                        map.put(user.userId, session.getKey());
                    }
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("domain", new Long(domain).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:findAllTokensForDomain", params);
            if ( jretval != null )
            {
                JSONArray array = jretval.optJSONArray("tokens");
                if ( array != null )
                {
                    // The array holds alternating user ID / token pairs
                    for ( int i=0; i<array.length(); i+=2 )
                    {
                        // Example: [7, "a", 9, "b"] becomes {7: "a", 9: "b"}; with an odd length,
                        // the last key gets an empty string because optString past the end returns
                        // one.
                        Long key = array.optLong(i);
                        String value = array.optString(i+1);
                        
                        map.put(key,value);
                    }
                }
            }
        }
        
        return map;
    }
    
    
    
    /**
     * The new expiry is measured from now, not from the old expiry. Example: offset 5 at time 1000
     * gives expire 1300; offset 0 sets it to the current time, which getExpiredSessions does not
     * yet count as expired.
     */
    public
    boolean
    updateExpiry ( int offset, String token )
    {
        boolean retval = false;
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                if ( sessionsMap.containsKey(token) )
                {
                    UserSession session = sessionsMap.get(token);
                    long timeexpire = session.expire;
                    session.expire = zTime.GetUnixTime() + offset * 60;
                    retval = true;
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("offset", new Integer(offset).toString() );
            params.put("token", token );
            
            jretval = WebSocketFunctionCall("SessionsDB:updateExpiry", params);
            if ( jretval != null )
            {
                // This call reports its outcome in success rather than value.
                retval = jretval.optBoolean("success");
            }
        }
        
        return retval;
    }
    
    
    /**
     * Get the tokens of all sessions that have expired
     */
    public
    List<String>
    getExpiredSessions ()
    {
        // Nothing is removed here; deleteSession is the method that drops a reported token.
        List<String> expiredTokensList = new LinkedList<String>();
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    UserSession value = session.getValue();
                    // The clock is read for each entry; delta < 0 means a session whose expire
                    // equals the current time is not yet expired.
                    long delta = value.expire - zTime.GetUnixTime();
                    if ( delta < 0 )
                    {
                        expiredTokensList.add( session.getKey() );
                    }
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            jretval = WebSocketFunctionCall("SessionsDB:getExpiredSessions", params);
            if ( jretval != null )
            {
                JSONArray jarray = jretval.optJSONArray("expired");
                if ( jarray != null )
                {
                    for ( int i=0; i<jarray.length(); i++ )
                    {
                        // A non-string item makes getString throw and is skipped, so the remaining
                        // items are still collected.
                        try {
                            expiredTokensList.add( jarray.getString(i) );
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }
        return expiredTokensList;
    }
    
    
    /**
     * Update what IP address this session is associated with
     * @param token - The sessions token
     * @param sourceIp - The IP Address
     */
    public
    boolean
    setSourceIP ( String token, String sourceIp )
    {
        boolean retval = false;
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                // An unknown token leaves retval false and stores nothing.
                if ( sessionsMap.containsKey(token)) 
                {
                    UserSession session = sessionsMap.get(token);
                    session.sourceIp = sourceIp;
                    retval = true;
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("token", token );
            params.put("sourceIp", sourceIp );
            jretval = WebSocketFunctionCall("SessionsDB:setSourceIP", params);
            if ( jretval != null )
            {
                retval = jretval.optBoolean("success");
            }
        }
        
        return retval;
    }
    
    
    public
    String
    getSourceIP ( String token )
    {
        // null for an unknown token or a session whose IP was never set; the central branch gives
        // an empty string when the reply has no ip.
        String retval = null;
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                if ( sessionsMap.containsKey(token)) 
                {
                    UserSession session = sessionsMap.get(token);
                    retval = session.sourceIp;
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("token", token );
            jretval = WebSocketFunctionCall("SessionsDB:getSourceIP", params);
            if ( jretval != null )
            {
                retval = jretval.optString("ip");
            }
        }
        
        return retval;
    }    
    
    

    
    public
    int
    getActiveUniqueUserSessions (int domain)
    {
        int retval = 0;
        if ( backingstore == Type.Memory )
        {
            // Counts distinct user IDs, so a user with two sessions in the domain counts once,
            // while getActiveUserSessions counts both. Expiry is not checked: every stored session
            // in the domain counts.
            Set<Long> uniqueUsers = new HashSet<Long>();
            
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    if ( session.getValue().domain == domain )
                    {
                        uniqueUsers.add( session.getValue().userId );
                    }
                }
            }
            retval = uniqueUsers.size();
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("domain", new Integer(domain).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:getActiveUniqueUserSessions", params);
            if ( jretval != null )
            {
                retval = jretval.optInt("value");
            }
        }
        
        return retval;
    }
    
    
    public
    int
    getActiveUserSessions (int domain)
    {
        int count = 0;
        if ( backingstore == Type.Memory )
        {            
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    if ( session.getValue().domain == domain )
                    {
                        count++;
                    }
                }
            }
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("domain", new Integer(domain).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:getActiveUserSessions", params);
            if ( jretval != null )
            {
                count = jretval.optInt("value");
            }
        }
        
        return count;
    }
    
    
    public
    List<Long>
    getActiveUserIDs (int domain)
    {
        // One entry per session, so a user ID repeats for each of its sessions;
        // getUniqueActiveUserIDs returns the same IDs without repeats.
        List<Long> retval = new LinkedList<Long>();
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    if ( session.getValue().domain == domain )
                    {
                        retval.add( session.getValue().userId );
                    }
                }
            }            
        }
        
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("domain", new Integer(domain).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:getActiveUserIDs", params);
            if ( jretval != null )
            {
                JSONArray jarray = null;
                try {
                    // getJSONArray throws when value is missing or not an array; the trace is
                    // printed and the list comes back empty.
                    jarray = jretval.getJSONArray("value");
                    if ( jarray != null )
                    {
                        for ( int i=0; i<jarray.length(); i++ )
                        {
                            retval.add( jarray.optLong(i) );
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return retval;
    }
    

    public
    List<Long>
    getActiveWebUserIDs ()
    {
        // Shorthand for getActiveUserIDs with domain 2; getActiveEndpoints below uses domain 3.
        return getActiveUserIDs(2);
    }
    
    
    public
    List<Long>
    getActiveEndpoints ()
    {
        return getActiveUserIDs(3);
    }
    
    
    public
    Set<Long>
    getUniqueActiveUserIDs (int domain)
    {
        Set<Long> retval = new HashSet<Long>();
        
        if ( backingstore == Type.Memory )
        {
            synchronized ( sessionsMap )
            {
                for ( Map.Entry<String,UserSession> session : sessionsMap.entrySet() )
                {
                    if ( session.getValue().domain == domain )
                    {
                        retval.add( session.getValue().userId );
                    }
                }
            }            
        }
        
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("domain", new Integer(domain).toString() );
            jretval = WebSocketFunctionCall("SessionsDB:getUnqiueActiveUserIDs", params);
            if ( jretval != null )
            {
                JSONArray jarray = null;
                try {
                    jarray = jretval.getJSONArray("value");
                    if ( jarray != null )
                    {
                        for ( int i=0; i<jarray.length(); i++ )
                        {
                            retval.add( jarray.optLong(i) );
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return retval;
    }
    

    /**
     * A round-trip check: Memory hands the payload straight back, while CentralServer returns what
     * the server echoes, or an empty string when the call fails.
     */
    public
    String
    echo (String payload)
    {
        String retval = "";
        
        if ( backingstore == Type.Memory )
        {
            retval = payload;
        }
        else
        if ( backingstore == Type.CentralServer )
        {
            JSONObject jretval = null;
            
            Map<String,String> params = new HashMap<String,String>();
            params.put("payload", payload );
            jretval = WebSocketFunctionCall("SessionsDB:echo", params);
            if ( jretval != null )
            {
                retval = jretval.optString("payload");
            }
        }
        
        return retval;
    }

}
