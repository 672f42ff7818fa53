/*
 * Stand-in for outside code: the map engine's base class for message bundles.
 */
package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessagesCore {

    protected MessagesCore() {
    }

    /**
     * The bundle's text for the key, formatted with the arguments.
     */
    public static String getString(String msgId, ResourceBundle bundle, Object... args) {
        return MessageFormat.format(bundle.getString(msgId), args);
    }
}
