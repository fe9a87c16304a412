/*
 * Serves one entry of a class path jar: the stream reads the entry through the JarFile that is
 * already open, and the URL names the entry with the jar: scheme.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An entry of a class path jar.
 */
public class JarFileResource implements Resource {

    private final File jar;

    private final JarFile jarFile;

    private final JarEntry entry;

    private final String name;

    public JarFileResource(final File jar, final JarFile jarFile, final JarEntry entry, final String name) {
        this.jar = jar;
        this.jarFile = jarFile;
        this.entry = entry;
        this.name = name;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Reads through the shared jarFile, so that JarFile must stay open for as long as streams
        // are being made.
        return jarFile.getInputStream(entry);
    }

    @Override
    public URL getURL() throws IOException {
        // Joins the jar's file URL and the entry name with "!/". For example, name x/Y.class gives
        // jar:, then the jar's URL, then !/x/Y.class.
        return new URL("jar:" + ExtensionClassLoader.createFileURL(jar) + "!/" + name);
    }
}
