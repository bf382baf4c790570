/*
 * Holds one session's state as public fields and converts it to and from a JSON string, which is
 * the form getUserSession in SessionsDB parses from the central server's reply.
 */
package com.garvarex.cloud.sessions;

import org.json.JSONException;
import org.json.JSONObject;

public 
class UserSession 
{
    public long created;
    public long expire;
    public long lastAccessed;
    public long userId;
    public long domain;
    public String sourceIp;
    public String location;
    public String servername;
    

    /**
     * Null string fields are omitted, because JSONObject.put with a null value removes the key;
     * Deserialize then restores them as empty strings. Returns null if a put throws.
     */
    public
    String
    Serialize()
    {
        String retval = null;
        
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("created", created);
            jdata.put("expire", expire);
            jdata.put("lastAccessed", lastAccessed);
            jdata.put("userId", userId);
            jdata.put("domain", domain);
            jdata.put("sourceIp", sourceIp);
            jdata.put("location", location);
            jdata.put("servername", servername);
            
            retval = jdata.toString();
        } catch (JSONException e) {
        }
        
        return retval;
    }
    

    /**
     * Returns null for null or unparsable input; fields missing from the JSON become 0 or an empty
     * string.
     */
    static
    UserSession
    Deserialize ( String data )
    {
        UserSession retval = null;

        if ( data != null )
        {
            try {
                JSONObject jdata = new JSONObject(data);
                
                UserSession node = new UserSession();
                {
                    node.created        = jdata.optLong("created");
                    node.expire         = jdata.optLong("expire");
                    node.lastAccessed   = jdata.optLong("lastAccessed");
                    node.userId         = jdata.optLong("userId");
                    node.domain         = jdata.optLong("domain");
                    node.sourceIp       = jdata.optString("sourceIp");
                    node.location       = jdata.optString("location");
                    node.servername     = jdata.optString("servername");
                }
                retval = node;
            } 
            catch (JSONException e) 
            {
            }
        }
        
        return retval;
    }
}
