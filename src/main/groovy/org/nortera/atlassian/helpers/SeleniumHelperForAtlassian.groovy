/*
 * Selenium helper for Atlassian applications; Confluence is the default application.
 */
package org.nortera.atlassian.helpers

import org.nortera.helpers.SeleniumHelper
import org.nortera.plugin.Gint

class SeleniumHelperForAtlassian extends SeleniumHelper {

    SeleniumHelperForAtlassian(Gint gint) {
        super(gint)
    }

    @Override
    String getDefaultApplication() {
        return 'confluence'
    }
}
