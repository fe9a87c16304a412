/*
 * Wraps a parsed W3C DOM document and hands out its root element wrapped in the package's own
 * Element type.
 */
package de.bramezo.trizia;

/**
 * A parsed plugin descriptor.
 */
public class Document {

    private final org.w3c.dom.Document dom;

    Document(final org.w3c.dom.Document dom) {
        this.dom = dom;
    }

    public Element getDocumentElement() {
        return new Element(dom.getDocumentElement());
    }
}
