/* Stand-in for the product's file constants: paths under the product directory (outside code, not available here). */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {
    private static final String ROOT = PureUtils.rootDir + File.separator;
    public static final String CONF_DIR = ROOT + "conf";
    public static final String BIN_DIR = ROOT + "bin" + File.separator;
    public static final String DBPARAMS_CONF = CONF_DIR + File.separator + "database_params.conf";
    public static final String ABOUT_PROPERTIES = ROOT + "html" + File.separator + "About.properties";
    public static final String DATABASE_SCHEMA_CONF = CONF_DIR + File.separator + "DatabaseSchema.conf";
    public static final String PERSISTENCE_CONF = CONF_DIR + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
    public static final String CUSTOMER_CONFIG_XML = CONF_DIR + File.separator + "customer-config.xml";
    public static final String RESTORATIONPROPS_FILE = CONF_DIR + File.separator + "restoration.properties";
    public static final String WRAPPER_CONF_FILE_NAME = "wrapper.conf";
    public static final String WRAPPER_CONF_FILE = CONF_DIR + File.separator + WRAPPER_CONF_FILE_NAME;
    public static final String NCM_DYNAMIC_DT_FILE = CONF_DIR + File.separator + "NCMdynamicDTSchema.xml";
    public static final String ARCHIVER_DIR = BIN_DIR + "7zip";
    public static final String BCP_EXECUTABLE_FILENAME = "bcp";
    public static final String BCP_EXECUTABLE = BIN_DIR + BCP_EXECUTABLE_FILENAME;
    /** Message texts that NmsUtil.GetString looks up. */
    public static final String MESSAGES_FILE = CONF_DIR + File.separator + "BackupRestoreMessages.properties";
    /** The server's interface list (serverRole and the probe's region). */
    public static final String INTERFACES_CONF = CONF_DIR + File.separator + "Interfaces.conf";
}
