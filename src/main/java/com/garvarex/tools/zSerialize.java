/*
 * Converts objects to and from JSON with Gson: Serialize writes the fields of the actual subclass
 * instance, and Deserialize builds an instance of the given class from text.
 */
package com.garvarex.tools;

import com.google.gson.Gson;

public class zSerialize
{
    public String Serialize()
    {
        String retval;
        Gson gson;
        
        retval = null;
        
        gson = new Gson();
        retval = gson.toJson(this);
        
        return retval;
    }
    
    public static Object Deserialize(String json, Class<?> type)
    {
        Gson gson;
        Object retval;
        
        gson = new Gson();
        retval = gson.fromJson(json, type);
        
        return retval;
    }
}
