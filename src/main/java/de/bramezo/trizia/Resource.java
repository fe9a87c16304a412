package de.bramezo.trizia;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A file found on a plugin's class path, in a folder or in a jar.
 */
public interface Resource {

    InputStream getInputStream() throws IOException;

    URL getURL() throws IOException;
}
