package com.lanvebex.pprRestServices.MfgItem;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import plmstub.PlmSession;

/**
 * Messages from one bundle, formatted with MessageFormat.
 */
public final class MessageUtil {

    /**
     * Loaded once, when the class is initialised.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.lanvebex.pprRestServices.MfgItem.messages");

    private MessageUtil() {
    }

    /**
     * The message under the key, with the arguments put in its {0}, {1}... places.
     */
    public static String getNLSMessage(PlmSession context, String key, String... args) {
        // A key that is not in the bundle throws MissingResourceException.
        return MessageFormat.format(MESSAGES.getString(key), (Object[]) args);
    }
}
