/*
 * Carries one mail message instance's subject, summary and body as plain strings, each read and
 * written through a getter and setter without checks.
 */
package com.garvarex.cloud.portalmail;

/**
 * One language instance of a mail message, as stored in mailmessageinstance.
 */
public class MailMessageInstance {

    /**
     * Each field stays null until set.
     */
    String body;
    String subject;
    String summary;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
