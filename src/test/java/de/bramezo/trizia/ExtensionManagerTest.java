/*
 * Runs the launcher once before all tests. The base config names two plugin folders. In the
 * fixture, alpha depends on beta, beta stands in both folders at different versions, and one
 * folder claims the launcher's own id. Two listeners record each registration, and stdout is
 * captured. The tests then read this shared result: which versions and folders win, the load
 * order, the listener calls, the runner's thread, class and resource lookup across the plugin
 * loaders, and concurrent loading in a fresh loader.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One launcher start over plugins/ and extra/: alpha depends on beta, beta stands in both folders.
 */
class ExtensionManagerTest {

    /**
     * Entry name of the probe class, used both inside alpha's jar and as a path under beta's
     * classes folder.
     */
    private static final String PROBE = "de/bramezo/trizia/Probe.class";

    /**
     * Filled by the two listeners registered in start, one entry per listener per registered
     * extension, in call order.
     */
    private static final List<String> told = new ArrayList<>();

    /**
     * Stdout captured while the launcher ran; dependenciesLoadFirst looks for the load messages in
     * it.
     */
    private static String out;

    @BeforeAll
    static void start() throws Exception {
        Fixture.reset("plugins", "extra", "config");
        // Lists plugins, then extra, as the folders to scan.
        Fixture.write("config/baseconfig.properties", "trizia.plugin.dirs=plugins,extra");
        // alpha declares its jar, a dependency on beta, its own point, and four extensions. One
        // has a class and a ref that does not resolve. One targets an unknown point, one has no
        // point, and one is a runner on platform.runners.
        Fixture.write("plugins/alpha/plugin.xml", "<plugin id='alpha' version='1.0'>"
                + "<classpath><pathelement value='lib/alpha.jar'/></classpath>"
                + "<dependencies><plugin id='beta'/></dependencies>"
                + "<extension-point id='alpha.point'/>"
                + "<extension point='alpha.point' class='de.bramezo.trizia.Probe' ref='no.such.Clazz'/>"
                + "<extension point='nowhere'/><extension/>"
                + "<extension point='platform.runners' runClass='de.bramezo.trizia.Probe'/></plugin>");
        Fixture.jar("plugins/alpha/lib/alpha.jar", PROBE, Fixture.probeClass());
        // beta-old and extra/beta share the id beta, and 1.10 is expected to beat 1.9. So versions
        // compare part by part as numbers (10 > 9), not as text, where "1.9" would sort higher.
        Fixture.write("plugins/beta-old/plugin.xml", "<plugin id='beta' version='1.9'/>");
        // This folder uses the launcher's own id; it is expected to stay on disk without replacing
        // the launcher's plugin.
        Fixture.write("plugins/self/plugin.xml", "<plugin id='de.bramezo.trizia' version='9.0'/>");
        // extra/beta holds pluginx.xml at 1.10 and plugin.xml at 9.0; the tests expect 1.10, so
        // pluginx.xml is the descriptor that counts.
        Fixture.write("extra/beta/pluginx.xml", "<plugin id='beta' version='1.10'>"
                + "<classpath><pathelement value='classes'/></classpath></plugin>");
        Fixture.write("extra/beta/plugin.xml", "<plugin id='beta' version='9.0'/>");
        Fixture.write("extra/beta/data/note.txt", "note");
        // Gives beta its own copy of Probe in a folder, so beta can define the class apart from
        // alpha's jar.
        Fixture.write("extra/beta/classes/" + PROBE, Fixture.probeClass());

        // Listeners are added before the manager starts, so they hear every registration.
        ExtensionManager.addExtensionsListener(e -> told.add("1 " + ((Extension) e.getSource()).getXml().getAttribute("point")));
        ExtensionManager.addExtensionsListener(e -> told.add("2 " + ((Extension) e.getSource()).getXml().getAttribute("point")));
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Stdout goes to a buffer and is restored in finally, even if the start throws.
        System.setOut(new PrintStream(buf, true));
        try {
            // mode is followed by a value, while last is the final argument and has none.
            new ExtensionManager(new String[] {"mode", "fast", "last"});
        } finally {
            System.setOut(stdout);
        }
        out = buf.toString();
    }

