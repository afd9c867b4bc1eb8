/*
 * A plain settings holder that is stored as JSON through Gson. String fields are sent as query
 * values when they are non-empty, and boolean fields choose which device values are appended to
 * the request.
 */
package com.norvonor.pushnotifications;

public class PushRequestData {
    public String endpoint;
    public String type;
    public String tid;
    public String subid;
    public String querry;
    public boolean ip;
    public boolean ua;
    public String ref;
    public boolean lang;
    public boolean sid;
    public boolean sdate;
    public String limit;
    public String format;
}
