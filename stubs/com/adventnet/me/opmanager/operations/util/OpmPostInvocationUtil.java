/* Stand-in for the product's OpmPostInvocationUtil (outside code, not available here). */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.nms.util.NmsUtil;

public class OpmPostInvocationUtil {
    /** The probe name of the interface list (probeName), or null. */
    public static String getProbeName() throws Exception {
        return NmsUtil.loadInterfacesList().getProperty("probeName");
    }
}
