/* Stand-in for the product's utility class: only the product directory (outside code, not available here). */
package com.adventnet.nms.util;

public class PureUtils {
    /** The product directory: webnms.rootdir, or the working directory when it is not set. */
    public static String rootDir = System.getProperty("webnms.rootdir", System.getProperty("user.dir"));
}
