/* Stand-in for the product's persistence layer (outside code, not available here): only what the backup and restore call. */
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads and writes the name/value entries of a configuration file: {@code <configuration name="..." value="..."/>}. */
public class ConfigurationParser {
    private final XMLDataReader reader;

    public ConfigurationParser(String fileName) throws Exception {
        reader = new XMLDataReader(fileName, false);
    }

    public String getConfigurationValue(String name) {
        for (Object node : reader.getRootChildNodes()) {
            XMLNode xmlNode = (XMLNode) node;
            if ("configuration".equals(xmlNode.getNodeName()) && name.equals(xmlNode.getAttribute("name"))) {
                return (String) xmlNode.getAttribute("value");
            }
        }
        return null;
    }

    /** Adds or replaces each name/value entry of the customer configuration file. */
    public static void writeExtendedPersistenceConfFile(Map nameVsValue, Object unusedA, Object unusedB, Object unusedC) throws Exception {
        Path file = Paths.get(FileConstants.CUSTOMER_CONFIG_XML);
        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        for (Object key : nameVsValue.keySet()) {
            String name = key.toString();
            String entry = "<configuration name=\"" + name + "\" value=\"" + nameVsValue.get(key) + "\"/>";
            Matcher existing = Pattern.compile("<configuration name=\"" + Pattern.quote(name) + "\"[^>]*/>").matcher(xml);
            if (existing.find()) {
                xml = existing.replaceAll(Matcher.quoteReplacement(entry));
            } else {
                int end = xml.lastIndexOf("</");
                xml = xml.substring(0, end) + "    " + entry + "\n" + xml.substring(end);
            }
        }
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
    }
}
