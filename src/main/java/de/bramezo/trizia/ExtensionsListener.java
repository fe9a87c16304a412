package de.bramezo.trizia;

/**
 * Told of each extension that is registered.
 */
public interface ExtensionsListener {

    void extensionRegistered(ExtensionEvent event);
}
