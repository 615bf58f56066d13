/* Stand-in for the product's XML reader (outside code, not available here), on the JDK's DOM parser. */
package com.adventnet.utilities.xml.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.Vector;

public class XMLDataReader {
    private final Element root;

    public XMLDataReader(String fileName, boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
    }

    /** The element children of the root element, in document order. */
    public Vector getRootChildNodes() {
        Vector nodes = new Vector();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                nodes.add(new XMLNode((Element) children.item(i)));
            }
        }
        return nodes;
    }
}
