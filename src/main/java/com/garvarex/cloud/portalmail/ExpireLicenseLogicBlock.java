/*
 * Checks that a device's named license has more time left than a given threshold. excute fetches
 * the device's license list from the license service the same way the exists check does and maps
 * license name to License. It then compares the threshold in
 * LogicLicenseExpireParams.licenseExpire with that license's secondsToExpire.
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

public class ExpireLicenseLogicBlock extends MailLogicBlock {

    final String licenseserver = "license-service.example";

    @Override
    public boolean excute(JSONObject jObj) {
        boolean retVal = false;
        JSONObject licenseObj = new JSONObject();
        License apiLicense = null;
        Map<String, License> apiLicenseMap = new HashMap<>();
        String hardwareId = jObj.optString("macaddress");
        // No macaddress means no request, an empty map and a false result.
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
                            // A later entry with the same name replaces an earlier one, so its
                            // secondsToExpire is the one compared.
                            apiLicenseMap.put(jinst.optString("licenseName"), apiLicense);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        String paramName = jObj.optJSONObject("LogicLicenseExpireParams").optString("licenseName");
        // optLong yields 0 when licenseExpire is missing or not a number, so any matching license
        // with positive time left passes.
        long paramExpire = jObj.optJSONObject("LogicLicenseExpireParams").optLong("licenseExpire");
        if (!paramName.isEmpty() && apiLicenseMap.containsKey(paramName)) {
            License expLicense = apiLicenseMap.get(paramName);
            // The comparison is strict: with a threshold of 86400, a license at 172800 seconds
            // gives true and one at exactly 86400 gives false.
            if (paramExpire < expLicense.secondsToExpire) {
                retVal = true;
            }
        }
        return retVal;
    }
}
