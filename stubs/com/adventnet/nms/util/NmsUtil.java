/* Stand-in for the product's NmsUtil (outside code, not available here): message texts, interface list, bcp version. */
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class NmsUtil {
    private static Properties messages;

    /** Returns the text stored for the key in the product's message file, or the key itself. */
    public static synchronized String GetString(String key) {
        if (messages == null) {
            messages = new Properties();
            try (FileInputStream in = new FileInputStream(FileConstants.MESSAGES_FILE)) {
                messages.load(in);
            } catch (Exception ex) {
                // No message file: every key stands for itself.
            }
        }
        return messages.getProperty(key, key);
    }

    public static Properties loadInterfacesList() throws Exception {
        Properties interfaces = new Properties();
        try (FileInputStream in = new FileInputStream(FileConstants.INTERFACES_CONF)) {
            interfaces.load(in);
        }
        return interfaces;
    }

    /** bcp from version 18 on needs the encryption argument; the version is read from "bcp -v". */
    public static boolean isEncryptMandatedBCPVersion() {
        try {
            Process p = new ProcessBuilder(FileConstants.BCP_EXECUTABLE, "-v").redirectErrorStream(true).start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("Version")) {
                        return Integer.parseInt(line.replaceAll("[^0-9.]", "").split("\\.")[0]) >= 18;
                    }
                }
            }
        } catch (Exception ex) {
            // No bcp here.
        }
        return false;
    }
}
