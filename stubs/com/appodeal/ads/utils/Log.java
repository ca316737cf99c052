// Stand-in for the Appodeal ad SDK, an ad service not served here (see README.md).
package com.appodeal.ads.utils;

/** The SDK's log settings. */
public class Log {
    public enum LogLevel {
        none
    }
}
