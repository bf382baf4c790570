/*
 * Plain holder for one user in an account hierarchy: its own, domain and parent ids, its name,
 * email, display name and state, and the roles it holds. The accessors store and return exactly
 * what they are given.
 */
package com.garvarex.cloud.security;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the account hierarchy with its parent and its security roles; the role list starts
 * empty and can be added to.
 */
public class SecuritySubUser {

    long id_user;
    long id_domain;
    long id_parentuser;
    String name;
    String email;
    String displayname;
    String state;
    /**
     * Starts as an empty ArrayList, so roles can be appended at once through getRoleList.
     * getRoleList hands out this same list, so changes made through it land here. setRoleList
     * swaps in whatever list it is given, null included.
     */
    List<SecurityRole> rolelist = new ArrayList<SecurityRole>();

    public long getId_user() {
        return id_user;
    }

    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public long getId_domain() {
        return id_domain;
    }

    public void setId_domain(long id_domain) {
        this.id_domain = id_domain;
    }

    public long getId_parentUser() {
        return id_parentuser;
    }

    public void setId_parentUser(long id_parentuser) {
        this.id_parentuser = id_parentuser;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayname;
    }

    public void setDisplayName(String displayname) {
        this.displayname = displayname;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<SecurityRole> getRoleList() {
        return rolelist;
    }

    public void setRoleList(List<SecurityRole> rolelist) {
        this.rolelist = rolelist;
    }
}
