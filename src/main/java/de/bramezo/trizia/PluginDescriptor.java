package de.bramezo.trizia;

/**
 * A plugin found on disk or on the class path, before it is loaded.
 */
class PluginDescriptor {

    public String dir;

    public String version;

    public Document xml;
}
