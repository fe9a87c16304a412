package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

/**
 * A point that plugins extend. The built-in points have no xml, and nothing reads it yet.
 */
public class ExtensionPoint {

    private final List<Extension> extensions = new ArrayList<>();

    public ExtensionPoint(final Element xml) {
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
