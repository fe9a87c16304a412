/*
 * Starts the launcher over a single plugin whose dependency ghost exists nowhere. From the
 * captured stderr, it checks that the failure names ghost and that lonely stays unregistered.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MissingDependencyTest {

    @Test
    void missingDependencyEndsTheLoadWithItsId() throws Exception {
        // Clears config as well, so that no base config from another test points at other plugin
        // folders.
        Fixture.reset("plugins", "config");
        Fixture.write("plugins/lonely/plugin.xml", "<plugin id='lonely' version='1.0'>"
                + "<dependencies><plugin id='ghost'/></dependencies></plugin>");
        PrintStream stderr = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The constructor is expected to return, reporting the failure on stderr instead of
        // throwing, so stderr is captured and then restored in finally.
        System.setErr(new PrintStream(buf, true));
        try {
            new ExtensionManager(new String[0]);
        } finally {
            System.setErr(stderr);
        }
        assertNull(ExtensionManager.getPlugin("lonely"));
        assertTrue(buf.toString().contains("RuntimeException: Required Plugin is not found: ghost"), buf.toString());
    }
}
