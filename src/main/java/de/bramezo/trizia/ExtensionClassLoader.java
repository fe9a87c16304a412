/*
 * Loads classes, resources and native libraries for one plugin from an ordered list of directory
 * and jar paths, then falls back to every other registered plugin loader and finally to the
 * parent. Loaders built with a plugin ID register in a static map sorted by ID. loadClass,
 * getResourceAsStream and findResource walk the other loaders in that map only after this loader's
 * own paths find nothing; findResources merges matches from all loaders. Every lookup ends in
 * findResourcesInternal, which checks directories on disk and reads jars through a per-loader
 * cache of JarCacheObject entries. Paths are appended with addClassPathElement, and earlier paths
 * win.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ExtensionClassLoader extends ClassLoader {

    /**
     * Search order of this loader. Entries ending in ".jar" or starting with "jar:" are treated as
     * jar files, and any other entry is a directory resolved with new File(path, name). The array
     * grows one element at a time through addClassPathElement.
     */
    private String[] pathItems;

    /**
     * Holds every loader built with a plugin ID, keyed by that ID. Being a TreeMap, the fallback
     * loops visit the other loaders in ascending ID order. A second loader with the same ID
     * replaces the first here.
     */
    private static Map<String, ExtensionClassLoader> classLoaders = new TreeMap<>();
    
    /**
     * Null for loaders built without an ID; those are absent from classLoaders, and toString shows
     * "Plugin:null".
     */
    private String pluginID;


    /**
     * Returns null when no loader has registered the ID.
     */
    public static ExtensionClassLoader getClassLoader(String pluginID) {
        return classLoaders.get(pluginID);
    }

    /**
     * Opened jars keyed by path string, filled on the first lookup of a jar that exists; all
     * access is synchronized on the map itself.
     */
    private Map<String, JarCacheObject> jarFiles = new HashMap<>();

    public ExtensionClassLoader(final ClassLoader parent, final String[] paths) {
        super(parent);
        pathItems = paths;
    }

    public ExtensionClassLoader(final ClassLoader parent) {
        super(parent);
        pathItems = new String[] {};
    }
    
    /**
     * Registers this instance at once, so other loaders' fallback searches can see it, though its
     * path list stays empty until addClassPathElement is called.
     */
    public ExtensionClassLoader(final ClassLoader parent, String pluginID) {
        super(parent);
        classLoaders.put(pluginID, this);
        this.pluginID = pluginID;
        pathItems = new String[] {};
    }


    
    public String getPluginID() {
        return pluginID;
    }

    @Override
    public String toString() {
        return getClass().getName() + " Plugin:" + pluginID;
    }

    /**
     * Order: a class already defined by this loader, then this loader's paths, then each other
     * registered loader in ID order, then the parent, whose failure surfaces as
     * ClassNotFoundException. A class found through another loader is defined by that loader.
     * Names ending in ExtensionClassLoader skip the plugin search and go straight to the parent.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> ret = findLoadedClass(name);
        if(ret != null) {
            return ret;
        }
        if (!name.endsWith(ExtensionClassLoader.class.getSimpleName())) {
            ret = loadClassInternal(name);
            if (ret == null) {
                // try all other instances of this loader
                for (ExtensionClassLoader loader : classLoaders.values()) {
                    if (loader != this) {
                        ret = loader.loadClassInternal(name);
                        if (ret != null) {
                            break;
                        }
                    }
                }
            }
        }
        if(ret == null) {
            ret = getParent().loadClass(name);
        }
        return ret;
    }

    /**
     * Returns null instead of throwing when none of this loader's paths holds the class file,
     * which lets loadClass move on to the other loaders. Read or define errors become
     * ClassNotFoundException. Neither the parent nor other loaders are asked.
     */
    public Class<?> loadClassInternal(String name) throws ClassNotFoundException {
        Class<?> ret = findLoadedClass(name);
        if (ret != null) {
            return ret;
        }
        try {
            // Without parallel registration the lock is the loader itself, so it also guards
            // definePackage.
            synchronized (getClassLoadingLock(name)) {
                // Another thread may have defined the class while this one waited.
                ret = findLoadedClass(name);
                if (ret != null) {
                    return ret;
                }
                // A class name maps to a resource path, e.g. a.b.C to a/b/C.class; only the first
                // match in pathItems is used.
                final Resource r = findResourceInternal(name.replace('.', '/') + ".class");
                if (r != null) {
                    final InputStream in = r.getInputStream();
                    if (in != null) {
                        byte data[];
                        try {
                            data = readAll(in);
                        } finally {
                            in.close();
                        }
                        // The package is defined before the class, with no manifest data; a class
                        // in the default package gets no package.
                        final int dotPos = name.lastIndexOf('.');
                        if (dotPos != -1) {
                            final String pName = name.substring(0, dotPos);
                            if (getPackage(pName) == null) {
                                definePackage(pName, null, null, null, null, null, null, null);
                            }
                        }
                        ret = defineClass(name, data, 0, data.length);
                    }
                }
            }
        } catch (final Exception e) {
            throw new ClassNotFoundException(name, e);
        }
        return ret;
    }

    /**
     * Unlike loadClass, this asks the parent only when no plugin loader has the resource, because
     * findResource already covers the other loaders.
     */
    @Override
    public URL getResource(String name) {
        URL ret = findResource(name);
        if (ret == null) {
            ret = getParent().getResource(name);
        }

        return ret;
    }

    /**
     * An IOException from any plugin loader silently ends the plugin search and hands the name to
     * the parent.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream ret = null;
        try {
            ret = getResourceAsStreamInternal(name);
            if (ret == null) {
                for (ExtensionClassLoader loader : classLoaders.values()) {
                    if (loader != this) {
                        ret = loader.getResourceAsStreamInternal(name);
                        if (ret != null) {
                            break;
                        }
                    }
                }
            }
        } catch (final IOException e) {
        }
        if (ret == null) {
            ret = getParent().getResourceAsStream(name);
        }

        return ret;
    }

    private InputStream getResourceAsStreamInternal(String name) throws IOException {
        final Resource r = findResourceInternal(name);
        if (r != null) {
            return r.getInputStream();
        }

        return null;
    }

    /**
     * findResources gathers matches from this loader and all others; the parent is asked only when
     * that set is empty, so plugin and parent results are never mixed.
     */
    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
        Enumeration<URL> ret = findResources(name, false);
        if (ret == null || !ret.hasMoreElements()) {
            ret = getParent().getResources(name);
        }

        return ret;
    }

    /**
     * Same as getResources but with inpackage set, so a matching directory contributes the entries
     * inside it instead of itself.
     */
    private Enumeration<URL> getResourcesFromDirInternal(final String name) throws IOException {
        Enumeration<URL> ret = findResources(name, true);
        if (ret == null || !ret.hasMoreElements()) {
            ret = getParent().getResources(name);
        }
        return ret;
    }

    /**
     * Uses the loader with the lowest plugin ID; since findResources visits every other loader
     * too, the choice only sets result order. Throws NoSuchElementException when no loader is
     * registered.
     */
    public static Enumeration<URL> getResourcesFromDir(String name) throws IOException {
        ExtensionClassLoader loader = classLoaders.values().iterator().next();
        return loader.getResourcesFromDirInternal(name);
    }

    /**
     * Results come first from this loader's paths in order, then from each other loader in ID
     * order; duplicates across loaders are kept.
     */
    protected Enumeration<URL> findResources(final String name, final boolean inpackage) throws IOException {
        final Vector<URL> v = new Vector<URL>();
        final List<Resource> resources = findResourcesInternal(name, false, inpackage);
        for (ExtensionClassLoader loader : classLoaders.values()) {
            if (loader != this) {
                List<Resource> loaderresources = loader.findResourcesInternal(name, false, inpackage);
                resources.addAll(loaderresources);
            }
        }
        for(Resource r : resources) {
            v.add(r.getURL());
        }
        return v.elements();
    }

    /**
     * Returns the first match from this loader, otherwise the first from another loader in ID
     * order. An IOException from a jar ends the search with null.
     */
    @Override
    protected URL findResource(final String name) {
        URL ret = null;
        try {
            final Resource r = findResourceInternal(name);
            if (r == null) {
                for (ExtensionClassLoader loader : classLoaders.values()) {
                    if (loader != this) {
                        Resource r2 = loader.findResourceInternal(name);
                        if (r2 != null) {
                            return r2.getURL();
                        }
                    }
                }
            } else {
                ret = r.getURL();
            }
        } catch (final IOException e) {
        }

        return ret;
    }

    /**
     * First match in pathItems order, or null.
     */
    private Resource findResourceInternal(final String name) throws IOException {
        final List<Resource> v = findResourcesInternal(name, true, false);
        if (v.size() > 0) {
            return v.get(0);
        }
        return null;
    }

    /**
     * With first set, the loop stops at the first hit. inpackage only affects directory paths: an
     * existing name is listed, each child becomes a result, and the first flag is not checked in
     * that case. For jar paths inpackage has no effect.
     */
    private List<Resource> findResourcesInternal(String name, boolean first, boolean inpackage) throws IOException {
        final List<Resource> v = new ArrayList<>();
        if (name != null) {
            for (int i = 0; i < this.pathItems.length; i++) {
                File f = null;
                if (!this.pathItems[i].endsWith(".jar") && !this.pathItems[i].startsWith("jar:")) {
                    f = new File(this.pathItems[i], name);
                    if (f.exists()) {
                        if (inpackage) {
                            File[] files = f.listFiles();
                            for (int j = 0; files != null && j < files.length; j++) {
                                FileResource r = new FileResource(files[j]);
                                v.add(r);
                            }
                        } else {
                            FileResource r = new FileResource(f);
                            v.add(r);
                            if (first) {
                                break;
                            }
                        }
                    }
                } else {
                    JarFileResource r = null;
                    // The lock covers the cache lookup, jar opening and entry lookup, so threads
                    // searching this loader do not open the same jar twice.
                    synchronized (jarFiles) {
                        JarCacheObject jco = jarFiles.get(pathItems[i]);
                        // A jar that does not exist is not cached, so it is checked again on every
                        // lookup and picked up once it appears.
                        if (jco == null) {
                            f = new File(this.pathItems[i]);
                            if (f.exists()) {
                                jco = new JarCacheObject(f);
                                jarFiles.put(pathItems[i], jco);
                            }
                        }
                        if (jco != null) {
                            Set<String> packages = jco.getPackages();
                            boolean doContinue = false;
                            // The jar is asked only if it can hold the name. That is when the name
                            // is itself a directory entry, when its parent prefix with trailing
                            // slash is a known directory, or when it has no slash after the first
                            // character. E.g. com/x/A.class needs com/x/ in getPackages().
                            if (packages.contains(name)) {
                                doContinue = true;
                            } else {
                                int idx = name.lastIndexOf('/');
                                if (idx > 0) {
                                    String rp = name.substring(0, idx + 1);
                                    if (packages.contains(rp)) {
                                        doContinue = true;
                                    }
                                } else {
                                    doContinue = true;
                                }
                            }
                            if (doContinue) {
                                jco.getJarFile();
                                r = jco.getResource(name);
                                if (r != null) {
                                    v.add(r);
                                    if (first) {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return v;
    }

    public static URL createFileURL(String path) throws IOException, MalformedURLException {
        return createFileURL(new File(path));
    }

    public static URL createFileURL(File file) throws IOException, MalformedURLException {
        String path = file.getCanonicalPath().replace('\\', '/');
        path = "file:///" + (path.startsWith("/") ? path.substring(1) : path)
                + (file.isDirectory() ? "/" : "");
        path = path.replace(" ", "%20");
        return new URL(path);
    }

    /**
     * Starts with a 100000-byte buffer, doubles it each time it fills and trims it to the bytes
     * read. E.g. a 250000-byte stream grows the buffer to 200000, then 400000, and returns 250000
     * bytes. Reads to end of stream; the caller closes it.
     */
    public static byte[] readAll(final InputStream in) throws IOException {
        int all = 100000;
        if (all <= 0) {
            all = 1;
        }
        byte b[] = new byte[all];
        int c = in.read(b, 0, all);

        int l = 0;
        while (c != -1) {
            l += c;
            if (l == all) {
                all = all * 2;
                b = (byte[]) resizeArray(b, all);
            }
            c = in.read(b, l, all - l);
        }

        b = (byte[]) resizeArray(b, l);
        return b;
    }

    /**
     * Copies the array into one slot longer, so each call costs a full copy, and the new path is
     * searched after all earlier ones.
     */
    public void addClassPathElement(String path) {
        pathItems = (String[]) resizeArray(pathItems, pathItems.length + 1);
        pathItems[pathItems.length - 1] = path;
    }

    /**
     * Resize an array to the size alen and copy as many elements of oa as fit into the new array.
     * 
     * @param oa
     *            The array where to copy all the elements from
     * @param alen
     *            New size of the array
     * @return The new resized array
     */
    public static Object resizeArray(final Object oa, final int alen) {
        final Object na = Array.newInstance(oa.getClass().getComponentType(), alen);
        final int llen = Array.getLength(oa) < alen ? Array.getLength(oa) : alen;
        System.arraycopy(oa, 0, na, 0, llen);
        return na;
    }

    /**
     * Returns the absolute path name of a native library. The VM invokes this method to locate the
     * native libraries that belong to classes loaded with this class loader. If this method
     * returns null, the VM searches the library along the path specified as the
     * "java.library.path" property.
     *
     * @param libname
     *            the library name
     * @return the absolute path of the native library
     */
    @Override
    protected String findLibrary(final String libname) {
        // Turns the bare name into the platform file name, e.g. foo into libfoo.so on Linux or
        // foo.dll on Windows.
        final String s = System.mapLibraryName(libname);
        File ret = null;
        // The first directory that holds the library wins. Only the ".jar" suffix is skipped
        // here, not the "jar:" prefix.
        for (int i = 0; i < pathItems.length; i++) {
            File f = null;
            if (!pathItems[i].endsWith(".jar")) {
                f = new File(pathItems[i], s);
                if (f.exists()) {
                    ret = f;
                    break;
                }
            }
        }

        if (ret != null) {
            return ret.getAbsolutePath();
        }
        return null;
    }
}
