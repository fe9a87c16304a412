/*
 * Test helpers that build plugin folders, jars and class bytes relative to the working directory
 * and read them back as UTF-8 text, so each test can start from a known layout.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Builds plugin folders below the tests' working directory.
 */
final class Fixture {

    /**
     * Deletes each path that exists, with everything below it; paths that do not exist are
     * skipped.
     */
    static void reset(final String... paths) throws IOException {
        for (String path : paths) {
            if (new File(path).exists()) {
                try (Stream<java.nio.file.Path> s = Files.walk(new File(path).toPath())) {
                    // Reverse order puts children before their parents, so each folder is already
                    // empty when it is deleted. The results of delete are ignored.
                    s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    static void write(final String path, final String text) throws IOException {
        // Text is stored as UTF-8, matching read.
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(final String path, final byte[] data) throws IOException {
        // The path must include a parent folder; any missing folders are created first.
        new File(path).getParentFile().mkdirs();
        // Replaces the file if it already exists.
        Files.write(new File(path).toPath(), data);
    }

    static void jar(final String path, final String entry, final byte[] data) throws IOException {
        new File(path).getParentFile().mkdirs();
        // Writes a jar with a single entry and no manifest; closing the stream finishes the
        // archive.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(path))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(data);
        }
    }

    static byte[] probeClass() throws IOException {
        // Takes the compiled Probe from the test class path; these bytes are copied into the
        // fixture folders and jars.
        return ExtensionClassLoader.readAll(Probe.class.getResourceAsStream("Probe.class"));
    }

    static String read(final URL url) throws IOException {
        // Decodes as UTF-8, matching write.
        return new String(ExtensionClassLoader.readAll(url.openStream()), StandardCharsets.UTF_8);
    }
}
