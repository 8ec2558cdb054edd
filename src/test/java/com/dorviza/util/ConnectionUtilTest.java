/*
 * Checks that setURLConnectionTimeouts puts both READTIMEOUT and CONNECTTIMEOUT onto a connection.
 */
package com.dorviza.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

public class ConnectionUtilTest {

    @Test
    public void setsBothTimeouts() throws Exception {
        // openConnection does not connect, so nothing needs to listen on localhost.
        final URLConnection connection = new URL("http://localhost/").openConnection();
        ConnectionUtil.setURLConnectionTimeouts(connection);
        assertEquals(ConnectionUtil.READTIMEOUT, connection.getReadTimeout());
        assertEquals(ConnectionUtil.CONNECTTIMEOUT, connection.getConnectTimeout());
    }
}
