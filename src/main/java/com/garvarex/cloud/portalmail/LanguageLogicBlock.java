/*
 * Language condition that evaluates to false for any input.
 */
package com.garvarex.cloud.portalmail;

import org.json.JSONObject;

public class LanguageLogicBlock extends MailLogicBlock {

    @Override
    public boolean excute(JSONObject jObj) {
        return false;
    }
}
