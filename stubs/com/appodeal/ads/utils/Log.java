// Stands in for the Appodeal SDK's log settings (com.appodeal.ads.utils.Log), which are not served
// here: only the log levels passed to Appodeal.setLogLevel, which the stand-in ignores.
package com.appodeal.ads.utils;

public class Log {

    public enum LogLevel {
        none,
        debug
    }
}
