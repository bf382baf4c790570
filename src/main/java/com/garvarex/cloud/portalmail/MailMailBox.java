/*
 * Plain data holder for one mailbox entry: owning user, message and mailbox ids, read and delete
 * flags, a receive time kept as a string, and a type string, exposed only through getters and
 * setters.
 */
package com.garvarex.cloud.portalmail;

public class MailMailBox {

    long id_user;
    boolean read;
    boolean delete;

    public long getId_user() {
        return id_user;
    }

    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getReceivetime() {
        return receivetime;
    }

    public void setReceivetime(String receivetime) {
        this.receivetime = receivetime;
    }

    public long getId_mailmessage() {
        return id_mailmessage;
    }

    public void setId_mailmessage(long id_mailmessage) {
        this.id_mailmessage = id_mailmessage;
    }

    public long getId_mailmailbox() {
        return id_mailmailbox;
    }

    public void setId_mailmailbox(long id_mailmailbox) {
        this.id_mailmailbox = id_mailmailbox;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * These fields are declared after the accessors that use them; Java allows this for fields, so
     * the order has no effect.
     */
    String receivetime;
    long id_mailmessage;
    long id_mailmailbox;
    String type;
}
