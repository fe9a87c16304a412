/*
 * The program entry hands its command-line arguments to a new ExtensionManager, and two helpers
 * parse an XML file or URL into the package's Document wrapper.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Starts the launcher and reads plugin descriptors.
 */
public class Trizia {

    public static void main(final String[] args) {
        new ExtensionManager(args);
    }

    public static Document read(final File file) throws ParserConfigurationException, IOException, SAXException {
        // Each call builds a fresh default factory, so parsing is not namespace-aware, and
        // malformed XML surfaces as SAXException.
        return new Document(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
    }

    public static Document read(final URL url) throws ParserConfigurationException, IOException, SAXException {
        // The URL goes in as a string, which the parser takes as a system id and opens itself.
        return new Document(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()));
    }
}
