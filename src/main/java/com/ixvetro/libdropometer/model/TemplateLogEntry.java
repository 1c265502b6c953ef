/*
 * Plain data holder for one template change record. It has a no-argument constructor with setters
 * to fill it field by field, and a constructor that sets all four fields at once.
 */
package com.ixvetro.libdropometer.model;

/**
 * One entry of the template change log: who did what to which template, and when.
 */
public class TemplateLogEntry {

    private String userEmail;
    private String templateName;
    // CREATE, UPDATE or DELETE
    private String action;
    // Milliseconds since the epoch
    private long timestamp;

    /**
     * Leaves the strings null and timestamp 0 until the setters run.
     */
    public TemplateLogEntry() {
    }

    /**
     * Values are stored as given; action is not checked against CREATE, UPDATE or DELETE.
     */
    public TemplateLogEntry(String userEmail, String templateName, String action, long timestamp) {
        this.userEmail = userEmail;
        this.templateName = templateName;
        this.action = action;
        this.timestamp = timestamp;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
