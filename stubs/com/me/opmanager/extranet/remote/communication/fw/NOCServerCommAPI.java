/* Plain stand-in for the central-server communication API (a server that commands other machines; not rebuilt). */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class NOCServerCommAPI {
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    /** No central server is configured here, so there is nothing to report. */
    public Properties checkStartupNocProperties() {
        Properties result = new Properties();
        result.setProperty("ErrorMessage", "");
        return result;
    }

    /** The region of this probe from the interface list (regionID), or null. */
    public String getRegionID() throws Exception {
        return NmsUtil.loadInterfacesList().getProperty("regionID");
    }
}
