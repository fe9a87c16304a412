/*
 * Discovers plugin descriptors, gives each plugin its own ExtensionClassLoader, wires extensions
 * to extension points and starts runner extensions, all through static state shared by the
 * process. The constructor stores the command-line arguments and runs init. init registers the
 * "root" and runner points and scans the configured plugin directories plus one descriptor on the
 * class path, keeping the highest version per ID. It then loads each plugin with its dependencies
 * first, registers every plugin's extensions, and starts each runner's runClass in its own thread.
 * Extensions are registered only after all plugins load, because registerExtensions drops any
 * extension whose point is not yet declared.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ExtensionManager {
    private static final Logger LOG = Logger.getLogger(ExtensionManager.class.getName());

    /**
     * init starts the extensions on this point through their runClass attribute.
     */
    public static final String RUN_EXTENSION_POINT = "platform.runners";
    /**
     * Point ID to point, shared by all plugins, so a later declaration with the same ID replaces
     * the earlier one.
     */
    private static HashMap<String, ExtensionPoint> extensionPoints = new HashMap<String, ExtensionPoint>();

    /**
     * Notified in order for each registered extension; a listener added after init misses the
     * extensions registered during it.
     */
    private static List<ExtensionsListener> registryListeners = new ArrayList<>(5);
    /**
     * Loaded plugins by ID; an ID is put here only after its dependencies loaded and its extension
     * points were registered.
     */
    private static HashMap<String, Plugin> plugins = new HashMap<>();
    /**
     * IDs whose load has started; never cleared, so a second loadPlugin call for the same ID does
     * nothing.
     */
    private static Set<String> loading = new HashSet<>();
    /**
     * Set by the constructor; must be set before getArgumentValue is called.
     */
    private static String[] args = null;

    public ExtensionManager(final String[] args) {
        ExtensionManager.args = args;
        init();
    }

    void init() {
        registerExtensionPoint("root", new ExtensionPoint(null));
        registerExtensionPoint(RUN_EXTENSION_POINT, new ExtensionPoint(null));
        try {
            Properties baseproperties = new Properties();
            // Default plugin directory list, replaced if config/baseconfig.properties sets the
            // key; the file is optional.
            baseproperties.setProperty("trizia.plugin.dirs", "plugins");
            File f = new File("config/baseconfig.properties");
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    baseproperties.load(in);
                }
            }
            // check for properties
            String[] pluginpath = baseproperties.getProperty("trizia.plugin.dirs").split(",");
            // Descriptors by ID; this local map shadows the static plugins field, which holds
            // loaded plugins.
            HashMap<String, PluginDescriptor> plugins = new HashMap<>();
            for (int i = 0; pluginpath != null && i < pluginpath.length; i++) {
                findPlugins(plugins, new File(pluginpath[i]));
            }
            // The class path descriptor goes through the same version check, so it can also
            // replace a scanned directory and delete it.
            loadFromURL(plugins, getArgumentValue("pluginurl", "/config/plugin.xml"));

            // HashMap order is arbitrary; loadPlugin loads dependencies on demand and skips IDs
            // already loaded.
            for (String id : plugins.keySet()) {
                PluginDescriptor pd = plugins.get(id);
                loadPlugin(plugins, pd);
            }
            // Runs after every plugin is loaded, so an extension can target a point declared by
            // any plugin.
            for (Plugin pl : ExtensionManager.plugins.values()) {
                ExtensionManager.registerExtensions(pl);
            }

            ExtensionPoint eprun = ExtensionManager.getExtensionPoint(RUN_EXTENSION_POINT);
            for (Extension ext : eprun.getExtensions()) {
                startExtension(ext);
            }

        } catch (Exception e) {
            // Any failure, including a missing dependency, skips all later steps of init; it is
            // only printed, and the constructor still returns.
            e.printStackTrace();
        }
    }

    /**
     * Each subdirectory is checked for pluginx.xml first, then plugin.xml. The ID
     * "de.bramezo.trizia" is skipped. For a duplicate ID, the directory of the lower version is
     * deleted from disk. On equal versions, the one found later is deleted.
     */
    private static HashMap<String, PluginDescriptor> findPlugins(HashMap<String, PluginDescriptor> plugins, File dir)
            throws ParserConfigurationException, IOException, SAXException {
        if (dir.exists()) {
            File[] plugindirs = dir.listFiles();
            for (int i = 0; i < plugindirs.length; i++) {
                File f = new File(plugindirs[i], "pluginx.xml");
                if (!f.exists()) {
                    f = new File(plugindirs[i], "plugin.xml");
                }
                if (f.exists()) {
                    Document d = Trizia.read(f);
                    Element e = d.getDocumentElement();
                    String id = e.getAttribute("id");
                    if (!id.equals("de.bramezo.trizia")) {
                        String version = e.getAttribute("version");

                        PluginDescriptor plu = new PluginDescriptor();
                        plu.dir = plugindirs[i].toString();
                        plu.version = version;
                        plu.xml = d;
                        PluginDescriptor old = plugins.get(id);
                        // compareVersions(old, new) is positive only when the new version is
                        // higher, e.g. old 1.2 and new 1.10 gives 1.
                        if (old == null || compareVersions(old.version, plu.version) > 0) {
                            plugins.put(id, plu);
                            System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
                            if (old != null) {
                                System.out.println("Deleting OLD Plugin. Version: " + id + "; " + old.version + "; " + old.dir);
                                delete(new File(old.dir), true);
                            }
                        } else {
                            if (plu != null) {
                                System.out.println("Deleting OLD Plugin. Version: " + id + "; " + version + "; " + plu.dir);
                                delete(new File(plu.dir), true);
                            }
                        }
                    }
                }
            }
        }
        return plugins;
    }

    /**
     * Returns 1 when ver2 is higher, -1 when ver1 is higher and 0 when equal, the reverse of the
     * compareTo sign. Parts are compared as integers left to right, then the longer one wins: 1.2
     * vs 1.10 gives 1, 1.2 vs 1.2.0 gives 1, 2.0 vs 1.9 gives -1. A non-numeric part makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int compareVersions(String ver1, String ver2) {
        int ret = 0;
        String[] spl1 = ver1.split("\\.");
        String[] spl2 = ver2.split("\\.");
        int[] v1 = new int[spl1.length];
        int[] v2 = new int[spl2.length];
        for (int i = 0; i < v1.length; i++) {
            v1[i] = Integer.parseInt(spl1[i]);
        }
        for (int i = 0; i < v2.length; i++) {
            v2[i] = Integer.parseInt(spl2[i]);
        }
        // maxlen is the shorter length, so only positions both versions have are compared here.
        int maxlen = v1.length > v2.length ? v2.length : v1.length;
        for (int i = 0; i < maxlen; i++) {
            if (v1[i] < v2[i]) {
                ret = 1;
                break;
            }
            if (v1[i] > v2[i]) {
                ret = -1;
                break;
            }
        }
        if (ret == 0 && v1.length != v2.length) {
            ret = v1.length > v2.length ? -1 : 1;
        }
        return ret;
    }

    private static HashMap<String, PluginDescriptor> loadFromURL(HashMap<String, PluginDescriptor> plugins, String path)
            throws ParserConfigurationException, IOException, SAXException {
        // Resolved through the class loader of this class, so the default /config/plugin.xml is
        // looked up on the application class path; a missing resource is skipped.
        URL u = ExtensionManager.class.getResource(path);
        if (u != null) {
            Document d = Trizia.read(u);
            Element e = d.getDocumentElement();
            String id = e.getAttribute("id");
            String version = e.getAttribute("version");
            PluginDescriptor plu = new PluginDescriptor();
            plu.version = version;
            // the plugin directory is two levels above the plugin.xml URL
            String s = u.toString();
            // E.g. file:/app/myplugin/config/plugin.xml gives d2 file:/app/myplugin/config and dir
            // file:/app/myplugin.
            String d2 = s.substring(0, s.lastIndexOf("/"));
            plu.dir = d2.substring(0, d2.lastIndexOf("/"));
            plu.xml = d;
            PluginDescriptor old = plugins.get(id);
            if (old == null || compareVersions(old.version, plu.version) > 0) {
                plugins.put(id, plu);
                System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
                if (old != null) {
                    System.out.println("Deleting OLD Plugin. Version: " + id + "; " + old.version + "; " + old.dir);
                    delete(new File(old.dir), true);
                }
            } else {
                if (plu != null) {
                    System.out.println("Deleting OLD Plugin. Version: " + id + "; " + version + "; " + plu.dir);
                    delete(new File(plu.dir), true);
                }
            }
        }
        return plugins;
    }

    /**
     * Deletes children before the directory, since File.delete fails on a non-empty directory;
     * failures are not reported.
     */
    private static void delete(File file, boolean deleteContents) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory() && deleteContents) {
            String[] list = file.list();
            for (int i = 0; i < list.length; i++) {
                delete(new File(file, list[i]), deleteContents);
            }
        }
        file.delete();
    }

    /**
     * A dir containing ":/" is taken as a URL string, otherwise as a file path. Only the first
     * load of an ID has any effect, so a dependency cycle ends with the not-found error. An
     * existing loader registered for the ID is reused.
     */
    private static void loadPlugin(HashMap<String, PluginDescriptor> plugins, PluginDescriptor plu) throws MalformedURLException {
        Element pluginElement = plu.xml.getDocumentElement();
        Plugin plugin = new Plugin(pluginElement);
        // A URL dir, such as the one from loadFromURL, gets a trailing slash to make it a
        // directory URL; a plain path becomes a file URL.
        if (plu.dir.contains(":/")) {
            plugin.setPath(new URL(plu.dir + "/"));
        } else {
            plugin.setPath(new File(plu.dir).toURI().toURL());
        }
        String id = pluginElement.getAttribute("id");
        System.out.println("ID: " + id + "; PATH: " + plugin.getPath());
        String version = pluginElement.getAttribute("version");
        // Both checks are needed: plugins covers loads that finished, and loading covers IDs on
        // the current recursion path.
        if (ExtensionManager.plugins.get(id) == null && loading.add(id)) {
            ExtensionClassLoader loader = ExtensionClassLoader.getClassLoader(id);
            if (loader == null) {
                // The constructor registers the loader under the ID, so other plugins can already
                // resolve classes through it.
                loader = new ExtensionClassLoader(ExtensionManager.class.getClassLoader(), id);
            }
            // Development mode comes from the system property or a "development true" argument
            // pair. Its output folder is added first, so it is searched before the plugin
            // directory.
            if (System.getProperty("development", "false").equals("true")
                    || getArgumentValue("development", "false").equals("true")) {
                System.out.println("Development Mode aktive. Adding Plugins output path to the classpath: " + "../../" + id
                        + "/out");
                loader.addClassPathElement("../../" + id + "/out");
            }
            plugin.setClassLoader(loader);

            System.out.println("Adding Classpath element: " + plu.dir);
            loader.addClassPathElement(plu.dir);

            List<Element> pvpaths = pluginElement.selectElements("classpath/pathelement");
            for (Element pv : pvpaths) {
                String path = pv.getAttribute("value");
                // Path elements are resolved relative to the plugin directory.
                path = new File(plu.dir, path).toString();
                System.out.println("Adding Classpath element: " + path);
                loader.addClassPathElement(path);
            }

            System.out.println("Loading Plugin: " + id + " " + version);
            List<Element> deps = pluginElement.selectElements("dependencies/plugin");
            // Each dependency is loaded before this plugin is recorded. An ID absent from the
            // descriptor map, or one caught in a cycle, throws and aborts init.
            for (Element dep : deps) {
                String did = dep.getAttribute("id");
                System.out.println("Plugin " + getDeclaringPlugin(dep) + " requires plugin: " + did);
                if (ExtensionManager.plugins.get(did) == null) {
                    if (plugins.get(did) != null) {
                        loadPlugin(plugins, plugins.get(did));
                    }
                } else {
                    System.out.println("Required Plugin already loaded: " + did);
                }
                if (ExtensionManager.plugins.get(did) == null) {
                    throw new RuntimeException("Required Plugin is not found: " + did);
                }
            }
            // Extension points are registered during loading, so they exist before init registers
            // any extension.
            registerExtensionPoints(plugin);
            System.out.println("Plugin loaded: " + id + "; version: " + version);
            ExtensionManager.plugins.put(id, plugin);
        }
    }

    /**
     * Looks up the id of the root element of the element's document, so it returns null while that
     * plugin is still loading.
     */
    public static Plugin getDeclaringPlugin(final Element e) {
        Element plugin = e.getOwnerDocument().getDocumentElement();
        String id = plugin.getAttribute("id");
        return plugins.get(id);
    }

    public static Plugin getPlugin(String id) {
        return plugins.get(id);
    }

    public static void dump() {
        Iterator<String> it = plugins.keySet().iterator();
        while (it.hasNext()) {
            System.out.println("" + it.next());
        }
    }

    public static void addExtensionsListener(final ExtensionsListener listener) {
        registryListeners.add(listener);
    }

    public static void registerExtensionPoint(final String pointid, final ExtensionPoint ep) {
        extensionPoints.put(pointid, ep);
    }

    public static void unregisterExtensionPoint(final String pointid) {
        extensionPoints.remove(pointid);
    }

    /**
     * A missing point attribute means "root". An undeclared point is logged, and the extension is
     * neither added nor announced.
     */
    public static void registerExtensions(final Plugin plugin) throws MalformedURLException {
        List<Element> extensions = plugin.getXml().selectElements("extension");
        for (final Element e : extensions) {
            Extension ext = new Extension(e);
            ext.setPlugin(plugin);
            String point = e.getAttribute("point");
            if (point == null) {
                point = "root";
            }
            LOG.fine("EXT POINT: " + point);
            ExtensionPoint ep = extensionPoints.get(point);

            if (ep == null) {
                LOG.warning("Undefined ExtensionPoint: " + point + " in plugin: " + plugin.getPath());
                continue;
            }
            ep.addExtension(ext);

            final ExtensionEvent ee = new ExtensionEvent(ext);
            // Listeners hear each extension right after it is added, in the order they were
            // registered.
            for (int i = 0; i < registryListeners.size(); i++) {
                registryListeners.get(i).extensionRegistered(ee);
            }
        }
    }

    /**
     * Overwrites any point with the same ID, including root and platform.runners.
     */
    public static void registerExtensionPoints(final Plugin plugin) throws MalformedURLException {
        List<Element> extensionpoints = plugin.getXml().selectElements("extension-point");
        for (final Element e : extensionpoints) {
            final ExtensionPoint exp = new ExtensionPoint(e);
            String id = e.getAttribute("id");
            extensionPoints.put(id, exp);
            LOG.fine("register extension point: " + id);
        }
    }

    /**
     * Starts the runClass of the given extension in a new thread.
     * 
     * @param e
     *            the extension to start
     */
    private void startExtension(final Extension e) {
        String cname = e.getXml().getAttribute("runClass");
        if (cname != null) {
            try {
                // Uses the class loader of the extension's plugin. The class must implement
                // Runnable and have a no-arg constructor. A failure is printed and the other
                // runners still start.
                final Runnable r = (Runnable) e.getPlugin().getClassLoader().loadClass(cname).newInstance();
                final Thread th = new Thread(r, "Starter " + cname);
                th.start();
            } catch (final Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public static ExtensionPoint getExtensionPoint(String point) {
        return extensionPoints.get(point);
    }

    public static String[] getArguments() {
        return args;
    }

    /**
     * Treats args as key-value pairs and returns the token after the first occurrence of key that
     * has one, e.g. {"pluginurl", "/x.xml"} gives /x.xml. A key in last position has no value and
     * yields the default.
     */
    public static String getArgumentValue(String key, String defaultvalue) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(key)) {
                if (i + 1 < args.length) {
                    return args[i + 1];
                }
            }
        }
        return defaultvalue;
    }

    /**
     * Find all resources (directories are also retrieved) in a given directory using the plugin class loaders.
     * 
     * @param name
     *            The directory to search
     * @return The URLs of all resources found
     * @throws IOException
     */
    public static Enumeration<URL> getResourcesFromDir(final String name) throws IOException {
        return ExtensionClassLoader.getResourcesFromDir(name);
    }
}
