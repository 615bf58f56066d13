/* Stand-in for the product's licence utility (outside code, not available here). It reads the installed
 * edition from the product directory's licence setting; it makes no key and has no way around it. */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class LicenseUtil {
    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    /** The edition of license/license.properties (LicenseType), or null when there is none. */
    public String getLicenseTypeString() {
        Properties license = new Properties();
        try (FileInputStream in = new FileInputStream(PureUtils.rootDir + File.separator + "license" + File.separator + "license.properties")) {
            license.load(in);
        } catch (Exception ex) {
            return null;
        }
        return license.getProperty("LicenseType");
    }
}
