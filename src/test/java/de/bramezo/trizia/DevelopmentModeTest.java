/*
 * Starts the launcher once in development mode with a pluginurl argument, then checks three
 * results. The descriptor at that URL replaces the launcher's own plugin. Resources are looked up
 * in a plugin's out folder under ../../alpha before its plugin folder. findLibrary returns the
 * first folder that holds the library.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One launcher start with "pluginurl /app/plugin.xml development true"; "../../alpha/out" lies in
 * target/.
 */
class DevelopmentModeTest {

    /**
     * mapLibraryName gives this platform's file name for a library called probe, so the fixture
     * files match the name that findLibrary receives.
     */
    private static final String LIB = System.mapLibraryName("probe");

    @BeforeAll
    static void start() throws Exception {
        // Also clears ../../alpha, which lies outside the plugins folder.
        Fixture.reset("plugins", "config", "../../alpha");
        Fixture.write("plugins/alpha/plugin.xml", "<plugin id='alpha' version='1.0'/>");
        Fixture.write("plugins/alpha/x.txt", "plugin");
        Fixture.write("plugins/alpha/" + LIB, "");
        Fixture.write("../../alpha/out/x.txt", "out");
        Fixture.write("../../alpha/out/" + LIB, "");
        new ExtensionManager(new String[] {"pluginurl", "/app/plugin.xml", "development", "true"});
    }

    @Test
    void pluginurlNamesTheLaunchersDescriptor() {
        // The launcher's own id is expected to stay unregistered, while plugin app at version 2.0
        // comes from the descriptor named by pluginurl.
        assertNull(ExtensionManager.getPlugin("de.bramezo.trizia"));
        assertEquals("2.0", ExtensionManager.getPlugin("app").getVersion());
    }

    @Test
    void outFolderComesBeforeThePluginFolder() throws Exception {
        assertEquals("out", Fixture.read(ExtensionManager.getPlugin("alpha").getResource("x.txt")));
    }

    @Test
    void findLibraryTakesTheFirstFolder() {
        ExtensionClassLoader loader = ExtensionManager.getPlugin("alpha").getClassLoader();
        // Both folders hold an empty library file, and the out folder's copy is expected. A name
        // with no file gives null.
        assertEquals(new File("../../alpha/out", LIB).getAbsolutePath(), loader.findLibrary("probe"));
        assertNull(loader.findLibrary("absent"));
    }
}
