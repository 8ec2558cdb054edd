/*
 * Applies shared read and connect timeouts, in milliseconds, to a URLConnection; the values are
 * mutable public statics, so changing them affects every later call.
 */
package com.dorviza.util;

import java.net.URLConnection;

/**
 * Helper class to set timeouts of URL connections to avoid indefinite blocking.
 */
public final class ConnectionUtil {

    public static int READTIMEOUT = 120000;
    public static int CONNECTTIMEOUT = 30000;

    public static void setURLConnectionTimeouts(URLConnection connection) {
        connection.setReadTimeout(READTIMEOUT);
        connection.setConnectTimeout(CONNECTTIMEOUT);
    }
}
