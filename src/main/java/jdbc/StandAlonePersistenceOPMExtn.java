package jdbc;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;

import java.io.File;

/**
 * Brings persistence up outside the product server, from the data dictionary in server.conf, and
 * creates the tables it defines that the database does not hold yet.
 */
public class StandAlonePersistenceOPMExtn {

    public void runStandAlone() throws Exception {
        String confDir = System.getProperty("server.conf");
        PersistenceInitializer.initialize(confDir);
        File dictionary = new File(confDir, "data-dictionary.xml");
        DataAccess.createTables(PersistenceUtil.getDataDictionary(dictionary.toURI().toURL()).getName());
    }
}
