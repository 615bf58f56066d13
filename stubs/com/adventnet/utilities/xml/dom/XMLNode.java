/* Stand-in for the product's XML node (outside code, not available here). */
package com.adventnet.utilities.xml.dom;

import org.w3c.dom.Element;

public class XMLNode {
    private final Element element;

    XMLNode(Element element) {
        this.element = element;
    }

    public String getNodeName() {
        return element.getNodeName();
    }

    public int getNodeType() {
        return element.getNodeType();
    }

    /** The attribute's value, or null when the node has no such attribute. */
    public Object getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
