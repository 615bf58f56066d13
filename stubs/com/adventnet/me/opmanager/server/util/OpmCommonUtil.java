/* Stand-in for the product's OpmCommonUtil (outside code, not available here). */
package com.adventnet.me.opmanager.server.util;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

public class OpmCommonUtil {
    /** The build number stored as buildnumber in the given About.properties, or null. */
    public static String getBuildNumber(String aboutFile) {
        Properties about = new Properties();
        try (FileInputStream in = new FileInputStream(aboutFile)) {
            about.load(in);
        } catch (Exception ex) {
            return null;
        }
        return about.getProperty("buildnumber");
    }

    public static boolean isResourceLocalHost(String hostName) {
        try {
            InetAddress address = InetAddress.getByName(hostName);
            return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
        } catch (Exception ex) {
            return false;
        }
    }
}
