/*
 * Receives the outcome of an IP address lookup as a string.
 */
package com.norvonor.pushnotifications;

public interface Callback {
    void onResponse(String ip);
}
