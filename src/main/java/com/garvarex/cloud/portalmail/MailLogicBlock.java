/*
 * Base for mail logic blocks: each subclass answers, through excute, whether its condition holds
 * for a JSON request.
 */
package com.garvarex.cloud.portalmail;

import com.google.gson.JsonObject;
import com.garvarex.tools.zSerialize;

import org.json.JSONObject;

public abstract class MailLogicBlock extends zSerialize {
    public String name = "";
    public String desc = "";
    public boolean check = false;
    public JsonObject param = new JsonObject();

    public abstract boolean excute(JSONObject jObj);
}
