/*
 * Serves a class path file that lies in a folder: the stream reads the file directly, and
 * ExtensionClassLoader.createFileURL builds the URL.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource in a class path folder.
 */
public class FileResource implements Resource {

    private final File file;

    public FileResource(final File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream, and the caller must close it.
        return new FileInputStream(file);
    }

    @Override
    public URL getURL() throws IOException {
        return ExtensionClassLoader.createFileURL(file);
    }
}
