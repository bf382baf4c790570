/*
 * Carries one security privilege's id, name, description and created and modified values, each
 * read and written through a getter and setter without checks.
 */
package com.garvarex.cloud.security;

/**
 * A security privilege as stored in securityprivilegetype.
 */
public class SecurityPrivilege {

    /**
     * Zero until set; its accessors are named SecurityPrivilegeId.
     */
    long id_securityprivilege;
    String name;
    String description;
    /**
     * Created and modified are held as plain strings, so no parsing or format check happens here.
     */
    String created;
    String modified;

    public long getSecurityPrivilegeId() {
        return id_securityprivilege;
    }

    public void setSecurityPrivilegeId(long id_securityprivilege) {
        this.id_securityprivilege = id_securityprivilege;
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
