/*
 * Plain holder for one security role row: an id, a name, a description, and created and modified
 * values kept as strings. Every field is set and read only through its getter and setter, with no
 * checks.
 */
package com.garvarex.cloud.security;

/**
 * A security role as stored in securityroletype.
 */
public class SecurityRole {

    /**
     * Holds 0 until set, as long fields do. The accessors name it the security role id.
     */
    long id_securityrole;
    String name;
    String description;
    String created;
    String modified;

    public long getSecurityRoleId() {
        return id_securityrole;
    }

    public void setSecurityRoleId(long id_securityrole) {
        this.id_securityrole = id_securityrole;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
}
