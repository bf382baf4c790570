package com.garvarex.cloud.portal;

/**
 * A user: as the account lists report it (id, e-mail, and for a sub-account its parent), and as a
 * portal session holds the one logged in (name, password, display name, domain, status).
 */
public class User implements java.io.Serializable {

    public long id_user;
    public String email;
    public long id_parentuser;
    public String parent_email;

    public String username = "";
    public String password = "";
    public String displayname = "";
    public String domain = "";
    public String status = "";

    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
