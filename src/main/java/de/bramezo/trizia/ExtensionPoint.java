package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

/**
 * A point that plugins extend. The built-in points have no xml.
 */
public class ExtensionPoint {

    private final Element xml;

    private final List<Extension> extensions = new ArrayList<>();

    public ExtensionPoint(final Element xml) {
        this.xml = xml;
    }

    public void addExtension(final Extension extension) {
        extensions.add(extension);
    }

    /**
     * In the order added.
     */
    public List<Extension> getExtensions() {
        return extensions;
    }
}