    @Test
    void discoveryKeepsTheHighestVersionAndSkipsTheLauncher() {
        // Expects the losing beta folder to be deleted and the winner kept. The launcher's plugin
        // keeps version 1.0 and a classes/ path rather than taking plugins/self at 9.0.
        assertEquals("1.10", ExtensionManager.getPlugin("beta").getVersion());
        assertFalse(new File("plugins/beta-old").exists());
        assertTrue(new File("extra/beta").exists());
        assertTrue(new File("plugins/self").exists());
        Plugin launcher = ExtensionManager.getPlugin("de.bramezo.trizia");
        assertEquals("1.0", launcher.getVersion());
        assertTrue(launcher.getPath().toString().endsWith("/classes/"), launcher.getPath().toString());
    }

    @Test
    void dependenciesLoadFirst() {
        assertTrue(out.indexOf("Plugin loaded: beta") >= 0);
        // indexOf gives -1 for a missing line, so the first assert guards the ordering check.
        assertTrue(out.indexOf("Plugin loaded: beta") < out.indexOf("Plugin loaded: alpha"), out);
        assertTrue(ExtensionManager.getPlugin("alpha").getPath().toString().endsWith("/plugins/alpha/"));
    }

    @Test
    void registryTellsListenersInOrderAndSkipsUnknownPoints() {
        // Each kept extension yields one entry per listener, listener 1 first. The extension on
        // nowhere is absent, and the one with no point attribute shows as null.
        assertEquals(List.of("1 alpha.point", "2 alpha.point", "1 null", "2 null", "1 platform.runners",
                "2 platform.runners"), told);
        Plugin alpha = ExtensionManager.getPlugin("alpha");
        Extension ext = ExtensionManager.getExtensionPoint("alpha.point").getExtensions().get(0);
        assertSame(alpha, ext.getPlugin());
        assertSame(alpha, ExtensionManager.getDeclaringPlugin(ext.getXml()));
        // The extension without a point is expected to be the only one under root.
        assertEquals(1, ExtensionManager.getExtensionPoint("root").getExtensions().size());
        // mode takes the argument after it; last has nothing after it and so gets the default.
        assertEquals("fast", ExtensionManager.getArgumentValue("mode", "slow"));
        assertEquals("none", ExtensionManager.getArgumentValue("last", "none"));
    }

    @Test
    void runnerComesFromItsPluginAndRunsInItsOwnThread() throws Exception {
        // Probe is loaded through alpha's loader so that RAN and thread are read from the copy the
        // runner used, not from the test's own Probe class.
        Class<?> probe = ExtensionManager.getPlugin("alpha").getClassLoader().loadClass("de.bramezo.trizia.Probe");
        assertTrue(((CountDownLatch) probe.getField("RAN").get(null)).await(10, TimeUnit.SECONDS));
        // The runner is expected on a thread named Starter plus its class name.
        assertEquals("Starter de.bramezo.trizia.Probe", probe.getField("thread").get(null));
    }

    @Test
    void createObjectInstanceReadsTheNamedAttributeThroughThePlugin() throws Exception {
        Element runner = ExtensionManager.getExtensionPoint(ExtensionManager.RUN_EXTENSION_POINT).getExtensions().get(0).getXml();
        Element point = ExtensionManager.getExtensionPoint("alpha.point").getExtensions().get(0).getXml();
        // runClass is read through alpha, so the object's class comes from alpha's loader. ref
        // names a class that does not exist and is expected to fail with IOException.
        assertSame(ExtensionManager.getPlugin("alpha").getClassLoader(),
                Plugin.createObjectInstance(runner, "runClass").getClass().getClassLoader());
        assertThrows(IOException.class, () -> Plugin.createObjectInstance(point, "ref"));
    }

