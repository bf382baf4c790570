/*
 * Checks whether a device holds a named license. excute looks up the device by the macaddress
 * field through the license service's getdeviceinfo call and collects each entry of
 * result.licenseInfo into a map keyed by license name. It returns true only when
 * LogicLicenseExistParams.licenseName is non-empty and present in that map; secondsToExpire is
 * read but not consulted.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.tools.zHTTP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExistsLicenseLogicBlock extends MailLogicBlock {

    final String licenseserver = "license-service.example";

    @Override
    public boolean excute(JSONObject jObj) {
        boolean retVal = false;
        JSONObject licenseObj = new JSONObject();
        License apiLicense = null;
        Map<String, License> apiLicenseMap = new HashMap<>();
        String hardwareId = jObj.optString("macaddress");
        // With no macaddress no request is made, the map stays empty and the result is false.
        if (!hardwareId.isEmpty()) {
            String zurl = String.format("https://%s/licensing/execute?function=getdeviceinfo&device=%s", licenseserver, hardwareId);
            String response = zHTTP.GetText(zurl, "admin", "<PASSWORD>");
            if (response != null) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                try {
                    licenseObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray jLincenseArray = licenseObj.optJSONObject("result").optJSONArray("licenseInfo");
                if (jLincenseArray != null) {
                    for (int i = 0; i < jLincenseArray.length(); i++) {
                        try {
                            JSONObject jinst = jLincenseArray.getJSONObject(i);
                            apiLicense = new License();
                            apiLicense.setLicenseName(jinst.optString("licenseName"));
                            apiLicense.setSecondsToExpire(jinst.optLong("secondsToExpire"));
                            // Duplicate license names keep the last entry, and an entry without
                            // licenseName is stored under the empty key.
                            apiLicenseMap.put(jinst.optString("licenseName"), apiLicense);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        String paramLicens = jObj.optJSONObject("LogicLicenseExistParams").optString("licenseName");
        // An empty parameter name returns false even if the map holds an empty key.
        if (!paramLicens.isEmpty()) {
            if (apiLicenseMap.containsKey(paramLicens)) {
                retVal = true;
            }
        }
        return retVal;
    }
}
