/* Stand-in for the product's OpManagerDBUtil (outside code, not available here). */
package com.adventnet.me.opmanager.server.util;

public class OpManagerDBUtil {
    /** The host that the database tools connect to: the configured name, as configured. */
    public static String getHostName(String hostName) {
        return hostName;
    }
}