    @Test
    void classesComeFromOwnPathThenSiblingsThenParent() throws Exception {
        ExtensionClassLoader alpha = ExtensionManager.getPlugin("alpha").getClassLoader();
        ExtensionClassLoader beta = ExtensionManager.getPlugin("beta").getClassLoader();
        ExtensionClassLoader launcher = ExtensionManager.getPlugin("de.bramezo.trizia").getClassLoader();
        // Each plugin loader defines Probe from its own path. The launcher's loader has no copy
        // and is expected to take alpha's. A class from the test class path comes from the parent.
        assertSame(alpha, alpha.loadClass("de.bramezo.trizia.Probe").getClassLoader());
        assertSame(beta, beta.loadClass("de.bramezo.trizia.Probe").getClassLoader());
        assertSame(alpha, launcher.loadClass("de.bramezo.trizia.Probe").getClassLoader());
        assertSame(ExtensionManagerTest.class, alpha.loadClass("de.bramezo.trizia.ExtensionManagerTest"));
        assertThrows(ClassNotFoundException.class, () -> alpha.loadClass("no.such.Clazz"));
    }

    @Test
    void threadsLoadingOneClassAtOnceShareIt() throws Exception {
        // Fifty rounds, each with a fresh loader, in which eight tasks race to load Probe; every
        // result must be defined by that loader.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 50; round++) {
                ExtensionClassLoader loader = new ExtensionClassLoader(getClass().getClassLoader(), new String[] {"extra/beta/classes"});
                // The barrier holds all eight tasks until the last arrives, so the loadClass calls
                // overlap. Its count must not exceed the pool size, or the waiting tasks would
                // block forever.
                CyclicBarrier start = new CyclicBarrier(8);
                List<Future<Class<?>>> loads = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    loads.add(pool.submit(() -> {
                        start.await();
                        return loader.loadClass("de.bramezo.trizia.Probe");
                    }));
                }
                for (Future<Class<?>> load : loads) {
                    assertSame(loader, load.get().getClassLoader());
                }
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void resourcesComeFromFoldersAndJars() throws Exception {
        Plugin alpha = ExtensionManager.getPlugin("alpha");
        URL inJar = alpha.getResource(PROBE);
        // A class inside alpha's jar gets a jar:file: URL, and its stream must return exactly the
        // class bytes.
        assertTrue(inJar.toString().startsWith("jar:file:/"), inJar.toString());
        assertArrayEquals(Fixture.probeClass(), ExtensionClassLoader.readAll(inJar.openStream()));
        // Only beta holds data/note.txt, yet alpha is expected to find it both as a URL and as a
        // stream.
        assertEquals("note", Fixture.read(alpha.getResource("data/note.txt")));
        assertEquals("note", new String(ExtensionClassLoader.readAll(alpha.getClassLoader().getResourceAsStream("data/note.txt"))));
        // app/plugin.xml is in no fixture folder, so it is expected to come from the parent
        // loader.
        try (InputStream fromParent = alpha.getClassLoader().getResourceAsStream("app/plugin.xml")) {
            assertNotNull(fromParent);
        }
        // The launcher's loader is expected to list both Probe copies, alpha's jar first and
        // beta's classes folder second.
        List<URL> all = Collections.list(ExtensionManager.getPlugin("de.bramezo.trizia").getClassLoader().getResources(PROBE));
        assertEquals(2, all.size());
        assertEquals(inJar, all.get(0));
        assertTrue(all.get(1).toString().endsWith("/extra/beta/classes/" + PROBE));
        // getResourcesFromDir is expected to return exactly one URL, whose stream reads note.
        List<URL> dir = Collections.list(ExtensionManager.getResourcesFromDir("data"));
        assertEquals(1, dir.size());
        assertEquals("note", Fixture.read(dir.get(0)));
    }
}
