/* Stand-in for the product's persistence layer (outside code, not available here): only what the backup and restore call. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;

/** Loads data dictionaries: {@code <conf>/data-dictionary.xml} at start, {@code <conf>/<module>/data-dictionary.xml} per module. */
public class PersistenceInitializer {
    private static String confDir;

    public static void initialize(String serverConf) throws Exception {
        confDir = serverConf;
        load(new File(serverConf, "data-dictionary.xml"));
    }

    public static void loadModule(String moduleName) throws Exception {
        load(new File(confDir + File.separator + moduleName, "data-dictionary.xml"));
    }

    private static void load(File file) throws Exception {
        if (file.exists()) {
            DataDictionary dictionary = PersistenceUtil.getDataDictionary(file.toURI().toURL());
            MetaDataUtil.addDataDictionaryConfiguration(dictionary);
            DataAccess.addDataDictionary(dictionary);
        }
    }
}
