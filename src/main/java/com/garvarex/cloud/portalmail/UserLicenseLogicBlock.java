/*
 * Mail logic block that gathers two user ids into a UserIds array on the JSON object it is given.
 */
package com.garvarex.cloud.portalmail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLicenseLogicBlock extends MailLogicBlock
{

    /**
     * Puts the top-level id_user, then UserParams.id_user, into UserIds, with missing ids becoming
     * 0; it always returns false, and a UserParams object must be present.
     */
    @Override
    public boolean excute(JSONObject jObj)
    {
        boolean retVal = false;
        
        JSONArray jUser = new JSONArray();
        
        jUser.put(jObj.optLong("id_user"));

        long id_user = jObj.optJSONObject("UserParams").optLong("id_user");
        
        jUser.put(id_user);
        
        try
        {
            jObj.put("UserIds", jUser);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return retVal;
    }
    
}
