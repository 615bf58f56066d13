/* Stand-in for the product's upgrade utility (outside code, not available here). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ExePpmCommonUtil {
    private static final ExePpmCommonUtil INSTANCE = new ExePpmCommonUtil();

    public static ExePpmCommonUtil getInstance() {
        return INSTANCE;
    }

    /** The product server drops its cached configuration here; this stand-in has no server cache to drop. */
    public void deleteConfigPropsFromDB() {
    }

    public void removeSeqGenStartValueFromCustomerConfigXML() throws Exception {
        Path file = Paths.get(FileConstants.CUSTOMER_CONFIG_XML);
        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, xml.replaceAll("[ \\t]*<configuration name=\"SeqGenStartValue\"[^>]*/>\\r?\\n?", "").getBytes(StandardCharsets.UTF_8));
    }
}
