/*
 * Holds one license entry from the license service, its name and seconds left until expiry, as
 * filled by the license logic blocks.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.tools.zSerialize;

public class License extends zSerialize {
    String licenseName;
    long secondsToExpire;

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public long getSecondsToExpire() {
        return secondsToExpire;
    }

    public void setSecondsToExpire(long secondsToExpire) {
        this.secondsToExpire = secondsToExpire;
    }
}
