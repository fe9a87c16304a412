package de.bramezo.trizia;

import java.io.IOException;
import java.net.URL;

/**
 * A plugin is a external jar and optional resources that were installed and contain functionality that extends an 
 * application.
 */
public class Plugin
{
    private ExtensionClassLoader classLoader;
    /**
     * The xml definition of the plugin
     */
    private Element xml;
    
    private URL path;
    
    public URL getPath()
    {
        return path;
    }

    public void setPath(URL path)
    {
        this.path = path;
    }

    public Plugin(Element xml)
    {
        this.xml = xml;
    }
    
    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        out.append(getClass().getSimpleName()).append("; ");
        out.append("id: ").append(getId());
        return out.toString();
    }
    
    public Element getXml()
    {
        return xml;
    }
    
    public String getId()
    {
        return getXml().getAttribute("id");
    }
    
    public URL getResource(String name)
    {
        // setClassLoader must have been called first; until then the loader is null and this call
        // throws NullPointerException.
        return classLoader.getResource(name);
    }
    
    public ExtensionClassLoader getClassLoader()
    {
        return classLoader;
    }

    protected void setClassLoader(ExtensionClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public String getVersion()
    {
        return getXml().getAttribute("version");
    }
    
    /**
     * Creates an instance of the class named by the element's attribute attributeName.
     */
    public static final Object createObjectInstance(Element e, String attributeName) throws IOException
    {
        String className = e.getAttribute(attributeName);
        Class<?> class_;
        Object out = null;
        try
        {
            // Resolves through the class loader of the plugin that declares the element.
            class_ = Class.forName(className, true, ExtensionManager.getDeclaringPlugin(e).getClassLoader());
            out = class_.newInstance();
        }
        catch(Exception ex)
        {
            // Every failure, including a null class name or a missing no-argument constructor,
            // reaches the caller as IOException with the original cause attached.
            throw new IOException("Unable to create Instance",ex);
        }
        return out;
    }
    
}
