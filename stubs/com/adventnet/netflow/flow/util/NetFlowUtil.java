/* Stand-in for the flow module's NetFlowUtil (outside code, not available here). */
package com.adventnet.netflow.flow.util;

import com.adventnet.nms.util.FileConstants;

import java.io.FileInputStream;
import java.util.Properties;

public class NetFlowUtil {
    public static Boolean coldStart = Boolean.FALSE;

    /** Publishes the configured database type as the system property db.type. */
    public static void setSystemVariableForDBType() throws Exception {
        Properties dbProps = new Properties();
        try (FileInputStream in = new FileInputStream(FileConstants.DBPARAMS_CONF)) {
            dbProps.load(in);
        }
        System.setProperty("db.type", dbProps.getProperty("dbServerName").toLowerCase());
    }
}
