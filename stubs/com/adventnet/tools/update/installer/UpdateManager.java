/* Stand-in for the product's update manager (outside code, not available here). */
package com.adventnet.tools.update.installer;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class UpdateManager {
    /** A value of the product status file Patch/product.stat, or null. */
    public static String getProductStat(String key) {
        Properties stat = new Properties();
        try (FileInputStream in = new FileInputStream(PureUtils.rootDir + File.separator + "Patch" + File.separator + "product.stat")) {
            stat.load(in);
        } catch (Exception ex) {
            return null;
        }
        return stat.getProperty(key);
    }
}
