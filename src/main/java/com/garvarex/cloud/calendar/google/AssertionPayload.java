/*
 * Holds the claims of a signed assertion as plain fields with getters and setters. The field names
 * are the claim keys themselves, so writing the fields by name yields the claim set directly; nbf
 * and exp are longs, the rest strings.
 */
package com.garvarex.cloud.calendar.google;

/**
 * The claims of a signed client assertion; Gson writes the fields under their own names.
 */
public class AssertionPayload {

    String sub;
    String iss;
    String aud;
    long nbf;
    long exp;
    String jti;

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public String getAud() {
        return aud;
    }

    public void setAud(String aud) {
        this.aud = aud;
    }

    public long getNbf() {
        return nbf;
    }

    public void setNbf(long nbf) {
        this.nbf = nbf;
    }

    public long getExp() {
        return exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public String getJti() {
        return jti;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }
}
