/*
 * Holds one error journal entry, a type string and its timestamp. Its accessors are spelled in
 * mixed case while the fields are lower case.
 */
package com.garvarex.cloud.portal;

import java.util.Date;

/**
 * One entry of the error journal (errorjournal: errortype, timestamp).
 */
public class ErrorLog {

    String errortype;
    Date timestamp;

    public String getErrorType() {
        return errortype;
    }

    public void setErrorType(String errortype) {
        this.errortype = errortype;
    }

    public Date getTimeStamp() {
        return timestamp;
    }

    public void setTimeStamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
