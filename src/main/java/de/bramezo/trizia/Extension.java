package de.bramezo.trizia;

/**
 * One extension element of a plugin descriptor and the plugin that declares it.
 */
public class Extension {

    private final Element xml;

    private Plugin plugin;

    public Extension(final Element xml) {
        this.xml = xml;
    }

    public Element getXml() {
        return xml;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setPlugin(final Plugin plugin) {
        this.plugin = plugin;
    }
}
