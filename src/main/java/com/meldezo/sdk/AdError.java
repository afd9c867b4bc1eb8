/*
 * Reasons a load can fail, passed to FullScreenAdListener.onFullScreenAdFailedToLoad.
 */
package com.meldezo.sdk;

public enum AdError {
    NoFill,
    InternalError
}
