package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * One element of a plugin descriptor.
 */
public class Element {

    private final org.w3c.dom.Element dom;

    Element(final org.w3c.dom.Element dom) {
        this.dom = dom;
    }

    /**
     * Returns null when the attribute is absent.
     */
    public String getAttribute(final String name) {
        return dom.hasAttribute(name) ? dom.getAttribute(name) : null;
    }

    public Document getOwnerDocument() {
        return new Document(dom.getOwnerDocument());
    }

    /**
     * The path is a '/'-separated list of tag names below this element, such as
     * "classpath/pathelement". Matches come in document order.
     */
    public List<Element> selectElements(final String path) {
        final List<Element> ret = new ArrayList<>();
        select(dom, path.split("/"), 0, ret);
        return ret;
    }

    private static void select(final org.w3c.dom.Element parent, final String[] names, final int depth,
            final List<Element> ret) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(names[depth])) {
                if (depth == names.length - 1) {
                    ret.add(new Element((org.w3c.dom.Element) n));
                } else {
                    select((org.w3c.dom.Element) n, names, depth + 1, ret);
                }
            }
        }
    }
}
