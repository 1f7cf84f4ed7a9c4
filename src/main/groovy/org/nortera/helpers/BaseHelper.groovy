/*
 * Base of the framework's helpers: gives them the Gint extension, its general helper and messages.
 */
package org.nortera.helpers

import org.nortera.plugin.Gint

class BaseHelper {
    Gint gint

    BaseHelper(Gint gint) {
        this.gint = gint
    }

    Helper getHelper() {
        gint.helper
    }

    void addMessage(String type, String text) {
        helper.log(type, text)
    }
}
