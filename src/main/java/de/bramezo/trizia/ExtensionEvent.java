/*
 * Carries a source object and an optional extension ID, given at construction or set later;
 * ExtensionManager fires it with the new extension as source and no ID.
 */
package de.bramezo.trizia;

import java.util.EventObject;

public class ExtensionEvent extends EventObject {

    private String m_extensionID;

    public ExtensionEvent(final Object source) {
        super(source);
    }

    public ExtensionEvent(final Object source, final String extensionid) {
        super(source);
        setExtensionID(extensionid);
    }

    public String getExtensionID() {
        return m_extensionID;
    }

    public void setExtensionID(final String extensionID) {
        m_extensionID = extensionID;
    }

}
