/*
 * Keeps one jar file open for reuse, plus a lazily built set of its directory prefixes that
 * ExtensionClassLoader checks before asking the jar for a name. lastAccessTime starts at creation
 * and is updated on each getResource lookup.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarCacheObject {
    
    public long lastAccessTime = System.currentTimeMillis();
    
    public File file;
    
    private JarFile jarFile;
    
    private Set<String> packages;
    
    public JarCacheObject(File file) {
        this.file = file;
    }
    
    public JarFileResource getResource(String name) throws IOException {
        JarFile jarFile = getJarFile();
        JarEntry e = jarFile.getJarEntry(name);
        lastAccessTime = System.currentTimeMillis();
        if(e != null) {
            return new JarFileResource(file, jarFile, e, name);
        }
        return null;
    }

    public Set<String> getPackages() throws IOException {
        if (packages == null) {
            packages = new HashSet<>();
            final Enumeration<JarEntry> en = getJarFile().entries();
            while (en.hasMoreElements()) {
                final JarEntry je = en.nextElement();
                // Directory entries are stored by name. A file entry adds its parent prefix with
                // trailing slash, e.g. com/x/A.class adds com/x/, and a top-level file adds
                // nothing. The set is built once, so later jar changes are not seen.
                if (je.isDirectory()) {
                    packages.add(je.getName().replace('\\', '/'));
                } else {
                    String pname = je.getName().replace('\\', '/');
                    int idx = pname.lastIndexOf('/');
                    if (idx >= 0) {
                        pname = pname.substring(0, idx + 1);
                        packages.add(pname);
                    }
                }
            }
        }
        return packages;
    }
    
    public JarFile getJarFile() throws IOException {
        // Opened once and kept open for the life of this object.
        if (jarFile == null) {
            jarFile = new JarFile(file);
        }
        return jarFile;
    }
    
}
